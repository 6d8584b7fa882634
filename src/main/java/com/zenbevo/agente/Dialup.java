/*
 * Dials a telephone number through a modem on serial port /dev/ttyS0 using the gnu.io serial API
 * and records the modem's replies in files. main opens the files, finds the port and builds a
 * Dialup. The constructor opens and configures the port, registers itself for port events, then
 * runs the dial loop on the calling thread. The loop redials until carrier detect raises conCount.
 * serialEvent, on the port's event thread, counts connections and passes incoming bytes to
 * handleData, which appends them to dem.txt until flag is set and to abc.txt after that.
 */
package com.zenbevo.agente;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

public class Dialup implements Runnable, SerialPortEventListener {

	static CommPortIdentifier portId;
	static Enumeration<CommPortIdentifier> portList;

	InputStream  inputStream;
	OutputStream outputStream;

	SerialPort serialPort;
	
	Thread dialupThread;

	// telephone number to dial
	String telNo;

	// command string to dial
	String dialCommand;
	
	String initCommand;

	String line; 

	/**
	 * bos reads dem.txt while fos appends to it, so handleData can read back the modem lines it
	 * has just written. Both stay null if opening fails, since the exception is ignored.
	 */
	static BufferedReader bos;
	static OutputStream fos = null;
	static FileOutputStream output = null;
	static DataOutputStream dOut = null; 

	/**
	 * Switches handleData from logging into dem.txt to copying into abc.txt. It is set by a rise
	 * in carrier detect or by a CONNECT 9600 line, and nothing clears it.
	 */
	boolean flag = false;
	
	/**
	 * Volatile because serialEvent increments it on the port's event thread while run reads it on
	 * the dialing thread.
	 */
	volatile int conCount=0;

	/** main method
	 *  expects the phone number as parameter or usage 
	 */
	public static void main(String[] args) {
		try {
			fos = new FileOutputStream("dem.txt",true);
			bos = new BufferedReader(new FileReader("dem.txt"));
			
			output = new FileOutputStream("abc.txt",true);
			dOut = new DataOutputStream(output);
			
		}
		catch(Exception e)
		{
			
		}
		
		if (args.length != 1) {
			System.err.println("Usage: Dialup ");
			return;
		}

		// Obtain a CommPortIndentifier object for the port you want to open
		portList = CommPortIdentifier.getPortIdentifiers();
		while (portList.hasMoreElements()) {
			// portId is left pointing at the port found here, and the constructor opens that
			// static identifier.
			portId = portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals("/dev/ttyS0")) {
					// The constructor ends by calling run, which loops without exit, so this call
					// does not return.
					new Dialup(args[0]);
				}
			}
		}
	}

	// constructor
	public Dialup(String telNo) { 
		this.telNo = telNo;			
		dialCommand = "ATDT" + telNo + "\r";				
		initCommand = "&F&K3%E2%C0W2\\N3+MS=12,1,28000,46667"+ "\r" ;
		portList = CommPortIdentifier.getPortIdentifiers();
		// open serial port and use it for this program
		try {
			serialPort = (SerialPort)portId.open("DialUp", 2000);
		} catch (PortInUseException e) {}

		// open the streams
		try {
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();							
		} catch (IOException e) {
			System.out.println(" Hell " + e);
		}         

		// get ready for receiving events
		try {
			serialPort.addEventListener(this);
		} catch (TooManyListenersException e) {}

		// Walks a fresh port list and configures the port only when it meets /dev/ttyS0 again:
		// 9600 baud, 8 data bits, 1 stop bit, no parity, then it enables event notices.
		while (portList.hasMoreElements()) {
			portId = portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals("/dev/ttyS0")) {

					// Initialise serial port
					try {
						serialPort.setSerialPortParams(9600,
								SerialPort.DATABITS_8,
								SerialPort.STOPBITS_1,
								SerialPort.PARITY_NONE);
					} catch (UnsupportedCommOperationException e) {     
						System.out.println("UnsupportedCommOperationException, Could not write to the port: " + e);
					}

					try {
						outputStream = serialPort.getOutputStream();
						inputStream = serialPort.getInputStream();
					} catch (IOException e) {System.out.print(e);}

					// Activate event notifications
					serialPort.notifyOnDataAvailable(true);
					// Carrier-detect notices are what raise conCount through serialEvent; without
					// these calls, serialEvent receives none of the listed event types.
					serialPort.notifyOnCarrierDetect(true);

					serialPort.notifyOnDataAvailable(true);
					serialPort.notifyOnBreakInterrupt(true);
					serialPort.notifyOnCTS(true);   
					serialPort.notifyOnDSR(true);
					serialPort.notifyOnFramingError(true);
					serialPort.notifyOnOverrunError(true);
					serialPort.notifyOnParityError(true);
					serialPort.notifyOnRingIndicator(true);

				}
			}
		}
		run();
	}


	// the dialer and sleeping thread
	public void run() {

		boolean ath = false;

		for(;;)
		{
			

			System.out.println("CC="+conCount);

			try {
				Thread.sleep(2000);                 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// While no connection has been seen, each pass dials if carrier is down, waits 40 s
			// for the call, sends +++ to reach command mode, pauses 2 s and hangs up with ATH.
			if ( conCount == 0 ){
				try {
					// send the AT dial command to the modem
					if (!serialPort.isCD()) {
						System.err.println("Try to connect ...");
						outputStream.write(dialCommand.getBytes());
					}
					System.out.println();
					System.out.println("ANTES DE SLEEP 60.000");
					// sleep an arbitary time
					Thread.sleep(40000) ;

					System.out.println("DESPUES DE SLEEP 60.000");

					// hang up
					outputStream.write("+++".getBytes());
					Thread.sleep(2000);
					outputStream.write("ATH\r".getBytes());
					System.out.println("DESPUES DE ATH");

					ath = true;
				}
				catch ( Exception ex) {System.err.println("Failed to write message");}
			}
			// ath stays true after the first completed dial attempt, so every later pass, about
			// every 2 s once connected, sends ATH again.
			if (ath)
			{
				System.out.println("ATH TRUE");
				try {
					outputStream.write("ATH\r".getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			else
			{
				System.out.println("ATH FALSE");
			}
		}
	}

	// serial port event handling
	public void serialEvent(SerialPortEvent event) {
		System.out.print("-" + event.getEventType());
		switch (event.getEventType()) {
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			System.out.println(".");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case SerialPortEvent.DATA_AVAILABLE:    
			handleData();
			break;
		case SerialPortEvent.CD:
			// Only a rise in carrier detect counts as a connection; a drop is printed but leaves
			// conCount and flag unchanged.
			if (event.getNewValue()) {
				System.out.println("Connected");
				conCount++;
				flag = true;
			} else System.out.println("Disconnected");
			break;

		case SerialPortEvent.CTS:
			System.out.println("Clear to send");
			break;
		case SerialPortEvent.DSR:
		case SerialPortEvent.OE:
		case SerialPortEvent.PE:
		case SerialPortEvent.FE:
			System.out.println("Data Set Ready.");
			break;

		case SerialPortEvent.RI:
			if (event.getNewValue()) {
				System.out.println("Ring Indicator On");
			}
			else System.out.println("Ring Indicator Off");
			break;

		case SerialPortEvent.BI:
			System.out.println("Break Interrupt");
			break;

		}

	}
	// reading modem response, writing to file

	public void handleData() {
		try {
			int avail = inputStream.available();
			byte[] response = new byte[avail];
			StringBuffer tmp = new StringBuffer();
			inputStream.read(response, 0, avail);
			for(int i=0;i<avail;i++)
			{
				if(!flag)
					fos.write((char)response[i]);
			}
			// bos keeps its file position across calls, so each call reads only what was appended
			// since the previous read. A line must equal CONNECT 9600 exactly.
			while((line = bos.readLine()) != null)
			{	
				if(line.equals("CONNECT 9600")){
					System.out.print("CONECTADOOOOOOOOOO");
					flag=true;
					dOut.flush();


				}
			}
			if(flag)
			{
				for(int i=0;i<avail;i++)
				{
					// Each byte is written to abc.txt and echoed after a 5 ms pause, so 100 bytes
					// take at least half a second on the event thread.
					Thread.sleep(5);
					output.write((char)response[i]);
					System.out.print((char)response[i]);
				}
				
			}

		} catch(IOException ie1) { System.out.println("File " + ie1); }
		catch(InterruptedException in) { System.out.println("Interrupt " + in);}
	}
}
