/*
 * Deletes dated log files that are older than a configured number of days, driven by settings in
 * the agent row. CorrespondeDepurar reads those settings for a station and decides whether today's
 * purge is due. If it is, it runs each log purge that is switched on and writes the purge time
 * back to the agent. Each helper checks its own "S" flag and passes a directory and a log name to
 * Depurar, which deletes matching files whose name carries a yyyy-MM-dd date before the cutoff.
 * Every database step takes its own connection from AgenteServer and closes it, and most database
 * errors are caught and ignored, so a failed read means no purge.
 */
package com.zenbevo.agente;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DepuraArchivoLog 
{
	private static String FORMATO_FECHA = "yyyy-MM-dd";
	/**
	 * Se encarga de borrar los archivos logs que caen antes 
	 * cantidad de dias del día actual
	 * @param sDirectorio
	 * @param sNombreLog
	 * @param iCantDias
	 */
	public static void Depurar(String sDirectorio, String sNombreLog, int iCantDias)
    {		
        File dir = new File(sDirectorio);
        if(dir == null){
            return;
        }
        // list() returns null when the path is not a readable directory, and the purge then ends
        // quietly.
        String[] vFicheros = dir.list();
        if (vFicheros == null){
			return;
        }
        if(sNombreLog == null){
        	return;
        }
        String sFileName = "";
        String sFecha = null;
        SimpleDateFormat sdf = new SimpleDateFormat(FORMATO_FECHA);
        Date dFecha = null;
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus iCantDias days, keeping the current time of day; with 7 at
        // 15:00, the cutoff is 15:00 seven days earlier.
        cal.add(Calendar.DATE, (-1*iCantDias));
        // Recorro los ficheros del directorio buscando los del log indicado
        for (int x=0;x<vFicheros.length;x++){
            sFileName = vFicheros [x];
            // Any name starting with sNombreLog qualifies, so a log named reg also takes in files
            // with longer names that share that prefix, as long as the text after one separator
            // character parses as a date.
            if(!sFileName.startsWith(sNombreLog)){
            	continue;
            }
            // Names no longer than the log name are skipped, and a name exactly one character
            // longer leaves empty date text, which fails to parse. For log tareas_log.txt, the
            // file tareas_log.txt.yyyy-MM-dd yields yyyy-MM-dd, whatever the skipped character is.
            if(sFileName.length() <= sNombreLog.length()){
                continue;
            }
            // La fecha va despues del nombre del log y un separador
            sFecha = (sFileName.substring((sNombreLog.length()+1), sFileName.length()));
            try {
				// DateFormat.parse accepts trailing text after a valid date, so a suffix such as
				// an extension still parses. Text that does not begin with a date throws, and the
				// file is kept.
				dFecha = sdf.parse(sFecha);
			} catch (Exception e1) {
				continue;
			}
            // A parsed date falls at midnight, so a file dated exactly iCantDias days ago is
            // deleted once any time has passed that day. With iCantDias 0, today's file is deleted
            // too.
            if(dFecha.before(cal.getTime()))
            {
            	try{
                    File fBorrar = new File(sDirectorio + java.io.File.separator + sFileName);
                    // delete() reports failure only through its return value, which is ignored
                    // here, so a file that cannot be deleted stays where it is.
                    fBorrar.delete();
            	}
                catch(Exception ex){
                }
            }
        }
	}
    
	/**
	 * Chequeo si corresponde depurar
	 */
	public static boolean CorrespondeDepurar(long id_agente, String estacion) throws SQLException
	{
		Connection conn = AgenteServer.getConexionDB().getConexion();
        PreparedStatement p = null;
        ResultSet rs = null;
        String depurar = null;
        Date fechaUltimaDepuracion = null;
        
        String depurarLogTareas = null;
        String sDirectorio = null;
        String tareasLog = null;
        String noInsertadasLog = null;
        String depurarLogNoInsertadas = null;
        String depurarLogComunicacion = null;
        int cantidadDiasDepuracion = 0;
        String horaDepuracion = null;
        String depurarRegErrorLog = null;
        String depurarLogGeneral = null;
        String regErrorLog = null;
        String depurarLogRegistrador = null;
        //Nombres fijos del log general y del log de comunicacion
        String logGeneral = Log.nombreArchivoLogGeneral;
        String comunicacionLog = Log.nombreArchivoComunicacionLog;
        try
        {
            // The agent row is found by station, while the id_agente argument is what the clock
            // query and the final update use.
            p = conn.prepareStatement(DbQuerys.OBTENER_AGENTE);
            p.setString(1, estacion);
            rs = p.executeQuery();
            if(rs.next())
            {
                depurar = rs.getString("DEPURAR");
                fechaUltimaDepuracion = rs.getDate("FECHA_ULTIMA_DEPURACION");
                depurarLogTareas = rs.getString("DEPURAR_LOG_TAREAS");
                depurarRegErrorLog = rs.getString("DEPURAR_LOG_REG_ERRONEAS");
                depurarLogGeneral = rs.getString("DEPURAR_LOG_GENERAL");
                // The directory and log names fall back to defaults when the column is null or
                // empty; the directory default "." is the process working directory.
                sDirectorio = rs.getString("DIRECTORIO_LOG") != null && !"".equals(rs.getString("DIRECTORIO_LOG")) ? rs.getString("DIRECTORIO_LOG") : ".";
                tareasLog = rs.getString("TAREAS_LOG") != null && !"".equals(rs.getString("TAREAS_LOG")) ? rs.getString("TAREAS_LOG") : "tareas_log.txt";
                regErrorLog = rs.getString("REG_ERROR_LOG") != null && !"".equals(rs.getString("REG_ERROR_LOG")) ? rs.getString("REG_ERROR_LOG") : "reg_error.txt";
                // getInt returns 0 for a NULL column, which puts the cutoff at the current moment.
                cantidadDiasDepuracion = rs.getInt("CANTIDAD_DIAS_DEPURACION");
                horaDepuracion = rs.getString("HORA_DEPURACION");
                depurarLogRegistrador = rs.getString("DEPURAR_LOG_REGISTRADOR");
                noInsertadasLog = rs.getString("NO_INSERTADAS_LOG") != null && !"".equals(rs.getString("NO_INSERTADAS_LOG")) ? rs.getString("NO_INSERTADAS_LOG") : Log.nombreArchivoFichadasNoInsertadasLog;
                depurarLogNoInsertadas = rs.getString("DEPURAR_LOG_NO_INSERTADAS");
                depurarLogComunicacion = rs.getString("DEPURAR_LOG_COMUNICACION");
            }
            // If the query or any column read throws, these closes are skipped and the remaining
            // settings stay null; a null depurar then makes the method return false.
            rs.close();
            p.close();
        }
        catch(Exception e)
        {
        }
        try {
            conn.close();
        } catch (Exception ex) {}
        
        boolean rpta = false;
        //Para validar el dia comparo la fecha de ultima depuracion con el dia actual
        SimpleDateFormat sdf = new SimpleDateFormat(FORMATO_FECHA);
        Calendar cal = Calendar.getInstance();
    	// Comparing formatted day strings rather than timestamps allows one purge per calendar
    	// day, whatever hour the last one ran.
    	String diaActual = sdf.format(cal.getTime());
    	String diaUltimaDepuracion = null;
        if(fechaUltimaDepuracion!=null)
        	diaUltimaDepuracion = sdf.format(fechaUltimaDepuracion);
    	
        if(depurar!= null && depurar.equals("S") &&
    		(!diaActual.equals(diaUltimaDepuracion) || diaUltimaDepuracion==null))
        {
        	// Util.compararHoras judges the configured hour. Only a result of 1 lets the purge
        	// run; any other result returns false and writes nothing.
        	int hd = Util.compararHoras(horaDepuracion);
        	if(hd == 1)
        	{
        		rpta = true;
        		// Each helper checks its own flag, so any subset of the six kinds of log can be
        		// purged, all with the same day count.
        		DepurarTareasLog(depurarLogTareas, sDirectorio, tareasLog, cantidadDiasDepuracion);
        		
        		DepurarNoInsertadasLog(depurarLogNoInsertadas, sDirectorio, noInsertadasLog, cantidadDiasDepuracion);
        		
        		DepurarRegistracionesErroneas(depurarRegErrorLog, sDirectorio, regErrorLog, cantidadDiasDepuracion);
        		
        		DepurarLogGeneral(depurarLogGeneral, logGeneral, cantidadDiasDepuracion);
        		
        		DepurarLogRegistracionesRegistradores(depurarLogRegistrador, sDirectorio, cantidadDiasDepuracion, id_agente);
        		
        		DepurarComunicacionLog(depurarLogComunicacion, sDirectorio, comunicacionLog, cantidadDiasDepuracion);

                //Actualizo la Fecha de ultima depuracion en el agente
                Connection conn2 = AgenteServer.getConexionDB().getConexion();
                try
                {
                    PreparedStatement ps = conn2.prepareStatement(DbQuerys.GRABAR_FECHA_ULTIMA_DEPURACION);
                    // Stores the moment taken in cal when the check ran, so a later call on the
                    // same day sees a matching day and skips.
                    ps.setTimestamp(1, new Timestamp((cal.getTimeInMillis())));
                    ps.setLong(2, id_agente);
                    ps.executeUpdate();
                    ps.close();
                }
                catch(Exception e){}
                try {
                    conn2.close();
                } catch (Exception ex) {}
        	}
        }
        // True means the purge ran, even if writing the purge date failed.
        return rpta;
	}
	
	/**
	 * Depuro el log de Tareas
	 * @param depurarLogTareas
	 * @param sDirectorio
	 * @param tareasLog
	 * @param cantidadDiasDepuracion
	 */
	private static void DepurarTareasLog(String depurarLogTareas, 
			String sDirectorio, String tareasLog, int cantidadDiasDepuracion)
	{
		if(depurarLogTareas != null && depurarLogTareas.equals("S"))
        {
        	Depurar(sDirectorio, tareasLog, cantidadDiasDepuracion);
        }
	}
	
	/**
	 * Depuro el log de no insertadas
	 * @param depurarLogNoInsertadas ("S" o "N")
	 * @param sDirectorio
	 * @param noInsertadasLog
	 * @param cantidadDiasDepuracion
	 */
	private static void DepurarNoInsertadasLog(String depurarLogNoInsertadas, 
			String sDirectorio, String noInsertadasLog, int cantidadDiasDepuracion)
	{
		if(depurarLogNoInsertadas != null && depurarLogNoInsertadas.equals("S"))
        {
        	Depurar(sDirectorio, noInsertadasLog, cantidadDiasDepuracion);
        }
	}
	
	/**
	 * Depuro los registros Erroneos
	 * @param depurarRegErrorLog ("S" o "N")
	 * @param sDirectorio
	 * @param regErrorLog
	 * @param cantidadDiasDepuracion
	 */
	private static void DepurarRegistracionesErroneas(String depurarRegErrorLog,
			String sDirectorio, String regErrorLog, int cantidadDiasDepuracion)
	{
		if(depurarRegErrorLog != null && depurarRegErrorLog.equals("S"))
        {
        	Depurar(sDirectorio, regErrorLog, cantidadDiasDepuracion);
        }
	}
	
	/**
	 * Depuro los Log Generales
	 * @param depurarLogGeneral
	 * @param logGeneral
	 * @param cantidadDiasDepuracion
	 */
	private static void DepurarLogGeneral(String depurarLogGeneral,
			String logGeneral, int cantidadDiasDepuracion)
	{
		//El log general se busca en el directorio de trabajo
		String sDirectorio = System.getProperties().getProperty("user.dir");
		
		// The directory comes from user.dir, so DIRECTORIO_LOG plays no part for this log.
		if(depurarLogGeneral != null && depurarLogGeneral.equals("S"))
        {
        	Depurar(sDirectorio, logGeneral, cantidadDiasDepuracion);
        }
	}
	
	/**
	 * Depuro el comunicacion Log
	 * @param depurarLogComunicacion ("S" o "N")
	 * @param sDirectorio
	 * @param comunicacionLog
	 * @param cantidadDiasDepuracion
	 */
	private static void DepurarComunicacionLog(String depurarLogComunicacion,
			String sDirectorio, String comunicacionLog, int cantidadDiasDepuracion)
	{
		if(depurarLogComunicacion != null && depurarLogComunicacion.equals("S"))
        {
        	Depurar(sDirectorio, comunicacionLog, cantidadDiasDepuracion);
        }
	}
	
	/**
	 * Depuro el archivo de registracion de uno o mas registradores
	 * @param depurarLogRegistradores
	 * @param sDirectorio
	 * @param cantidadDiasDepuracion
	 * @param idAgente 
	 */
	private static void DepurarLogRegistracionesRegistradores(String depurarLogRegistradores, 
			String sDirectorio, int cantidadDiasDepuracion, long idAgente)
	{
		// Opens the connection before testing the flag and closes it at the end either way.
		Connection conn = AgenteServer.getConexionDB().getConexion();
        PreparedStatement ps = null;
        ResultSet rs = null;
		if(depurarLogRegistradores!= null && depurarLogRegistradores.equals("S"))
        {
        	try
            {
                ps = conn.prepareStatement(DbQuerys.OBTENER_RELOJES);
                ps.setLong(1, idAgente);
                rs = ps.executeQuery();
                while(rs.next())
                {
                	// Each clock of the agent names its own registration file in ARCHIVO_REG; a
                	// NULL value makes Depurar return at its name check.
                	String archivoReg = rs.getString("ARCHIVO_REG");
                	Depurar(sDirectorio, archivoReg, cantidadDiasDepuracion);
                }
                rs.close();
                ps.close();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            conn.close();
        } catch (Exception ex) {}
	}
}
