/*
 * Holds the agent's shared static loggers and the methods that point each one at a file. Until its
 * init method runs, each logger is a no-arg LoggerFileAgente, whose writes do nothing. Each init
 * method returns 1 on success or -6 when building the logger throws. The other init methods report
 * that failure through outlog, so initGeneral must run first for those reports to be written
 * anywhere.
 */
package com.zenbevo.agente;

public class Log
{	
	/**
	 * These are the default file names. nombreArchivoFichadasNoInsertadasLog is also the fallback
	 * name used by InsertarNoInsertadas.Insertar.
	 */
	public static final String nombreArchivoLogGeneral 		 = "log_general.log";
	public static final String nombreArchivoFichadasNoInsertadasLog = "fichadasNoInsertadas_log.txt";
	public static final String nombreArchivoComunicacionLog  = "comunicacion_log.txt";

	/**
	 * The init methods reassign these fields, so callers should read them at the moment of use
	 * rather than keep an earlier reference.
	 */
	public static LoggerFileAgente outlog				  = new LoggerFileAgente();
	public static LoggerFileAgente tasklog			  = new LoggerFileAgente();
	public static LoggerFileAgente errlog				  = new LoggerFileAgente();
	public static LoggerFileAgente fichadasNoInsertadas = new LoggerFileAgente();
	public static LoggerFileAgente comunicacionLog	  = new LoggerFileAgente();
	
	public Log() {
		super();
	}
	
	public static int initGeneral()
	{
		int rpta = 1;
		try
		{
			// Logs to the JVM's working directory (user.dir), using the timestamped [type] line
			// format.
			outlog = new LoggerFileAgente(System.getProperty("user.dir"), nombreArchivoLogGeneral, LoggerFileAgente.patternGeneral);
		}
		catch(Exception e)
		{
			rpta = -6;
		}
		return rpta;
	}

	public static int initTareas(String log_dir, String fileName)
	{
		int rpta = 1;
		try
		{
			tasklog = new LoggerFileAgente(log_dir, fileName, LoggerFileAgente.patternTareas);
		}
		catch(Exception e)
		{
			outlog.error("Error inicializando Logger: "+e);
			rpta = -6;
		}
		return rpta;
	}
	
	public static int initRegistracionesErroneas(String log_dir, String fileName)
	{
		int rpta = 1;
		try
		{
			errlog = new LoggerFileAgente(log_dir, fileName, LoggerFileAgente.patternRegistracionesErroneas);
		}
		catch(Exception e)
		{
			outlog.error("Error inicializando Logger de errores: "+e);
			rpta = -6;
		}
		return rpta;
	}
	
	public static int initFichadasNoInsertadas(String log_dir, String fileName)
	{
		int rpta = 1;
		try
		{
			fichadasNoInsertadas = new LoggerFileAgente(log_dir, fileName, LoggerFileAgente.patternFichadasNoInsertadas);
		}
		catch(Exception e)
		{
			outlog.error("Error inicializando Logger: "+e);
			rpta = -6;
		}
		return rpta;
	}

	public static int initComunicacion(String log_dir, String fileName){
		int rpta = 1;
		try
		{
			comunicacionLog = new LoggerFileAgente(log_dir, fileName, LoggerFileAgente.patternComunicacion);
		}
		catch(Exception e)
		{

			outlog.error("Error inicializando Logger de comunicacion: "+e);
			rpta = -6;
		}
		return rpta;
	}
}
