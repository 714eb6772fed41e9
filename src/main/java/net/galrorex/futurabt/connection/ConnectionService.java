/*
 * Contract for a connection that sends string messages, reports status, closes and disposes.
 */
package net.galrorex.futurabt.connection;

import java.io.IOException;

public interface ConnectionService {
	
	public void send(String msg);
	
	public boolean isConnected();
	
	public void close() throws IOException;
	
	public void dispose();
}
