/*
 * Imports registration files for one agent in two phases. The first phase queries
 * OBTENER_LECTURA_AUTOMATICA, keeps each row with a non-blank ARCHIVO_LOG as a
 * ParametroImpoAgenteServer, and closes the connection. The second phase reads each named file
 * line by line, turning every line into an ImpoBeanAgenteServer and passing it to
 * procesarIBAgenteServer with timestamped _OK and _ERROR writers. Each source file is then copied
 * to an _ORIGINAL file and deleted. hayDatosLecturaAutomatica runs the same query and only reports
 * whether there is anything to import.
 */
package com.zenbevo.agente.levantarArchivoFichadas;

import com.zenbevo.agente.AgenteManagerImpl;
import com.zenbevo.agente.AgenteServer;
import com.zenbevo.agente.DbQuerys;
import com.zenbevo.agente.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class LevantarArchivoFichadas
{
	/**
	 * Formats the current time to the minute; the result becomes part of every output file name.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm");
	

	
	/**
	 * Returns true only when the first row returned for the agent has a non-blank ARCHIVO_LOG, and
	 * later rows are not examined. Any exception is swallowed, so a failed query reports false.
	 */
	public static boolean hayDatosLecturaAutomatica(AgenteManagerImpl ami){
		boolean rpta = false;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		PreparedStatement p = null;
		ResultSet rs = null;
		try{		
			p = conn.prepareStatement(DbQuerys.OBTENER_LECTURA_AUTOMATICA);
						
			p.setLong(1, ami.getIdAgente());
			rs = p.executeQuery();
			if(rs.next()){
				String archivoLog = rs.getString("ARCHIVO_LOG");
				if(archivoLog!=null && !archivoLog.trim().equals("")){
					rpta = true;
				}
			}
			rs.close();rs = null;
			p.close();p = null;
		}
		catch(Exception e){}
		// Runs outside the query's try, so the connection is closed even when the query threw.
		try{conn.close();conn = null;}catch(Exception ex){}
		return rpta;
	}
	
	/**
	 * Processes every configured file for the agent; errors are logged per file instead of being
	 * thrown to the caller.
	 */
	public static void procesar(AgenteManagerImpl ami, Properties diccio)
	{
		Connection conn = AgenteServer.getConexionDB().getConexion();
		PreparedStatement p = null;
		ResultSet rs = null;
		
		
		// These maps are created once per call and shared by every procesarIBAgenteServer call,
		// across all lines and all files, so anything stored in them lasts for the whole run.
		HashMap<String, Long> hmRelojAux = new HashMap<String, Long>();
		HashMap<String, Long> hmPersonasPorTarjeta = new HashMap<String, Long>();

		// Collecting every row first lets the connection be closed before any file I/O starts.
		Vector<ParametroImpoAgenteServer> vecPias = new Vector<ParametroImpoAgenteServer>();
		
		try{		
			p = conn.prepareStatement(DbQuerys.OBTENER_LECTURA_AUTOMATICA);
						
			p.setLong(1, ami.getIdAgente());
			rs = p.executeQuery();
			ParametroImpoAgenteServer pias = null;
			while(rs.next()){
				String archivoLog = rs.getString("ARCHIVO_LOG");
				// Rows whose ARCHIVO_LOG is blank are skipped, so they never reach the file phase.
				if(archivoLog!=null && !archivoLog.trim().equals("")){
					pias = new ParametroImpoAgenteServer();
					pias.setArchivoLog(archivoLog);
					pias.setIdParametroImpo(LevantarArchivoFichadasService.getLongDesdeRs(rs.getString("ID_PARAMETRO_IMPO")));
					pias.setIdivision(rs.getString("I_DIVISION"));
					pias.setIsepara(rs.getString("I_SEPARA"));
					pias.setIposicionDia(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_DIA_POS")));
					pias.setIdesplazaDia(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_DIA_DESP")));
					pias.setIposicionMes(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_MES_POS")));
					pias.setIdesplazaMes(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_MES_DESP"))); 
					pias.setIposicionAnio(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_ANIO_POS"))); 
					pias.setIdesplazaAnio(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_ANIO_DESP"))); 
					pias.setIlongitudAnio(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_ANIO_LONG"))); 
					pias.setIposicionHora(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_HOR_POS"))); 
					pias.setIdesplazaHora(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_HOR_DESP"))); 
					pias.setIposicionMinuto(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_MIN_POS"))); 
					pias.setIdesplazaMinuto(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_MIN_DESP"))); 
					pias.setIposicionAmpm(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_AMPM_POS"))); 
					pias.setIdesplazaAmpm(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_AMPM_DESP"))); 
					pias.setIposicionTarjeta(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_TARJETA_POS"))); 
					pias.setItruncarTarjeta(rs.getString("I_TARJETA_TRUNC")); 
					pias.setIlongitudTarjeta(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_TARJETA_LONG"))); 
					pias.setIposicionReloj(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_RELOJ_POS"))); 
					pias.setIlongitudReloj(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_RELOJ_LONG"))); 
					pias.setIposicionComando(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_COMANDO_POS"))); 
					pias.setIlongitudComando(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_COMANDO_LONG"))); 
					pias.setIposicionRelojFijo(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_RELOJ_FIJO_POS"))); 
					pias.setIlongitudRelojFijo(LevantarArchivoFichadasService.getIntegerDesdeRs(rs.getString("I_RELOJ_FIJO_LONG"))); 
					pias.setIdescripcionReloj(rs.getString("I_DESCRIPCION_RELOJ"));
					
					vecPias.add(pias);
				}
			}
			rs.close();rs = null;
			p.close();p = null;
		}
		catch (Exception e)
			{
				// Rows added before a query failure stay in vecPias and are still processed below.
				Log.outlog.error("Error buscando lecturas automaticas: " + e.getMessage());
				e.printStackTrace();
			}
		try{conn.close();conn = null;}catch(Exception ex){}
		
		

		for(int i=0;i<vecPias.size();i++){
			ParametroImpoAgenteServer pias = vecPias.get(i);
			
			// Each file has its own try, so a failure on one file does not stop the rest.
			try {
				String path = ".";
				
				// Splits the path at its last separator. For "dir/reloj.dat" this gives path "dir"
				// and name "reloj". With no separator, path is "." and the whole string is the
				// name. A leading dot, as in ".log", is kept because only a dot at index > 0 is
				// stripped.
				if(pias.getArchivoLog().lastIndexOf(File.separator)>=0){
					path = pias.getArchivoLog().substring(0,pias.getArchivoLog().lastIndexOf(File.separator));				
				}
				
				String nombreSinPunto = pias.getArchivoLog().substring(pias.getArchivoLog().lastIndexOf(File.separator)+1);
				if(nombreSinPunto.lastIndexOf(".")>0)
					nombreSinPunto = nombreSinPunto.substring(0, nombreSinPunto.lastIndexOf("."));
				
				
				File file = new File(pias.getArchivoLog());
				if(file!=null && file.exists()){
					FileReader fr = new FileReader(pias.getArchivoLog());
					
					// All three names share the directory, the base name and a minute timestamp,
					// e.g. dir/reloj_<stamp>_OK.txt.
					String nombreFileError = path + File.separator + nombreSinPunto + "_" + sdf.format(Calendar.getInstance().getTime()) + "_ERROR.txt";
					String nombreFileOk =  path + File.separator + nombreSinPunto + "_"  + sdf.format(Calendar.getInstance().getTime()) + "_OK.txt";
					String nombreFileOriginal =  path + File.separator + nombreSinPunto + "_"  + sdf.format(Calendar.getInstance().getTime()) + "_ORIGINAL.txt";
					
					FileWriter fileOk;
					FileWriter fileError;
					
					File f = new File(nombreFileOk);
					// The OK and ERROR files are created, or truncated, before the source is known
					// to be readable.
					fileOk = new FileWriter(f);
					File f2 = new File(nombreFileError);
					fileError = new FileWriter(f2);
					
					
					
					// ready() is also false for an empty source, so an empty file takes the error
					// branch but is still moved and deleted below.
					if(fr!=null && fr.ready()){
					
						BufferedReader br = new BufferedReader(fr);
						
						Log.outlog.debug("Procesando registraciones del archivo: " + pias.getArchivoLog());
						// Messages come from diccio; a missing key is concatenated as the text
						// "null".
						ami.logtarea("",diccio.getProperty("MSG.PROCESANDO_ARCHIVO_REGISTRACIONES") + " " + nombreSinPunto);
						
						String linea=null;
						while ((linea = br.readLine()) != null)
						{
							// The line is cut up according to the column positions and lengths
							// held in pias.
							ImpoBeanAgenteServer imbas = LevantarArchivoFichadasService.armarImpoBean(linea,pias);
							LevantarArchivoFichadasService.procesarIBAgenteServer(ami,imbas,hmRelojAux,hmPersonasPorTarjeta,fileOk,fileError,pias.getIdescripcionReloj());
						}
						br.close();
						
						Log.outlog.debug("Se ha procesado el archivo de registraciones: " + pias.getArchivoLog());
						ami.logtarea("",diccio.getProperty("MSG.FIN_PROCESAMIENTO_ARCHIVO_REGISTRACIONES") + " " + nombreSinPunto);
					}
					else{
						Log.outlog.error("Error abriendo archivo de registraciones " + pias.getArchivoLog());
						ami.logtarea("",diccio.getProperty("MSG.ERROR_ABRIENDO_ARCHIVO_REGISTRACIONES") + " " + nombreSinPunto);
					}
					
					// All readers and writers are closed before the copy, so the output files are
					// complete when the source is moved.
					fr.close();
					fileOk.close();
					fileError.close();
					
					// Copying to _ORIGINAL and then deleting the source means a later run will not
					// read the same lines again.
					File afile = new File(pias.getArchivoLog());
					File bfile = new File(nombreFileOriginal);
					InputStream inStream = null;
				    OutputStream outStream = null;

				    try{

				        inStream = new FileInputStream(afile);
				        outStream = new FileOutputStream(bfile);

				        byte[] buffer = new byte[1024];

				        int length;
				        // read returns -1 at end of file, which ends the loop.
				        while ((length = inStream.read(buffer)) > 0){

				          outStream.write(buffer, 0, length);

				        }

				        inStream.close();
				        outStream.close();

				        // The delete is reached only if the whole copy finished without an
				        // IOException.
				        afile.delete();

				    }catch(IOException e){
				        // A copy failure is only printed, and the source file stays where it is.
				        e.printStackTrace();
				    }
					
				}
				else{
					// No output files are created for a missing source, because the writers are
					// opened only inside the exists branch.
					ami.logtarea("",diccio.getProperty("MSG.ERROR_ABRIENDO_ARCHIVO_REGISTRACIONES") + " " + nombreSinPunto);
					Log.outlog.error("No se encuentra el archivo de registraciones: " + pias.getArchivoLog());
				}
			}
			catch(Exception ex)
			{
				Log.outlog.error("Error procesando archivo de registraciones " + pias.getArchivoLog() + " " + ex.getMessage());
				ex.printStackTrace();
			}
		
		}
	}
}
