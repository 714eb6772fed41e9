/*
 * Reads lines from a BluetoothService on its own thread and hands each one to the message queue's
 * current request as its answer. It also keeps a list of line listeners that subclasses can notify
 * through fireLineReceivedListener. The listener methods are synchronized on this object, so
 * adding, removing and firing never run at the same time.
 */
package net.galrorex.futurabt.connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;

public class BluetoothReceivingThread extends Thread {
	
	private List<LineReceivedListener>mListeners = new ArrayList<LineReceivedListener>();
	
	/**
	 * Carries one received line: the line is stored as the event source, and getLine casts it back
	 * to a String.
	 */
	public class LineReceivedEvent extends EventObject {
		
		private static final long serialVersionUID = 1L;

		public LineReceivedEvent(String msg) {
			super(msg);
		}
		public String getLine() {
			return (String)source;
		}
	}
	
	public interface LineReceivedListener {
		public void lineReceived(LineReceivedEvent lineReceivedEvent);
	}
	
	public synchronized void addLineReceivedListener(LineReceivedListener toAdd) {
		mListeners.add(toAdd);
	}
	
	public synchronized void removeLineReceivedListener(LineReceivedListener toRem) {
		mListeners.remove(toRem);
	}
	
	/**
	 * Calls listeners from the last added to the first. Walking down by index lets a listener
	 * remove itself during its own callback without another listener being skipped.
	 */
	protected synchronized void fireLineReceivedListener(String msg) {
		final LineReceivedEvent lre = new LineReceivedEvent(msg);
		for (int i = mListeners.size() - 1; i >= 0; --i) {
			mListeners.get(i).lineReceived(lre);
		}
	}
	
	
	protected ConnectionService m_Service;
	protected String msg = "";
	
	public BluetoothReceivingThread(BluetoothService bluetoothService) {
		this.m_Service = bluetoothService;
	}
	
	/**
	 * Loops until receive throws; an IOException, including the EOFException at end of stream, is
	 * logged and ends the thread. The cast needs m_Service to still hold the BluetoothService
	 * given to the constructor.
	 */
	public void run() {	
		
		System.out.println("BluetoothReceivingThread.run()");
		
		BluetoothService btService = (BluetoothService)m_Service;
		
		try {
			while (true) {				
				msg += btService.receive();
				
				if (msg.length() > 0) {
					
					Features.Log("!msg:" + msg);
					
					String[] msgs = msg.split("\n\r");
					
					for (String m : msgs) {
						Globals.gMessageQueue.getCurrentRequest().setAnswer(m);
					}
					
					msg = "";
				}
			}
		} catch (IOException ex) {
			Features.Log( ex.getMessage());
		}
	}
	
}
