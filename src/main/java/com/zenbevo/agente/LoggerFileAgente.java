/*
 * Appends log messages to a single file and formats each line according to an int pattern. The
 * three-argument constructor resolves the file once, creating the directory if it is missing.
 * info, error and debug all go through writeToFile, which opens the file in append mode for every
 * message and closes it again. Any failure is printed to stderr rather than thrown.
 */
package com.zenbevo.agente;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LoggerFileAgente{
	
	private static final SimpleDateFormat sdf_dia_mes_anio_HH_mm = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("ES"));

	private boolean	inicializado = false;

	private String	path         = "";
	private String	nombreArchivo= "";

	private File	logFile;
	private int 	formatoLinea = 0;

	/**
	 * Pattern names share values. 0 writes the message plus a line separator. 1 gives "<timestamp>
	 * [ERROR]: msg" using dd/MM/yyyy HH:mm:ss. 2 gives "[<timestamp>] msg".
	 */
	public static final int patternRegistracionesErroneas = 0;
	public static final int patternRegistrador = 0;
	public static final int patternGeneral = 1;
	public static final int patternFichadasNoInsertadas = 1;
	public static final int patternTareas = 2;
	public static final int patternComunicacion = 2;


	public LoggerFileAgente(){
		inicializado = false;
	}

	public LoggerFileAgente(String p, String na, int fl) 
	{
		path 		 = p;
		nombreArchivo= na;
		logFile		 = getFileLog();
		formatoLinea = fl;
		inicializado = true;
	}	

	private void writeToFile(String mensaje, String tipoLog) throws Exception {
		// An instance built with the no-arg constructor writes nothing.
		if (!inicializado) return;
		Calendar cal;
		String msg = mensaje;
		// Any other formatoLinea value writes the message unchanged, with no line separator.
		switch(formatoLinea){
			case patternRegistrador:
				msg = mensaje+System.lineSeparator();
				break;
			case patternGeneral:
				cal = Calendar.getInstance();
				msg = sdf_dia_mes_anio_HH_mm.format(cal.getTime())+" ["+tipoLog+"]: "+mensaje+System.lineSeparator();
				break;
			case patternComunicacion:
				cal = Calendar.getInstance();
				msg = "["+sdf_dia_mes_anio_HH_mm.format(cal.getTime())+"] "+mensaje+System.lineSeparator();
				break;
		}

		// logFile is null when getFileLog found an existing directory it cannot write to, and the
		// message is then dropped silently.
		if(logFile != null){
			try (FileWriter logWriter = new FileWriter(logFile, true)) {
				logWriter.write(msg);
			}
		}

	}

	private File getFileLog(){

		File logFile = null;
		File Root = new File(path);
		// a missing directory is created; an existing one must be writable
		if(Root != null && (!Root.exists() || Root.canWrite()))
		{
			if(!Root.exists())
				try
				{
					Root.mkdir();
				}
				catch(SecurityException e)
				{
					e.printStackTrace();
				}
			logFile = new File(Root, nombreArchivo);
		}        

		return logFile;
	}
	
	public void info(String msg)
	{
		try
		{
			writeToFile(msg, "INFO");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void error(String msg)
	{
		try
		{
			writeToFile(msg, "ERROR");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	public void debug(String msg)
	{
		try
		{
			writeToFile(msg, "DEBUG");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
