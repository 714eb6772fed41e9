/*
 * Finds nearby Bluetooth devices, connects to one over a stream connection and exchanges text
 * lines with it. discover and connect start an inquiry or a service search and then wait on m_lock
 * until a DiscoveryListener callback notifies it. This way the callbacks fill m_vecDevices and
 * m_connectionURL before the caller reads them. connect must follow discover, which sets the
 * discovery agent that connect uses. Once connected, a background thread reads lines through
 * receive and passes them as answers to the current request of the global message queue, and send
 * writes lines back.
 */
package net.galrorex.futurabt.connection;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;

public class BluetoothService implements DiscoveryListener, ConnectionService{
	
	private Vector<RemoteDevice> m_vecDevices = new Vector<RemoteDevice>();
	private Object m_lock = new Object();
	
	private LocalDevice m_localDevice;
	private DiscoveryAgent m_discoveryAgent;
	private String m_connectionURL = null;
	private StreamConnection m_streamConnection = null;
	private OutputStream m_outStream = null;
	private InputStream m_inStream = null;
	
	private BufferedReader m_reader = null;
	
	/**
	 * Background reader: receive blocks until a line arrives, and an EOFException or any other
	 * IOException ends the loop. readLine already cuts at line ends, so a received \n\r pair gives
	 * the line and then an empty line from the \r. That empty line has length 0 and is not passed
	 * on.
	 */
	private final Runnable m_receiving = new Runnable() {
		
		String msg = "";
		
		public void run() {		
			try {
				while (true) {
					msg += receive();
					
					if (msg.length() > 0) {
						
						String[] msgs = msg.split("\n\r");
						
						for (String m : msgs) {
							//pass each line as answer to the current request
							Globals.gMessageQueue.getCurrentRequest().setAnswer(m);
						} 
						
						msg = "";
					}
				}
			} catch (IOException ex) {
				Features.Log( ex.getMessage());
			}
		}
	};
	
	// a thread runs once: each connection gets its own
	private Thread m_receivingThread = new Thread(m_receiving);
	
	public RemoteDevice[] getDevices() {
		return m_vecDevices.toArray(new RemoteDevice[m_vecDevices.size()]);
		
	}
	
	/**
	 * Returns null when the local Bluetooth device can't be obtained. Otherwise it blocks until
	 * inquiryCompleted and returns the devices found, which getDevices also returns later. An
	 * interrupted wait returns whatever was found so far.
	 */
	public RemoteDevice[] discover() throws IOException {
		m_vecDevices.clear();
		
		try {
		m_localDevice = LocalDevice.getLocalDevice();
		} catch (Exception exp) {
			Features.Log(exp.getMessage());
			return null;
		}
		m_discoveryAgent = m_localDevice.getDiscoveryAgent();
		
		try {
			synchronized (m_lock) {
				// started under the lock, so that its end is not missed
				m_discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
				m_lock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return m_vecDevices.toArray(new RemoteDevice[m_vecDevices.size()]);
	}
	
	public boolean isConnected() {
		
		return m_outStream != null && m_inStream != null;
	}

	/**
	 * Searches the device for the UUID below and waits for a callback. If a URL is set, it opens
	 * the connection, both streams and the line reader, then starts a new reader thread. While
	 * m_connectionURL is still null it returns without connecting, and isConnected stays false.
	 */
	public void connect(RemoteDevice remoteDevice) throws IOException {
		
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = new javax.bluetooth.UUID(0x0003);
		
		try {
			synchronized (m_lock) {
				m_discoveryAgent.searchServices(null, uuidSet, remoteDevice, this);
				m_lock.wait();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (m_connectionURL != null) {
			m_streamConnection = (StreamConnection) Connector.open(m_connectionURL);
			
			m_outStream = m_streamConnection.openOutputStream();
			m_inStream = m_streamConnection.openInputStream();
			// one reader for the connection: what it reads ahead is the next line
			m_reader = new BufferedReader(new InputStreamReader(m_inStream));
			
			m_receivingThread = new Thread(m_receiving);
			m_receivingThread.start();
		}
		
	}

	public void close() throws IOException {
		if (m_outStream != null) {
			m_outStream.close();
			m_outStream = null;
		}
		
		if (m_inStream != null) {
			m_inStream.close();
			m_inStream = null;
		}
		
		if (m_streamConnection != null) {
			m_streamConnection.close();
			m_streamConnection = null;
		}
		
		// The initial thread is never started and so is not alive, which means a close before any
		// connect skips this step.
		if (m_receivingThread.isAlive()) {
			m_receivingThread.stop();
		}
	}
	
	public void dispose() {
	}

	/**
	 * Does nothing while not connected. Each message goes out with \r\n appended and is flushed at
	 * once.
	 */
	public void send(String msg) {
		if (m_outStream == null) {
			return;
		}
		
		PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(m_outStream));
		pWriter.write(msg + "\r\n");
		pWriter.flush();
	}
		
	public String receive() throws IOException {

		String line = m_reader.readLine();
		// readLine returns null only at end of stream. Turning that into an EOFException ends the
		// reading loop, where appending null would instead add the text "null" on every pass.
		if (line == null) {
			throw new EOFException("connection closed");
		}
		return line;
	}
	
	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// Duplicate reports are ignored, so each device appears once in the list.
		if (!m_vecDevices.contains(btDevice)) {
			m_vecDevices.addElement(btDevice);
		}

	}

	@Override
	public void inquiryCompleted(int arg0) {
		synchronized (m_lock) {
			m_lock.notify();
		}
	}

	@Override
	public void serviceSearchCompleted(int arg0, int arg1) {
		synchronized (m_lock) {
			m_lock.notify();
		}
	}

	@Override
	public void servicesDiscovered(int arg0, ServiceRecord[] servRecord) {
		// Keeps the first URL that starts with btspp, or the last record's URL if none does. The
		// URL asks for authentication and encryption, and false means the local device need not be
		// master.
		for (int i = 0; i < servRecord.length; i++) {
			m_connectionURL = servRecord[i].getConnectionURL(
					ServiceRecord.AUTHENTICATE_ENCRYPT, false);
			
			if (m_connectionURL.startsWith("btspp")) {
				break;
			}
		}
		
		// Notifying here wakes connect as soon as records arrive, without waiting for
		// serviceSearchCompleted.
		synchronized (m_lock) {
			m_lock.notify();
		}
	}
}
