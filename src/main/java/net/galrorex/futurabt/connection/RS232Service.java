/*
 * Talks to a device over a serial port with a set baud rate, data bits, stop bits and parity. open
 * finds the named port, opens it, registers an event listener and applies the parameters.
 * serialPortOpen becomes true only when open reaches its end, and isConnected, sendData and close
 * all depend on that flag. Incoming bytes arrive through the listener, which buffers them in msg
 * and passes each complete \n\r-terminated line to the message queue's current request as its
 * answer.
 */
package net.galrorex.futurabt.connection;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import net.galrorex.futurabt.global.Features;
import net.galrorex.futurabt.global.Globals;

public class RS232Service implements ConnectionService 
{
	// serialPortId is the identifier of the selected port, e.g. COM1
	private CommPortIdentifier serialPortId;  
	// enumComm is used to enumerate all port ids
	private Enumeration enumComm;  
	private SerialPort serialPort;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/**
	 * Lets callers send without handling IOException; a write failure is dropped here.
	 */
	public void send(String msg) {
		
		try {
			sendData(msg);
		} catch (IOException e) {

		}
	}
	
	public boolean isConnected() {
		return serialPortOpen;
	}
	
	private Boolean serialPortOpen = false;
	private int baudrate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private String portName;

	/**
	 * Defaults to COM15 at 115200 baud, with 8 data bits, 1 stop bit and no parity.
	 */
	public RS232Service() {
		initService("COM15", 115200, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}

	public RS232Service(String portName, int baudrate, int dataBits,
						int stopBits, int parity) {
		initService(portName, baudrate, dataBits, stopBits, parity);
	}

	private void initService(String portName, int baudrate, int dataBits,
							 int stopBits, int parity) {
		this.portName = portName;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public boolean open(String portName) {
		this.portName = portName;
		return this.open();
	}

	/**
	 * Returns false without opening if the port is already open, is not listed, or is still busy
	 * after the 5000 ms open timeout. If the parameters are rejected, the port is closed again.
	 * Failures to get a stream or add the listener are only printed, and open still returns true.
	 */
	public boolean open() {
		Boolean foundPort = false;

		if (serialPortOpen) {
			System.out.println("serialport already in use");
			return false;
		}

		System.out.println("open serialport: " + this.portName);

		enumComm = CommPortIdentifier.getPortIdentifiers();

		while (enumComm.hasMoreElements()) {
			serialPortId = (CommPortIdentifier) enumComm.nextElement();

			// Port names must match exactly, including case, so com15 does not find COM15.
			if (this.portName.contentEquals(serialPortId.getName())) {
				foundPort = true;
				break;
			}
		}

		if (foundPort == false) {
			System.out.println("port not found: " + this.portName);
			return false;
		}

		try {
			serialPort = (SerialPort) serialPortId.open(
				"DeviceLink RS232Service", 5000);
		} catch (PortInUseException e) {
			System.out.println("port busy");
			return false;
		}

		try {
			outputStream = serialPort.getOutputStream();
		} catch (IOException e) {
			System.out.println("no access to output stream");
		}

		try {
			inputStream = serialPort.getInputStream();
		} catch (IOException e) {
			System.out.println("no access to input stream");
		}

		try {
			serialPort.addEventListener(new serialPortEventListener());
		} catch (TooManyListenersException e) {
			System.out.println("TooManyListenersException");
		}

		// Without this the listener gets no DATA_AVAILABLE events, so nothing is ever read.
		serialPort.notifyOnDataAvailable(true);

		try {
			serialPort.setSerialPortParams(this.baudrate, this.dataBits,
										   this.stopBits, this.parity);
		} catch (UnsupportedCommOperationException e) {
			System.out.println("could not set port params");
			serialPort.close();
			return false;
		}

		serialPortOpen = true;
		return true;
	}

	public void close() {
		if (serialPortOpen) {
			serialPort.close();
			serialPortOpen = false;
		} else {
			System.out.println("serialport already closed");
		}
	}

	public void sendData(String message) throws IOException {
		if (serialPortOpen) {
			// getBytes uses the platform default charset, and nothing is appended, so the caller
			// must supply any line end.
			outputStream.write(message.getBytes());
			System.out.println("send " + message.trim());
		}
	}

	/**
	 * Drains whatever is already buffered, in chunks of up to 150 bytes. Returns an empty string
	 * when nothing is available; if a read fails, it returns what was read before the failure.
	 */
	private String receiveData() {
		String output = "";
		byte[] data = new byte[150];

		// data from serial port:
		try {
			// while data from serialport
			while (inputStream.available() > 0) {
				int num = inputStream.read(data, 0, data.length);
				output += new String(data, 0, num);
			}
		} catch (IOException exp) {
			System.out.println("error receiving data");
		}

		return output;
	}

	private class serialPortEventListener implements SerialPortEventListener {
		public serialPortEventListener() {
			super();
		}

		public void serialEvent(SerialPortEvent event) {

			switch (event.getEventType()) {
			case SerialPortEvent.DATA_AVAILABLE:
				
				msg += receiveData();
				
				// only whole lines are answers: the start of one waits for its rest
				int end = msg.lastIndexOf("\n\r");
				if (end >= 0) {
					
					Features.Log("!msg:" + msg);
					
					// Example: msg "A\n\rB\n\rC" gives end 4, so A and B become answers and C is
					// kept for the next event.
					String[] msgs = msg.substring(0, end).split("\n\r");
					
					for (String m : msgs) {
						// Lines that arrive before the queue exists are dropped, though the buffer
						// is still trimmed below.
						if (Globals.gMessageQueue != null) {
							Globals.gMessageQueue.getCurrentRequest().setAnswer(m);
						}
					}
					
					msg = msg.substring(end + 2);
				}
				
				break;
			}
		}
	}

	@Override
	public void dispose() {		
	}
	
	/**
	 * Shared by the listener across events; it holds the unfinished tail of the data received so
	 * far.
	 */
	private String msg = "";
}
