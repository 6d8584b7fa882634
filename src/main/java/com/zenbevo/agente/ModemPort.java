package com.zenbevo.agente;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/*
 * This class uses a serial port as a modem by sending AT commands
 * to dial a phone number and hang up.
 */

public class ModemPort
{
	// GLOBAL VARIABLES

	// The application name is a string that sets the name of the thread for CommPortIdentifier to manage
	private String applicationName = "Modem Through Java Application";

	// The timeOutInSeconds sets the time asigned by the OS to CommPortIdentifier to manage
	private int timeOutInSeconds = 30;

	/**
	 * After initPort this is the same object as serialPort.
	 */
	private CommPort commPort;

	private String portName = "/dev/cu.modem";

	private int baud=9600;

	//an object of this class maps the description of a comport as found on the system.
	private CommPortIdentifier cpid = null;

	/**
	 * sendMessage overwrites this with each command sent, so sendToPort() with no argument resends
	 * the last command.
	 */
	private String messageString="atdt0";

	private SerialPort serialPort = null;

	private PrintStream ps = null;

	private BufferedReader inputStream;

	public ModemPort()
	{
	}

	public ModemPort(String portName, String messageToSend)
	{
		this.portName=portName;
		this.messageString=messageToSend;
	}



	/**
	 * Returns false if the port name is unknown, the port is in use or rejects a setting, or its
	 * streams cannot be obtained.
	 */
	public boolean openPort ()
	{
		//boolean to return if the return was valid
		boolean returnedValue = true;

		try
		{
			//open this port via the CommPortIdentifier and retrive the same id
			cpid = CommPortIdentifier.getPortIdentifier(portName);

		}

		catch (NoSuchPortException  e)
		{
			e.printStackTrace();
			return false;
		}

		try
		{
			returnedValue=initPort(returnedValue);
		}
		catch (PortInUseException err)
		{
			System.out.println ("this port is in use by another application named: "+
					err.currentOwner+" please release it before running again");
			returnedValue = false;
		}
		catch (UnsupportedCommOperationException err)
		{
			System.out.println("you have tried to set a property to a port that does not support " +
			"this property maybe you are using paralel port instead of serial");
			returnedValue = false;
		}

		return returnedValue;
	}

	private boolean initPort(boolean returnedValue) throws PortInUseException, UnsupportedCommOperationException
	{
		// The timeout is in milliseconds: 30 s gives 30000.
		commPort = cpid.open(applicationName, timeOutInSeconds*1000);

		serialPort =(SerialPort) commPort;

		serialPort.setDTR(true);
		serialPort.setRTS(true);

		// The serial settings are 8N1 at the current baud. setBaud must be called before this
		// point to take effect.
		serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		try
		{
			initStreams();
		}

		catch (IOException err) {

			System.out.println("could not get the ports output and input streams");
			returnedValue = false;
		}


		return returnedValue;
	}


	private void initStreams () throws IOException
	{
		// inside the serial port you must have a print writer local print stream
		ps = new PrintStream(serialPort.getOutputStream());
		// inside the serial port you must have a bufferd reader also inicialized
		inputStream =
			new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
	}

	public boolean sendToPort (String whatToSend)
	{
		boolean returnedValue = true;
		try
		{
			sendMessage (whatToSend);
		}
		catch (IOException err)
		{
			System.out.println("error occurred while trying to send data to the serial port through the print writer object");
			returnedValue = false;
		}
		return returnedValue;
	}

	/**
	 * Sends the command followed by CR and LF, then expects the modem to echo the command back.
	 * That echo needs ATE1 active. If another line is already waiting, it is read and reported.
	 */
	private void sendMessage(String whatToSend) throws IOException{

		String junk="";

		setMessageString(whatToSend);
		//first step is to send the command
		ps.print(messageString);

		//second step the modem needs carriage return + line feed
		ps.print((char)13);
		ps.print((char)10);
		// If there is no echo, the extra line is not read, so it remains for the next receive.
		if (!receive(messageString))
		{
			System.err.println("WARNING: Modem did not echo command.");
			return;
		}

		if (inputStream.ready())
			junk = inputStream.readLine();
		if (junk.length() != 0)
		{
			System.err.print("Warning unexpected response: ");
			System.err.println(junk);
		}

	}


	public boolean sendToPort()
	{
		return sendToPort (messageString);
	}

	/**
	 * Tries up to three times, with a 1 s pause between tries. Each try reads at most one line,
	 * and a line that does not match is consumed. Worst case: 5 + 1 + 5 + 1 + 5 = 17 s.
	 */
	public boolean receive (String whatToExpect)
	{
		try
		{
			System.out.println("RECEIVE="+whatToExpect);

			boolean ret=isThisReturnedValue(whatToExpect);

			int cont=0;
			while (!ret && cont<2)
			{
				System.out.println("--("+whatToExpect+")----FALSE NO RECEIVE: "+cont);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				ret=isThisReturnedValue(whatToExpect);
				cont++;
			}
			return ret;
		}

		catch (IOException err)
		{
			System.out.println("error occurred while  to receive data from the serial port through the reader object");
			return false;
		}
	}

	private boolean isThisReturnedValue(String whatToExpect) throws IOException
	{
		System.out.println("READY1="+inputStream.ready());

		String response = "";
		int cont=0;
		// wait up to five seconds for data
		while (!inputStream.ready() && cont<5)
		{
			try
			{
				System.out.print(".");
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			cont++;
		}
		System.out.println();
		System.out.println("READY2="+inputStream.ready());

		if (inputStream.ready())
		{
			response = inputStream.readLine();
		}
		System.out.println("modem> "+response);
		// Substring match: expecting "OK" accepts any line containing "OK". With no input the
		// response stays "" and the check fails.
		if (response.indexOf(whatToExpect)>=0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean closePort ()
	{
		boolean returnedValue = true;

		try
		{
			// Every close takes at least 5 s.
			Thread.sleep(5000);
		}
		catch (InterruptedException e)
		{
		}

		try
		{
			inputStream.close();
			ps.close();
			serialPort.close();
			
		}
		catch (IOException err)
		{
			System.out.println("error occurred while trying to close" +
			"the reader and writer objects");
			returnedValue = false;
		}

		return returnedValue;
	}

	public void printLightStatus(){


		boolean CDStatus=serialPort.isCD();
		boolean CTSStatus=serialPort.isCTS();
		boolean DSRStatus=serialPort.isDSR();
		boolean DTRStatus=serialPort.isDTR();

		System.out.println("CDStatus= "+ CDStatus+
				" CTSStatus= "+CTSStatus+
				" DSRStatus= "+DSRStatus+
				" DTRStatus= "+DTRStatus
		);
	}
	/**
	 * Echo is switched on first because sendMessage checks each command's echo. If echo was off,
	 * the ATE1 echo may be missing and a warning printed. Each receive("OK") then waits for the
	 * modem's result line. The dial result itself is not awaited.
	 */
	public void dialToPhone(String phoneNumber)
	{
		if(openPort())
		{
			setLocalEchoOn();
			receive("OK");
			resetModem();
			receive("OK");
			sendToPort("ATDT" + phoneNumber);
		}
	}
	private void resetModem()
	{
		sendToPort("ATZ");
	}

	private void setLocalEchoOn()
	{
		sendToPort("ATE1");
	}

	/**
	 * Does nothing if the port was never opened. "+++" is sent to reach command mode and "ATH0" to
	 * hang up. Each send may wait about 17 s for its echo, so eight sends plus the close can take
	 * about 141 s.
	 */
	public void hangUp()
	{
		System.out.println("A COLGAR 1");
		if (serialPort == null)
			return;
		sendToPort("+++");// Enter to at command mode
		sendToPort("ATH0");//Hangup call & return to command mode

		try
		{
			// Commands after this point go out with 7 data bits and even parity. A failure here is
			// printed, and the sends continue with the old settings.
			serialPort.setSerialPortParams(this.baud, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
		}
		catch (UnsupportedCommOperationException e){
			e.printStackTrace();
		}

		sendToPort("+++");
		sendToPort("ATH0");
		sendToPort("+++");
		sendToPort("ATH0");
		sendToPort("+++");
		sendToPort("ATH0");
		closePort();

		System.out.println("A COLGAR 2");
	}

	/**
	 * Sample run that dials a number on /dev/ttyS0 and then hangs up.
	 */
	public static void main(String[] args)
	{
		ModemPort mp = new ModemPort("/dev/ttyS0","atdt9,55501234");
		mp.dialToPhone("9,55501234");
		System.out.println("the call is made please pickup " +
		"the handset and press enter");
		mp.hangUp();

		System.out.println("END PROGRAM");
	}

	public int getBaud() {
		return baud;
	}
	/**
	 * Used by the next openPort and by hangUp.
	 */
	public void setBaud(int baud) {
		this.baud = baud;
	}

	public String getMessageString() {
		return messageString;
	}

	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String myApplicationName) {
		this.applicationName = myApplicationName;
	}

	public int getTimeOutInSeconds() {
		return timeOutInSeconds;
	}

	/**
	 * Given in seconds. openPort multiplies it by 1000.
	 */
	public void setTimeOutInSeconds(int timeOut) {
		this.timeOutInSeconds = timeOut;
	}

}
