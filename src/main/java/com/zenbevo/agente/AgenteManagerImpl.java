/*
 * Runs a time-attendance agent that is exposed over RMI and drives a set of clock devices, either
 * on demand from remote calls or from a background polling loop. iniciarServicio must run first:
 * it loads the agent row for this station, binds the RMI service, loads the company-wide
 * parameters into paramGeneral and opens the log files. iniciarAuto then loads the clocks into
 * relojes and starts run(). On each pass, run() retries pending inserts and connects to each
 * active clock. For each clock it initializes the device, reads, stores and forwards its readings,
 * executes its queued command batch and checks its technical-error counters. Remote one-shot calls
 * such as enviarComando, detectarReloj and testearPuerto are refused while the loop is marked as
 * started, and flags like iniciado, detener and refrescar plus the relojes table are shared
 * between RMI threads and the loop thread.
 */
package com.zenbevo.agente;

import com.zenbevo.agente.levantarArchivoFichadas.LevantarArchivoFichadas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Implements the remote agent interface and Runnable. The same instance is bound in the RMI
 * registry and used as the loop thread's target, so fields written by remote calls are read by
 * run(). Most int-returning methods use 0 for success; other values come from Mensajes or are
 * small negative numbers described at each method.
 */
public class AgenteManagerImpl extends UnicastRemoteObject implements AgenteManager, Runnable {

	private static final long serialVersionUID = 1L;

	/**
	 * Units for frecuencia_prog, compared case-insensitively in verificarEjecucionProgramada:
	 * hours, minutes or seconds. Any other value falls back to minutes.
	 */
	static final String TIPO_FRECUENCIA_PROG_HORA = "H";
	static final String TIPO_FRECUENCIA_PROG_MINUTO = "M";
	static final String TIPO_FRECUENCIA_PROG_SEGUNDO = "S";
	static final String SEND_DATA = "sendData";
	/**
	 * Values of tipo_ejecucion. ONLINE makes run() poll on every pass; any other value goes
	 * through the day, time-window and frequency check in verificarEjecucionProgramada.
	 */
	static final int EJECUCION_ONLINE = 1;
	static final int EJECUCION_PROGRAMADA = 2;
	/**
	 * Technical error kinds. Each one selects a dictionary message in procesarErrorTecnico and is
	 * stored as the error type by grabarErrorTecnico.
	 */
	static final int ERROR_TECNICO_REGISTRACION = 1;
	static final int ERROR_TECNICO_HORA = 2;
	static final int ERROR_TECNICO_TIMEOUT = 3;
	static final int ERROR_TECNICO_DIFERENCIA_HORA = 4;
	/**
	 * Agent kinds matched against tipo_agente. They choose which duplicate-window columns
	 * cargarParamGeneral reads. Only TIPO_ACCESOS enables the presence, anti-passback and exit
	 * handling in procesarRegistraciones.
	 */
	static final int TIPO_GENERICO = 1;
	static final int TIPO_ACCESOS = 2;
	static final int TIPO_HORARIOS = 3;
	/**
	 * Two-character command codes taken from a reading. 11 opens a presence record and 21 closes
	 * it, and both trigger the anti-passback updates.
	 */
	public static final String CMD_ENTRADA_HABILITADA = "11";
	public static final String CMD_SALIDA_HABILITADA = "21";
	static final int PERSONA_VISITA = 2;

	/**
	 * Registry created on rmi_puerto by iniciarServicio and unexported by detenerServicio.
	 */
	private Registry registry;
	/**
	 * True while the automatic loop counts as running. When it is set, remote one-shot operations
	 * refuse to touch clocks; when it is clear, logtarea drops unforced messages.
	 */
	private boolean iniciado;
	/**
	 * Stop request checked at the top of each run() pass. run() clears it again on exit so that a
	 * later iniciarAuto can start a new loop.
	 */
	private boolean detener;
	/**
	 * Set remotely to make run() unload and reload all clocks at the end of its current pass.
	 */
	private boolean refrescar;
	/**
	 * Set remotely to make run() reload paramGeneral from the database at the end of its current
	 * pass.
	 */
	private boolean actParametrosGenerales;
	/**
	 * Loop thread. It stays non-null while run() is active, which keeps iniciarAuto from starting
	 * a second one.
	 */
	private Thread thr;
	/**
	 * Loaded clocks keyed by the decimal string of their id, so clock 42 is stored under "42".
	 */
	private Hashtable<String, RelojManager> relojes;
	/**
	 * Company-wide settings held as strings and filled by cargarParamGeneral. They are also handed
	 * to each RelojManager on load and serve as the parameter set for automatic processing.
	 */
	private Properties paramGeneral;
	private String CONFIG;
	/**
	 * Console timestamp pattern; note that it ends with a trailing space.
	 */
	private SimpleDateFormat sdf;
	private long id_agente;
	private long id_empresa;
	private int id_tipo_agente;
	private String estacion;
	private String rmi_ip;
	private int rmi_puerto;
	private int max_comandos;
	private String log_dir;
	private String reg_error_log;
	private String tareas_log;
	private String comunicacion_log;
	private boolean guardar_log;
	private boolean verificar_clave;
	private boolean consola_activa;
	private boolean envia_reg_mail;
	private boolean envia_reg_ftp;
	private boolean envia_alertas_mail;
	private String mail_destino_tareas;
	private String mail_remitente;
	private int consola_filas;
	/**
	 * Loaded from the agent row and compared with EJECUCION_ONLINE in run().
	 */
	private int tipo_ejecucion;
	private int tipo_agente;
	/**
	 * One of H, M or S (see the constants above); empty when the column is null.
	 */
	private String tipo_frecuencia_prog;
	private int frecuencia_prog;
	/**
	 * Bounds of the daily execution window, compared by time of day only. A null start is replaced
	 * in verificarEjecucionProgramada by a value just before the current time, so the start bound
	 * passes.
	 */
	private Time hora_inicio;
	private Time hora_fin;
	/**
	 * Semicolon-separated Calendar.DAY_OF_WEEK numbers on which scheduled runs may happen; for
	 * example "2;3;4;5;6" allows Monday to Friday.
	 */
	private String dias_ejecucion;
	/**
	 * Console owner. It is null when the one-argument constructor is used, and then console output
	 * and the stopping alert are skipped.
	 */
	private AgenteServer applet;
	private boolean depurarLogRegErroneas;
	private boolean depurarLogTareas;
	private boolean depurarLogRegistrador;
	private boolean depurarLogGeneral;
	private int cantidadDiasDepuracion;
	private String horaDepuracion;
	private boolean depurar;
	private Date fechaUltimaDepuracion;
	private String no_insertadas_log;
	private boolean depurarLogNoInsertadas;
	private boolean depurarLogComunicacion;
	/**
	 * Message dictionary. Every user-facing text is looked up here by key, so a missing key yields
	 * null or the supplied default.
	 */
	private Properties diccio;

	/**
	 * Creates the remote object without a console. The UnicastRemoteObject constructor exports the
	 * object; binding it in the registry waits for iniciarServicio.
	 */
	public AgenteManagerImpl (Properties diccionario)throws RemoteException{
		super();
		
		this.iniciado = false;
		this.detener = false;
		this.refrescar = false;
		this.actParametrosGenerales = false;
		this.paramGeneral = null;
		this.CONFIG = "conf";
		this.sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ");
		
		this.diccio = diccionario;
		this.relojes = new Hashtable<String, RelojManager>();
	}
	
	/**
	 * Same as the other constructor, but keeps the console so that logtarea can show task lines
	 * and run() can hide the stopping alert.
	 */
	public AgenteManagerImpl (AgenteServer app, Properties diccionario)throws RemoteException{
		super();
		
		this.iniciado = false;
		this.detener = false;
		this.refrescar = false;
		this.actParametrosGenerales = false;
		this.paramGeneral = null;
		this.CONFIG = "conf";
		this.sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ");
		
		this.applet = app;		
		this.diccio = diccionario;
		this.relojes = new Hashtable<String, RelojManager>();
	}

	/**
	 * Plain stdout output, separate from the Log channels.
	 */
	private void log(String msg){
		System.out.println(msg);
	}

	/**
	 * Writes a task line to the task log when guardar_log is set, and to the console when it is
	 * enabled and present. Lines are dropped while the agent is not started unless forced;
	 * validarUsuarioClave forces them when the console is closing.
	 */
	private void logtarea(String idf, String msg,boolean forced){
		if (!iniciado && !forced){
			return;
		}
		
		// The id gets a leading zero, so clock "5-Entrada" is logged as "05-Entrada" and an empty
		// id as "0".
		idf = "0"+idf;
		
		if (guardar_log){
			Log.tasklog.info(idf+" "+msg);
		}
		
		if (consola_activa && applet != null){
			// A clone of the shared formatter is used because SimpleDateFormat is not thread-safe,
			// and this line can be reached from both RMI threads and the loop thread.
			applet.cargarTarea(id_agente, consola_filas, ((SimpleDateFormat) sdf.clone()).format(new Date()), idf, msg);
		}
	}

	/**
	 * Unforced variant: nothing is written unless iniciado is true.
	 */
	public void logtarea(String idf, String msg){
		logtarea(idf,msg,false);
	}
	
	/**
	 * Replaces the dictionary used by all later messages, alerts and error texts.
	 */
	public void setDiccionario(Properties d) throws RemoteException{		
		this.diccio = d;
	}

	/**
	 * Rebuilds paramGeneral from the company's general-parameter row. It returns 0 on success, or
	 * -1 when the row is missing, a query fails or one of the six numeric fields does not parse.
	 * It reads tipo_agente, so it must run after iniciarServicio has loaded the agent row.
	 */
	private int cargarParamGeneral(){
		int res = 0;
		// A new object is assigned before the query, so on failure paramGeneral is left empty or
		// partly filled instead of keeping the previous values.
		paramGeneral = new Properties();
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_PARAM_GENERAL);
			
			p.setLong(1, id_empresa);
			
			ResultSet rs = p.executeQuery();
			
			if (rs != null && rs.next()){
				// These lines only validate. A bad number sets -1, but the raw strings are still
				// stored below.
				try {
					Integer.parseInt(rs.getString("timeout_lectura"));
					Integer.parseInt(rs.getString("timeout_serie"));
					Integer.parseInt(rs.getString("timeout_tcp"));
					Integer.parseInt(rs.getString("timeout_modem"));
					Integer.parseInt(rs.getString("reintentos"));
					Integer.parseInt(rs.getString("diff_hora_pc_reloj"));
				} catch (Exception e) {
					Log.outlog.error("Error validando parametros generales numericos: "+e);
					res = -1;
				}
				
				paramGeneral.put("timeout_lectura", rs.getString("timeout_lectura"));
				paramGeneral.put("timeout_serie", rs.getString("timeout_serie"));
				paramGeneral.put("timeout_tcp", rs.getString("timeout_tcp"));
				paramGeneral.put("timeout_modem", rs.getString("timeout_modem"));
				paramGeneral.put("reintentos", rs.getString("reintentos"));
				paramGeneral.put("error_tecnico_comunicacion", rs.getString("error_tecnico_comunicacion"));
				paramGeneral.put("error_tecnico_registros", rs.getString("error_tecnico_registros"));
				paramGeneral.put("error_fuera_hora", rs.getString("error_fuera_hora"));
				paramGeneral.put("diff_hora_pc_reloj", rs.getString("diff_hora_pc_reloj"));
				
				// Text columns that may be null are stored as empty strings because
				// Hashtable-based Properties does not accept null values. Integer columns read
				// with getInt become "0" when null.
				paramGeneral.put("smtp_host", rs.getString("smtp_host") == null ? "" : rs.getString("smtp_host"));
				paramGeneral.put("smtp_puerto", ""+rs.getInt("smtp_puerto"));
				paramGeneral.put("smtp_ssl_tls", rs.getString("smtp_ssl_tls") == null ? "" : rs.getString("smtp_ssl_tls"));
				paramGeneral.put("ftp_host", rs.getString("ftp_host") == null ? "" : rs.getString("ftp_host"));
				paramGeneral.put("ftp_login", rs.getString("ftp_login") == null ? "" : rs.getString("ftp_login"));
				paramGeneral.put("ftp_clave", rs.getString("ftp_clave") == null ? "" : rs.getString("ftp_clave"));
				paramGeneral.put("ftp_puerto", ""+rs.getInt("ftp_puerto"));
				paramGeneral.put("usuario_autenticacion", rs.getString("usuario_autenticacion") == null ? "" : rs.getString("usuario_autenticacion"));
				paramGeneral.put("clave_autenticacion", rs.getString("clave_autenticacion") == null ? "" : rs.getString("clave_autenticacion"));
				
				// The duplicate window and the duplicate-removal flag come from the columns for
				// the agent's own kind. With any other kind neither key is set, and
				// getDiferenciaDuplicadas then falls back to 0.
				switch (tipo_agente) {
				case TIPO_GENERICO:
					paramGeneral.put("diff_duplicadas", ""+rs.getInt("diff_duplicada_generico"));
					paramGeneral.put("elimina_reg_duplicadas", ""+rs.getString("elimina_genericos_duplicadas"));
					break;
				case TIPO_ACCESOS:
					paramGeneral.put("diff_duplicadas", ""+rs.getInt("diff_duplicada_accesos"));
					paramGeneral.put("elimina_reg_duplicadas", ""+rs.getString("elimina_accesos_duplicadas"));
					break;
				case TIPO_HORARIOS:
					paramGeneral.put("diff_duplicadas", ""+rs.getInt("diff_duplicada_horarios"));
					paramGeneral.put("elimina_reg_duplicadas", ""+rs.getString("elimina_horarios_duplicadas"));
					break;
				default:
					break;
				}
				
				paramGeneral.put("digitos_tarjeta", rs.getString("digitos_tarjeta") == null ? "" : rs.getString("digitos_tarjeta"));
			}else{
				res = -1;
			}
			
			rs.close();
			p.close();
			
		} catch (Exception e) {
			Log.outlog.error("Error al obtener los datos de los parametros generales: "+e);
			res = -1;
		}
		
		// The connection is closed in its own block so that a close failure cannot change the
		// result.
		try {
			conn.close();
		} catch (Exception e) {}
		
		return res;
	}

	@Override
	public int iniciarServicio() throws RemoteException {
		String estacion = "";
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		if (conn == null){
			return -2;
		}else{
			try {
				// The station name comes from a database variable and is the key used to find the
				// agent row.
				estacion = AgenteServer.getConexionDB().getVariableDB("ESTACION");
				Log.outlog.info("ESTACION: "+estacion);
				PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_AGENTE);
				p.setString(1, estacion);
				ResultSet rs = p.executeQuery();
				if (rs != null){
					if (rs.next()){
						id_agente = rs.getLong("id_agente");
						id_empresa = rs.getLong("id_empresa");
						id_tipo_agente = rs.getInt("id_tipo_agente");
						this.estacion = rs.getString("estacion");
						rmi_ip = rs.getString("rmi_ip");
						rmi_puerto = rs.getInt("rmi_puerto");
						this.max_comandos = rs.getInt("max_comandos_reloj");
						// An empty or null directory falls back to the working directory "."; the
						// log file names below fall back to fixed defaults in the same way.
						this.log_dir = rs.getString("directorio_log") != null && !"".equals(rs.getString("directorio_log")) ? rs.getString("directorio_log") : ".";
						// Yes/no columns are true only for exactly "S"; null or any other text
						// counts as false.
						this.verificar_clave = "S".equals(rs.getString("verificar_clave"));
						this.consola_activa = "S".equals(rs.getString("consola_activa"));
						this.consola_filas = rs.getInt("consola_filas");
						this.tipo_ejecucion = rs.getInt("id_tipo_ejecucion_agente");
						this.tipo_agente = rs.getInt("id_tipo_agente");
						this.dias_ejecucion = rs.getString("dias_ejecucion");
						this.hora_inicio = rs.getTime("hora_inicio");
						this.hora_fin = rs.getTime("hora_fin");
						this.tipo_frecuencia_prog = rs.getString("tipo_frecuencia_prog") == null ? "" : rs.getString("tipo_frecuencia_prog");
						this.frecuencia_prog = rs.getInt("frecuencia_prog");
						this.guardar_log = "S".equals(rs.getString("guardar_log"));
						this.reg_error_log = rs.getString("reg_error_log") != null && !"".equals(rs.getString("reg_error_log")) ? rs.getString("reg_error_log") : "reg_error.txt";
						this.tareas_log = rs.getString("tareas_log") != null && !"".equals(rs.getString("tareas_log")) ? rs.getString("tareas_log") : "tareas_log.txt";
						this.comunicacion_log = Log.nombreArchivoComunicacionLog;
						this.envia_reg_mail = "S".equals(rs.getString("envia_reg_mail"));
						this.envia_reg_ftp = "S".equals(rs.getString("envia_reg_ftp"));
						this.envia_alertas_mail = "S".equals(rs.getString("envia_alertas_mail"));
						this.mail_destino_tareas = rs.getString("mail_destino_tareas");
						this.mail_remitente = rs.getString("mail_remitente");
						this.depurarLogRegErroneas = "S".equals(rs.getString("DEPURAR_LOG_REG_ERRONEAS")); 
						this.depurarLogTareas = "S".equals(rs.getString("DEPURAR_LOG_TAREAS")); 
						this.depurarLogRegistrador = "S".equals(rs.getString("DEPURAR_LOG_REGISTRADOR"));
						this.depurarLogGeneral = "S".equals(rs.getString("DEPURAR_LOG_GENERAL"));
						this.cantidadDiasDepuracion = rs.getInt("CANTIDAD_DIAS_DEPURACION");
						this.horaDepuracion = rs.getString("HORA_DEPURACION");
						this.depurar = "S".equals(rs.getString("DEPURAR"));
						this.fechaUltimaDepuracion = rs.getDate("FECHA_ULTIMA_DEPURACION");
						this.no_insertadas_log = rs.getString("no_insertadas_log") != null && !"".equals(rs.getString("no_insertadas_log")) ? rs.getString("no_insertadas_log") : Log.nombreArchivoFichadasNoInsertadasLog;
						this.depurarLogNoInsertadas = "S".equals(rs.getString("DEPURAR_LOG_NO_INSERTADAS")); 
						this.depurarLogComunicacion = "S".equals(rs.getString("DEPURAR_LOG_COMUNICACION")); 
					}else{
						// With no agent row, the connection is closed here before returning -7,
						// because the shared close below is skipped.
						try {
							conn.close();
						} catch (Exception e) {}
						return -7;
					}
				}
				
				rs.close();
				p.close();
			} catch (Exception e) {
				Log.outlog.error("Error al obtener los datos del agente. "+e);
				
				try {
					conn.close();
				} catch (Exception e1) {}
				
				return -3;
			}
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		try{                    
			// A new registry is created in this JVM on the configured port and this object is
			// bound as AgenteService. Creating it again while the registry still exists fails and
			// is reported as -4.
			registry = LocateRegistry.createRegistry(rmi_puerto);
			
            Naming.rebind("rmi://" + rmi_ip+":"+rmi_puerto + "/" + "AgenteService", this);
        }catch(Exception e){
			Log.outlog.error("RMI Error: "+e);
			return -4;
        }
		Log.outlog.info("RMI INICIADO: "+rmi_ip+":"+rmi_puerto);

		// Parameters are loaded only after RMI is bound, so a bad parameter row still leaves the
		// service reachable and is reported as -5.
		int res = cargarParamGeneral();
		if(res != 0){
			res = -5;
		} 
		// res: Error de mal configuracion de parametros generales.
		
		int respLog=Log.initFichadasNoInsertadas(this.log_dir, this.no_insertadas_log);
		
		// Log init calls return 1 on success. A later failure replaces res only if nothing failed
		// before, so the first error is the one reported; for example, -5 from the parameters
		// hides any log error.
		if (res ==0 && respLog!=1)
			res=respLog;
		
        respLog = Log.initTareas(this.log_dir,this.tareas_log);
        
        if (res == 0 && respLog != 1){
        	res = respLog;
        }
        
        respLog=Log.initRegistracionesErroneas(this.log_dir, reg_error_log);
        
        if (res ==0 && respLog!=1)
        	res=respLog;
        
	respLog=Log.initComunicacion(this.log_dir,this.comunicacion_log);
        
        if (res ==0 && respLog!=1)
        	res=respLog;
        
        return res;
	}

	/**
	 * Loads every clock assigned to the agent into relojes. A clock whose cargar fails is logged
	 * and left out, but the method still returns 0 as long as at least one row existed. -1 means
	 * no connection, -2 a query error and -3 no clock rows at all.
	 */
	public int cargarRelojes() throws RemoteException{
	    boolean hayrelojes = false;
		int res = 0;
		long id_reloj = -1;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		if (conn == null){
			return -1;
		}else{
			boolean errorTry = false;
			
			try {
				PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_ID_RELOJES);
				
				p.setLong(1, this.id_agente);
				
				ResultSet rs = p.executeQuery();
				
				if (rs != null){
					while(rs.next()){
						hayrelojes = true;
						
						RelojManager r = new RelojManager();
						
						id_reloj = rs.getLong("id_reloj");

						Log.outlog.info("Cargando Reloj "+id_reloj+"...");
						
						// Loading needs max_comandos, paramGeneral and log_dir, so iniciarServicio
						// must have run before this.
						res = r.cargar(id_reloj,this.max_comandos,this.paramGeneral,log_dir);
						Log.outlog.debug("cargar="+res);
						
						if (res == 0){
							// Stored under the id the RelojManager holds after loading, which
							// replaces any entry with the same id.
							relojes.put(""+r.id_reloj, r);
						}else{
							Log.outlog.error("Error cargando el Reloj "+r.id_reloj+" : "+res);
						}
					}
				}
				
				rs.close();
				p.close();
			} catch (Exception e) {
				Log.outlog.error("Error al obtener los datos de los Relojes: "+e);
				errorTry = true;
			}
			
			try {
				conn.close();
			} catch (Exception e) {}
			
			// Closing happens before errorTry is checked, so both outcomes release the connection.
			if (errorTry){
				return -2;
			}
		}
		
		// iniciarAuto treats this -3 specially when file-based readings are available.
		if (!hayrelojes){
		   return -3;
		}
		
		return 0;
	}

	/**
	 * Empties relojes and returns 0. Clocks are not disconnected here.
	 */
	public int descargarRelojes() throws RemoteException{
		int res = 0;
		
		// Hashtable's key Enumeration is not fail-fast, so removing entries while walking it does
		// not throw.
		for(Enumeration<String> e = relojes.keys(); e.hasMoreElements();){
			String k = e.nextElement();
			relojes.remove(k);
		}
		
		return res;
	}

	/**
	 * Queues a command on a loaded clock's in-memory batch. It returns
	 * RELOJ_SIN_CARGAR_AGENTE_NO_INICIADO when the id is not in relojes, for example before
	 * iniciarAuto or after detenerAuto.
	 */
	public int agregarComandoAlLote(long id_rj, String cmd, String params) throws RemoteException {
		try {
			RelojManager r = relojes.get(""+id_rj);
			if (r == null){
				Log.outlog.error("No está cargado el Reloj en el Agente, o el Agente no está iniciado.");
				return Mensajes.RELOJ_SIN_CARGAR_AGENTE_NO_INICIADO;
			}
			r.agregarComando(cmd, params);
		} catch (Exception e) {
			Log.outlog.error("Error agregando el comando: "+e);
			return Mensajes.ERROR_AGREGANDO_COMANDO_AL_RELOJ;
		}
		return 0;
	}

	/**
	 * Prepares a fresh RelojManager for a one-shot remote operation. It checks that a database
	 * connection opens, refuses while the loop is started, loads the clock's configuration and
	 * connects to it. It returns 0 with r connected, or the code of the first step that fails.
	 */
	private int obtenerReloj(long id_rj, RelojManager r){
		int res = -1;
		
		try {
			// The connection is opened and closed at once, only as a database reachability check
			// before touching the device.
			Connection conn = AgenteServer.getConexionDB().getConexion();
			if (conn == null){
				Log.outlog.error("Error abriendo la conexion...");
				return Mensajes.ERROR_ABRIENDO_CONN_DB;
			}
			
			try {
				conn.close();
			} catch (Exception e) {}
			
			// The loop may be talking to the same clock, so direct operations are rejected until
			// it is stopped.
			if (iniciado){
				Log.outlog.error("El Proceso Automatico está ejecutandose, debe detenerlo para poder enviar un comando a un Reloj.");
				return Mensajes.AGENTE_AUTOMATICO_EJECUTANDOSE;
			}
			
			res = r.cargar(id_rj,this.max_comandos,this.paramGeneral,log_dir);
			
			if (res != 0){
				Log.outlog.error("Error cargando reloj: "+res);
				return res;
			}
			
			res = r.conectar();
			if(res != 0){
				Log.outlog.error("Error conectando reloj: "+res);
				return res;
			}
		} catch (Exception e) {
			// An unexpected exception after a possible connect releases the device before
			// returning.
			r.desconectar();
			Log.outlog.error("Error enviando el comando(1): "+e);
			return Mensajes.COMANDO_ERROR_EJECUCION;
		}
		
		return res;
	}

	@Override
	public int enviarComando(long id_rj, String cmd, String params) throws RemoteException{
		RelojManager r = null;
		int res = 0;
		int res_cmd = 0;
		
		try {
			r = new RelojManager();
			
			res = obtenerReloj(id_rj, r);
			
			if (res != 0){
				return res;
			}
			
			// writeLog false keeps most commands from writing task lines; the reset command still
			// logs its start line.
			res_cmd = ejecutarComando(r, cmd, params,false);
			if(res_cmd != 0){
				Log.outlog.error("Error ejecutando comando: "+res_cmd);
			}
			
			res = r.desconectar();
			if(res != 0){
				Log.outlog.error("Error desconectando reloj: "+res);
			}			

			Log.outlog.debug("Enviar Comando: "+res);
		} catch (Exception e) {
			Log.outlog.error("Error enviando el comando(2): "+e);
			return Mensajes.COMANDO_ERROR_EJECUCION;
		}
		
		return res_cmd;
	}

	@Override
	public int testearPuerto(String port, int velocidad, String tieneConector) throws RemoteException{
		int res = -1;
		String mensaje = "ABCDEFGHIJKLMNOPQR";
		boolean recibio = true;
		
		if (iniciado){
			Log.outlog.error("El Proceso Automatico está ejecutandose, debe detenerlo para poder enviar un comando al puerto");
			return Mensajes.AGENTE_AUTOMATICO_EJECUTANDOSE;
		}
		
		Comunicacion c;
		c = new ComunicacionSerial(port,velocidad,1000,1000,2);
		
		res = c.abrir();
		if(res != 0){
			return res;
		}
		// Each character is narrowed to one byte, which is exact for this ASCII text.
		char[] buf = new char[mensaje.length()];
		mensaje.getChars(0, mensaje.length(), buf, 0);
		
		byte[] arr = new byte[buf.length];
		for(int j=0;j<buf.length;j++){
			arr[j] = (byte)buf[j];
		}
		
		try {
			c.outputStream.write(arr);
		} catch (IOException e) {
			Log.outlog.error("Error escribiendo al puerto: "+e);
			c.cerrar();
			return Mensajes.ERROR_ESCRIBIENDO_AL_PUERTO;
		}
		
		byte data[]    = new byte[mensaje.length()];
		
		data = c.leerRespuesta(mensaje.length());
		// A first byte of -1 marks that nothing was read within the timeout.
		if (data[0] == -1){
			Log.outlog.debug("No recibio respuesta desde el puerto");
			recibio = false;
		}
		
		res = c.cerrar();
		
		if(res != 0){
			return res;
		}
		
		// The bytes are converted with the platform charset for a byte-for-byte comparison with
		// the sent text.
		String sdata = new String(data);
		if ("S".equals(tieneConector) && !recibio){
			res = Mensajes.CON_CONECTOR_SIN_RESPUESTA;
		}else if ("S".equals(tieneConector) && recibio){
			if (mensaje.equals(sdata)){
				res = Mensajes.CON_CONECTOR_RESPUESTA_OK;
			}else{
				res = Mensajes.CON_CONECTOR_RESPUESTA_ERROR;
			}
		}else if ("N".equals(tieneConector) && !recibio){
			res = Mensajes.SIN_CONECTOR_SIN_RESPUESTA;
		}else if ("N".equals(tieneConector) && recibio){
			res = Mensajes.SIN_CONECTOR_CON_RESPUESTA;
		}
		
		return res;
	}

	@Override
	public Vector<String> detectarReloj(String idFabrica, String SO, String port, String velocidad, String tipoReloj, String cantBuscar) throws RemoteException{
		Vector<String> respuesta = new Vector<String>();
		
		Vector<Integer> velocidades = new Vector<Integer>();
		Vector<String> puertos = new Vector<String>();
		Vector<String> tiposReloj = new Vector<String>();
		Vector<String> idsFabrica = new Vector<String>();
		int cantidad = 1;
		
		if (iniciado){
			Log.outlog.error("El Proceso Automatico está ejecutandose, debe detenerlo para poder enviar un comando al puerto");
			respuesta.add(""+Mensajes.AGENTE_AUTOMATICO_EJECUTANDOSE);
			
			return respuesta;
		}
		
		try {
			// Defaults to 1 when cantBuscar is not a number, so the scan stops at the first match.
			// A count of 0 or less never equals the number found, so every combination is tried.
			cantidad = Integer.parseInt(cantBuscar);
		} catch (Exception e) {}
		
		try {
			// A non-numeric speed selects the full list, starting with 9600.
			velocidades.add(Integer.valueOf(velocidad).intValue());
		} catch (Exception e) {
			velocidades.add(9600);
			velocidades.add(110);
			velocidades.add(300);
			velocidades.add(1200);
			velocidades.add(2400);
			velocidades.add(4800);
			velocidades.add(19200);
			velocidades.add(38400);
			velocidades.add(57600);
			velocidades.add(115200);
		}
		
		if (!"".equals(port)){
			puertos.add(port);
		}else{
			// Only the exact string "Linux" selects the /dev/ttyS names; any other OS value gets
			// COM1-COM5.
			if ("Linux".equals(SO)){
				puertos.add("/dev/ttyS0");
				puertos.add("/dev/ttyS1");
				puertos.add("/dev/ttyS2");
				puertos.add("/dev/ttyS3");
				puertos.add("/dev/ttyS4");
			}else{
				puertos.add("COM1");
				puertos.add("COM2");
				puertos.add("COM3");
				puertos.add("COM4");
				puertos.add("COM5");
			}
		}

                if (!("".equals(tipoReloj))){
			// Type "4" is probed as type "1".
			if(tipoReloj.equals("4")){
				tiposReloj.add("1");
			}else{
				tiposReloj.add(tipoReloj);
			}
		}else{
			tiposReloj.add("1");
			tiposReloj.add("2");
			tiposReloj.add("3");
			tiposReloj.add("9");
			tiposReloj.add("10");
		}
		
		if ("".equals(idFabrica)){
			for(int i=0;i<9;i++){
				idsFabrica.add(""+(i+1));
			}
			
			for(char c='A';c<='Z';c++){
				idsFabrica.add(""+c);
			}
		}else{
			idsFabrica.add(idFabrica);
		}
		
		// The status slot comes first so that callers read the result the same way as the other
		// vector-returning calls.
		respuesta.add("0");
		
		int encontrados = 0;
		int det = -1;
		// Nesting order is speed, then id, then port, then type, so matches come out grouped by
		// speed.
		for(int v=0;v<velocidades.size();v++){
			for(int idf=0;idf<idsFabrica.size();idf++){
				for(int p=0;p<puertos.size();p++){
					for(int tr=0;tr<tiposReloj.size();tr++){
					    Log.outlog.debug("INICIO: "+velocidades.get(v)+";"+idsFabrica.get(idf)+";"+puertos.get(p)+";"+tiposReloj.get(tr));
					
						det = procesarDeteccion(velocidades.get(v), idsFabrica.get(idf), puertos.get(p), tiposReloj.get(tr));
						
						Log.outlog.debug("FIN: "+velocidades.get(v)+";"+idsFabrica.get(idf)+";"+puertos.get(p)+";"+tiposReloj.get(tr)+": "+det);
						
						if (det == 0){
							respuesta.add((velocidades.get(v))+";"+idsFabrica.get(idf)+";"+puertos.get(p)+";"+tiposReloj.get(tr));
							encontrados++;
							
							if (cantidad == encontrados){
								return respuesta;
							}
						}
					}
				}
			}
		}
		
		return respuesta;
	}

	/**
	 * Probes one combination. It returns 0 when a clock with the given id answers in the way
	 * accepted for its type, -1 when it does not, or the port-open error. The exchange sends the
	 * first message, waits for an ACK, reads the initialization response and ACKs it, compares the
	 * id in the response, and then sends a type-specific second message.
	 */
	public int procesarDeteccion(Integer velocidad, String idFabrica, String puerto, String tipoReloj){
		int res = -1;
		String mensaje_1r = "RNA";
		String mensaje_1e = "ENA";
		String mensaje_2r = "RN89";
		String mensaje_2e = "ENRJ";
		String msg = "";
		int vel = 0;
		int tipoR = 0;
		
		// recibimos velocidad
		try {
			vel = velocidad.intValue();
		} catch (Exception e) {}
		
		// recibimos tipo de reloj
		try {
			// A non-numeric type ends the probe before the port is opened.
			tipoR = Integer.parseInt(tipoReloj);
		} catch (Exception e) {
			return -1;
		}
		
		// abrimos el puerto con la configuracion seteada
		Comunicacion c;
		c = new ComunicacionSerial(puerto,vel,1000,1000,2);
		res = c.abrir();
		Log.outlog.debug("ABRIR: "+res);
		
		if(res != 0){
			return res;
		}
		
		// armamos el mensaje de inicializacion
		if (tipoR == RelojManager.TIPO_RUGBY){
			msg = RelojManager.reemplazar_str(mensaje_1e, "N",idFabrica);
		}else{
			msg = RelojManager.reemplazar_str(mensaje_1r, "N",idFabrica);
		}
		
		// enviamos el comando
		byte data[] = new byte[Comunicacion.BYTES_RES];
		String sdata = "";
		
		c.enviarMensaje(msg, tipoR);
		
		res = c.leerACK(msg, tipoR);
		Log.outlog.debug("RESP INIC: "+res);
		
		if(res == Comunicacion.ACK){
			// leemos la respuesta de inicializacion
			data = c.leerRespuesta();
			
			// A first byte of -1 means no response arrived before the timeout.
			if (data[0] == -1){
				Log.outlog.debug("NO leyo respuesta de inicializacion");
				c.cerrar();
				return Mensajes.ERROR_LEYENDO_RESP_A_TIMEOUT;
			}
			sdata = new String(data);
			Log.outlog.debug("Respuesta Inicializacion: "+sdata);
			
			c.enviarACK();
			
			String nro_reloj = "";
			
			try {
				// The responding clock's id is the single character at offset 15 of the response.
				// A shorter response throws and counts as no match, as does a different id, for
				// example probing "3" when the clock reports "7".
				nro_reloj = sdata.substring(15, 16);
				Log.outlog.debug("NumeroReloj: "+nro_reloj+" / "+idFabrica);
				if (!idFabrica.equals(nro_reloj)){
					c.cerrar();
					return -1;
				}
			} catch (Exception e) {
				c.cerrar();
				return -1;
			}
			
			Log.outlog.debug("VERIFICA RELOJ...");
			
			// For TIPO_RUGBY, the second message passes through reemplazar_str for both "N" and
			// "J", and an ACK to it confirms the match.
			if (tipoR == RelojManager.TIPO_RUGBY){
				msg = RelojManager.reemplazar_str(mensaje_2e, "N",idFabrica);
				msg = RelojManager.reemplazar_str(msg, "J",idFabrica);
			
				c.enviarMensaje(msg,tipoR);
				
				res = c.leerACK(msg,tipoR);
				if (res != Comunicacion.ACK){
					c.cerrar();
					return -1;
				}else{
					c.cerrar();
					return 0;
				}
			}else if (tipoR == RelojManager.TIPO_OPTUM){
				msg = RelojManager.reemplazar_str(mensaje_2r, "N",idFabrica);
				Log.outlog.debug("MSG: "+msg);
				
				c.enviarMensaje(msg,tipoR);
				
				res = c.leerACK(msg,tipoR);
				Log.outlog.debug("RES: "+res);
				
				if (res == Comunicacion.ACK){
					for(int i=0;i<RelojManager.MAX_SIRENAS;i++){
						c.leerRespuesta();
						
						if (data[0] == -1){
							Log.outlog.error("Error leyendo sirena ("+i+"). Se suspende la lectura.");
							return 0;
						}
						
						c.enviarACK();
					}
					
					c.cerrar();
					return 0;
				} else {
					c.cerrar();
					return -1;
				}
			}else if (tipoR == RelojManager.TIPO_CHEKIN || tipoR == RelojManager.TIPO_CHEKINXXI || tipoR == RelojManager.TIPO_CHEKINW34){
				msg = RelojManager.reemplazar_str(mensaje_2r, "N",idFabrica);
				
				c.enviarMensaje(msg,tipoR);
				
				res = c.leerACK(msg,tipoR);
				
				if (res != Comunicacion.ACK){
					msg = RelojManager.reemplazar_str(mensaje_2e, "N",idFabrica);
					
					c.enviarMensaje(msg,tipoR);
					
					res = c.leerACK(msg,tipoR);
					if (res != Comunicacion.ACK){
						c.cerrar();
						return 0;
					}else{
						c.cerrar();
						return -1;
					}
				}else{
					for(int i=0;i<RelojManager.MAX_SIRENAS;i++){
						c.leerRespuesta();
						
						if (data[0] == -1){
							Log.outlog.error("Error leyendo sirena ("+i+"). Se suspende la lectura.");
							return 0;
						}
						
						c.enviarACK();
					}
					
					c.cerrar();
					return -1;
				}
			}
		}else{
			c.cerrar();
			return -1;
		}
		
		return -1;
	}

	@Override
	public Vector<String> enviarInicializacion(long id_rj) throws RemoteException{
		Vector<String> resp = new Vector<String>();
		String[] init = new String[3];
		
		RelojManager r = null;
		int res = 0;
		int res_cmd = 0;
		
		try {
			r = new RelojManager();
			
			res = obtenerReloj(id_rj, r);
			if (res != 0){
				resp.add(""+res);
				
				return resp;
			}
			
			Log.outlog.error("VECTOR: "+resp);
			
			res_cmd = r.inicializarRegistrador(init);
			if(res_cmd != 0){
				Log.outlog.error("Error ejecutando comando: "+res_cmd);
			}
			
			res = r.desconectar();
			if(res != 0){
				Log.outlog.error("Error desconectando reloj: "+res);
			}			

			Log.outlog.debug("Enviar Comando: "+res);
			
			resp.add(""+res_cmd);
			
			// Null slots are skipped, so the vector has between one and four elements.
			for(int i=0;i<init.length;i++){
				if (init[i] != null){
					resp.add(init[i]);
				}
			}
			
		} catch (Exception e) {
			Log.outlog.error("Error enviando el comando(2): "+e);
			
			resp.add(""+Mensajes.COMANDO_ERROR_EJECUCION);
			
			return resp;
		}
		
		return resp;
	}

	@Override
	public Vector<String> enviarSirenas(long id_rj) throws RemoteException{
		Vector<String> resp = new Vector<String>();
		Vector<String> sire = new Vector<String>();

		RelojManager r = null;
		int res = 0;
		int res_cmd = 0;
		
		try {
			r = new RelojManager();
			
			res = obtenerReloj(id_rj, r);
			if (res != 0){
				resp.add(""+res);
				
				return resp;
			}
			
			Log.outlog.error("VECTOR: "+resp);
			
			res_cmd = r.leerSirenas(sire);
			if(res_cmd != 0){
				Log.outlog.error("Error ejecutando comando: "+res_cmd);
			}
			
			res = r.desconectar();
			if(res != 0){
				Log.outlog.error("Error desconectando reloj: "+res);
			}			

			Log.outlog.debug("Enviar Comando: "+res);
			
			resp.add(""+res_cmd);

			if (sire != null && sire.size()==RelojManager.MAX_SIRENAS){
				for(int h=0;h<sire.size();h++){
					resp.add(sire.get(h));
				}
			}else{
				return resp;
			}
		} catch (Exception e) {
			Log.outlog.error("Error enviando el comando(2): "+e);
			
			resp.add(""+Mensajes.COMANDO_ERROR_EJECUCION);
			
			return resp;
		}
		
		return resp;
	}

	@Override
	public Vector<String> procesarRegistracionRemoto(long id_rj,int cantidadRegistraciones, boolean rmi_enviarMail, boolean rmi_enviarFtp, String rmi_mailDestino, String rmi_ftpLogin, String rmi_ftpClave,String rmi_eliminarDup, String rmi_ftpHost, String rmi_ftpPuerto, String rmi_smtpHost, String rmi_smtpPuerto, String rmi_archLog, String rmi_usuarioAutenticacion, String rmi_claveAutenticacion, String rmi_smtpSslTls) throws RemoteException{
		Vector<String> ret = new Vector<String>();
		RelojManager r = null;
		int res = 0;
		int res_cmd = 0;
		
		try {
			r = new RelojManager();
			
			res = obtenerReloj(id_rj, r);
			if (res != 0){
				ret.add(""+res);
				
				return ret;
			}
			
			Log.outlog.debug("CANT.REGIST = "+cantidadRegistraciones);
			
			Vector<String> registraciones = new Vector<String>();
			// The requested count is stored on the clock before reading; the same count is passed
			// below as the original count shown in the totals.
			r.cantRegistraciones = cantidadRegistraciones;
			res_cmd = r.leerRegistraciones(registraciones);

			// The clock is disconnected before processing, so database work, mail and FTP do not
			// hold the device.
			res = r.desconectar();
			if(res != 0){
				Log.outlog.error("Error desconectando reloj: "+res);
			}			
			
			// A read failure returns the read code alone, and nothing is written.
			if (res_cmd != 0){
				Log.outlog.error("Error ejecutando comando: "+res_cmd);
				
				ret.add(""+res_cmd);
				
				return ret;
			}
			
			// These fields are overridden only on this temporary RelojManager; clocks already in
			// relojes keep their own settings.
			r.envia_reg_mail = rmi_enviarMail;
			r.envia_reg_ftp = rmi_enviarFtp;
			r.mail_destino = rmi_mailDestino;
			r.ftp_login = rmi_ftpLogin;
			r.ftp_clave = rmi_ftpClave;
			
			// The duplicate window still comes from paramGeneral. arch_log_web sends the log
			// output to a separate file inside log_dir when it differs from the clock's own log
			// file.
			Properties prm = new Properties();
			prm.setProperty("diff_duplicadas", paramGeneral.getProperty("diff_duplicadas"));
			prm.setProperty("elimina_reg_duplicadas", rmi_eliminarDup);
			prm.setProperty("ftp_host", rmi_ftpHost);
			prm.setProperty("ftp_puerto", rmi_ftpPuerto);
			prm.setProperty("smtp_host", rmi_smtpHost);
			prm.setProperty("smtp_puerto", rmi_smtpPuerto);
			prm.setProperty("smtp_ssl_tls", rmi_smtpSslTls);
			prm.setProperty("arch_log_web", rmi_archLog);
			prm.setProperty("usuario_autenticacion", rmi_usuarioAutenticacion);
			prm.setProperty("clave_autenticacion", rmi_claveAutenticacion);
			
			Vector<String> resp = new Vector<String>();

			res_cmd = procesarRegistraciones(r, registraciones, resp, prm, cantidadRegistraciones);
			Log.outlog.debug("Procesar Registraciones Remoto: "+res_cmd);
			
			ret.add(""+res_cmd);
			
			// Counters are copied only when all five are present: totals, correct, erroneous,
			// written and duplicates.
			if (resp != null && resp.size()==5){
					ret.add(resp.get(0));
					ret.add(resp.get(1));
					ret.add(resp.get(2));
					ret.add(resp.get(3));
					ret.add(resp.get(4));
			}
		} catch (Exception e) {
			Log.outlog.error("Error enviando el comando(2): "+e);
			
			ret.add(""+Mensajes.COMANDO_ERROR_EJECUCION);
			
			return ret;
		}
		
		return ret;
	}

	@Override
	public int enviarPerfiles(long id_rj, Vector<String> perfiles) throws RemoteException{
		RelojManager r = null;
		int res = 0;
		int res_cmd = 0;
		
		try {
			r = new RelojManager();
			
			res = obtenerReloj(id_rj, r);
			if (res != 0){
				return res;
			}
			
			res_cmd = r.altaPerfiles(perfiles);
			if(res_cmd != 0){
				Log.outlog.error("Error ejecutando comando: "+res_cmd);
			}
			
			res = r.desconectar();
			if(res != 0){
				Log.outlog.error("Error desconectando reloj: "+res);
			}
		} catch (Exception e) {
			Log.outlog.error("Error enviando el comando(2): "+e);
			return Mensajes.COMANDO_ERROR_EJECUCION;
		}
		
		return res_cmd;
	}

	@Override
	public int iniciarAuto() throws RemoteException{
		int res = cargarRelojes();

		Log.outlog.info("cargarRelojes="+res);
		
		if (res == 0){
			iniciado = true;
			
			// If an earlier loop thread has not finished yet, thr is still set and no second
			// thread is started, though iniciado is set anyway.
			if (this.thr == null){
				this.thr = new Thread(this,"Ag"+new Date());
				
				this.thr.start();
			}
		} else if (res == (-3) && LevantarArchivoFichadas.hayDatosLecturaAutomatica(this)){
			// sin relojes, pero hay datos para lectura automatica
			iniciado=true;
			res=0;
			
			if (this.thr == null){
				this.thr = new Thread(this,"Ag"+new Date());
				
				this.thr.start();
			}
		}
		
		return res;
	}

	@Override
	public int detenerAuto() throws RemoteException {
		int res;
		
		detener = true;
		res = descargarRelojes();
		
		Log.outlog.info("descargarRelojes="+res);
		
		return res;
	}

	/**
	 * Decides whether a scheduled pass is due. The current day must be listed in dias_ejecucion,
	 * the current time of day must lie strictly between hora_inicio and hora_fin, and enough time
	 * must have passed since ultima_ejecucion. A null ultima_ejecucion, as on the first pass,
	 * satisfies the frequency part.
	 */
	public boolean verificarEjecucionProgramada(GregorianCalendar ultima_ejecucion){
		boolean ejec = false;
		int dia_actual = -1;
		GregorianCalendar fecha_1970 = new GregorianCalendar();
		GregorianCalendar fecha_actual = new GregorianCalendar();
		boolean freq = false;
		
		if (ultima_ejecucion != null){
			int unidad = 60; // minuto
			
			if (tipo_frecuencia_prog.equalsIgnoreCase(TIPO_FRECUENCIA_PROG_HORA)){
				unidad = 60*60;
			}
			if (tipo_frecuencia_prog.equalsIgnoreCase(TIPO_FRECUENCIA_PROG_SEGUNDO)){
				unidad = 1;
			}
			
			// Example: "H" with frecuencia_prog 2 gives 2×1000×3600 = 7,200,000 ms, so after a run
			// at 08:00 the next one becomes due after 10:00.
			if (fecha_actual.getTimeInMillis() > ultima_ejecucion.getTimeInMillis() + frecuencia_prog*1000*unidad){
				freq = true;
			}
		}else{
			freq = true;
		}
		
		// Calendar.DAY_OF_WEEK numbers the days from Sunday as 1 to Saturday as 7.
		dia_actual = fecha_actual.get(Calendar.DAY_OF_WEEK);
		
		// Keeps the current clock time but moves the date to 1 January 1970, the date part that
		// SQL Time values carry, so after and before compare only the time of day.
		fecha_1970.set(Calendar.YEAR, 1970);
		fecha_1970.set(Calendar.MONTH, Calendar.JANUARY);
		fecha_1970.set(Calendar.DAY_OF_MONTH, 1);		
		
		Time hora_actual = new Time(fecha_1970.getTimeInMillis());
		
		Vector<String> d = new Vector<String>();
		
		StringTokenizer st = new StringTokenizer(dias_ejecucion, ";");
		
		while(st.hasMoreTokens()){
			String tk = st.nextToken();
			d.add(tk);
		}
		
		boolean horas = false;
		
		try {
			// A null start becomes one millisecond before now, so the start bound passes. The
			// value is stored back into hora_inicio and is reused by later calls.
			if (hora_inicio == null){
				hora_inicio = new Time(fecha_1970.getTimeInMillis() - 1);
			}
			
			// Both bounds are exclusive. A null hora_fin makes before() throw, and the method then
			// returns false.
			if (hora_actual.after(hora_inicio) && hora_actual.before(hora_fin)){
				horas = true;
			}
		} catch (Exception e) {
			return false;
		}
		
		boolean dias = false;
		if (d.contains(String.valueOf(dia_actual))){
			dias = true;
		}
		
		// All three conditions must hold. For example, a listed day inside the window but too soon
		// after the last run gives false.
		if (horas && dias && freq){
			ejec = true;
		}

		return ejec;
	}

	/**
	 * Turns per-clock failure counters into technical errors. Each counter that reaches its
	 * configured maximum raises the matching error, sets the clock's remote status to 1 and
	 * restarts that counter. Otherwise the status stays at the 0 set first, which is what
	 * getHashRelojes reports.
	 */
	public void chequearErrorTecnico(RelojManager rj){
		rj.setComunicacionRemota(0);
		
		// With all counters at zero, nothing is parsed or raised.
		if (rj.reintentos_error_comunicacion==0 &&
			rj.reintentos_error_fueraHora==0 &&
			rj.reintentos_error_registros==0)
			return;
		
		int reintentos_max_comunicacion = 0;
		int reintentos_max_fueraHora = 0;
		int reintentos_max_registros = 0;

		try {
			// If any maximum is not numeric, the whole check is skipped for this call.
			reintentos_max_comunicacion = Integer.parseInt((String)paramGeneral.get("error_tecnico_comunicacion"));
			reintentos_max_fueraHora = Integer.parseInt((String)paramGeneral.get("error_fuera_hora"));
			reintentos_max_registros = Integer.parseInt((String)paramGeneral.get("error_tecnico_registros"));
		} catch (Exception e) {
			Log.outlog.info("Error parseando reintentos_error_tecnico: "+e);
			return;
		}
		
		// Example: with error_tecnico_comunicacion "3", the third increment of
		// reintentos_error_comunicacion raises a timeout error and the count goes back to 0.
		if (rj.reintentos_error_comunicacion >= reintentos_max_comunicacion){
			procesarErrorTecnico(rj, ERROR_TECNICO_TIMEOUT);
			rj.setComunicacionRemota(1);
			rj.reintentos_error_comunicacion = 0;
		}
		
		if (rj.reintentos_error_fueraHora >= reintentos_max_fueraHora){
			procesarErrorTecnico(rj, ERROR_TECNICO_HORA);
			rj.setComunicacionRemota(1);
			rj.reintentos_error_fueraHora = 0;
		}
		
		if (rj.reintentos_error_registros >= reintentos_max_registros){
			procesarErrorTecnico(rj, ERROR_TECNICO_REGISTRACION);
			rj.setComunicacionRemota(1);
			rj.reintentos_error_registros = 0;
		}
	}
	
	/**
	 * Looks up the message for the error kind, mails it to mail_destino_tareas when alerts are
	 * enabled, and records it. An unknown kind yields an empty message.
	 */
	public void procesarErrorTecnico(RelojManager rj, int tipo_error_tecnico){
		String msgError = "";
		
		if (tipo_error_tecnico == ERROR_TECNICO_HORA){
			msgError = diccio.getProperty("AGENTE.ERROR_TECNICO_HORA", "");
		}else if (tipo_error_tecnico == ERROR_TECNICO_REGISTRACION){
			msgError = diccio.getProperty("AGENTE.ERROR_TECNICO_REGISTRACION", "");
		}else if (tipo_error_tecnico == ERROR_TECNICO_TIMEOUT){
			msgError = diccio.getProperty("AGENTE.ERROR_TECNICO_TIMEOUT", "");
		}
		
		if (envia_alertas_mail){
			String smtp_host = (String)paramGeneral.get("smtp_host");
			int     smtp_puerto = Integer.parseInt((String)paramGeneral.get("smtp_puerto"));
			String smtp_ssl_tls = (String)paramGeneral.get("smtp_ssl_tls");
			String usuario_autenticacion = (String)paramGeneral.get("usuario_autenticacion");
			String clave_autenticacion = (String)paramGeneral.get("clave_autenticacion");

			// Option 3 sends the alert body, filled with the error text and the clock description,
			// without an attachment.
			boolean em = enviarPorMail(3, smtp_host, smtp_puerto, mail_remitente, mail_destino_tareas,null,null,usuario_autenticacion,clave_autenticacion,smtp_ssl_tls,msgError,rj.descripcion);
			if (!em){
				Log.outlog.error("Error enviando mail alerta error tecnico: "+msgError);
			}
		}
		
		// The record is written whether or not the mail was sent.
		grabarErrorTecnico(rj, tipo_error_tecnico, msgError);
	}
	
	/**
	 * Inserts a technical-error row for the clock with the current time and a fresh console id,
	 * then writes the message to the task log. Any failure writes a generic failure message
	 * instead.
	 */
	private void grabarErrorTecnico(RelojManager rj, int tipo_error_tecnico, String msgError){
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			if (conn == null){
				logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.ERROR_GRABANDO_ERROR_TECNICO"));
				return;
			}
			
			// Each record uses up one value of the console counter (see getIdConsola).
			long idConsola = getIdConsola();
			GregorianCalendar fechaGrab = new GregorianCalendar();
			// Milliseconds are zeroed, so the stored time is truncated to the second.
			fechaGrab.set(GregorianCalendar.MILLISECOND,0);
			
			PreparedStatement p = conn.prepareStatement(DbQuerys.GRABAR_ERROR_TECNICO);
			p.setLong(1, rj.id_reloj);
			p.setInt(2, tipo_error_tecnico);
			p.setTimestamp(3, new Timestamp(fechaGrab.getTime().getTime()));
			p.setLong(4, idConsola);
			p.setLong(5, 0L);

			p.executeUpdate();
			
			logtarea(rj.id_fabrica+"-"+rj.descripcion, msgError);
		} catch (Exception e) {
			Log.outlog.error("Error grabando 'error tecnico': "+e);
			logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.ERROR_GRABANDO_ERROR_TECNICO"));
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
	}

	/**
	 * Loop body for the thread started by iniciarAuto; it runs until detener is set. Each pass
	 * decides whether the clocks are due and retries pending inserts. When due, it polls every
	 * active clock and then picks up reading files. It then purges old logs and applies any remote
	 * reload requests. On exit it clears thr, iniciado and detener and hides the console's
	 * stopping alert.
	 */
	public void run() {
		GregorianCalendar ultima_ejecucion = null;
		
		while (!detener){
			boolean ejec = false;
			
			// Online agents poll on every pass, so the only pause between passes is the two 100 ms
			// sleeps.
			if (this.tipo_ejecucion == EJECUCION_ONLINE){
				ejec = true; // SIEMPRE EJECUTA LA COMUNICACION
			}else{
				ejec = verificarEjecucionProgramada(ultima_ejecucion);
			}
			
			// REVISA SI HAY REGISTRACIONES PENDIENTES DE GRABAR EN LA DB
			try{
				boolean ok = false;
				// Re-inserts readings saved earlier as not inserted. When that call succeeds, the
				// readings it groups by clock id are processed again for each loaded clock.
				ok = InsertarNoInsertadas.Insertar(id_agente, estacion);
				
				if(ok){
					for(Enumeration<String> e = relojes.keys(); e.hasMoreElements();){
						String k = e.nextElement();
						RelojManager rj = relojes.get(k);
						if (rj == null) continue;
						Long idReloj = rj.id_reloj;
						
						if (InsertarNoInsertadas.getHmRegistracion()!= null && InsertarNoInsertadas.getHmRegistracion().get(idReloj)!= null && InsertarNoInsertadas.getHmRegistracion().get(idReloj).size()>0){
							// Passing false keeps a reading that fails again from being written to
							// the not-inserted log a second time.
							procesarRegistraciones(rj, InsertarNoInsertadas.getHmRegistracion().get(idReloj), new Vector<String>(), paramGeneral, InsertarNoInsertadas.getHmRegistracion().get(idReloj).size(),false);
						}
					}
				}
				// Exceptions here, including those from re-insertion, are logged and the pass
				// continues.
				Thread.sleep(100);
			}catch(Exception e){
				Log.outlog.error("ERROR SLEEP:"+e);
			}
			
			if (ejec){
				// Each clock is connected, run through ejecutarAutomatico, checked for technical
				// errors and disconnected in turn. Clocks removed by detenerAuto or by a refresh
				// come back as null and are skipped.
				for(Enumeration<String> e = relojes.keys(); e.hasMoreElements();){
					Log.outlog.info("Memoria (1) disponible/total/max: "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory()+"/"+Runtime.getRuntime().maxMemory());
					
					String k = e.nextElement();
					RelojManager rj = relojes.get(k);
					if (rj == null) continue;
					
					Log.outlog.debug("------------  " + "id: " + rj.getId() + 
							", " + "desc: " + (rj.descripcion==null?"":rj.descripcion.trim()) + 
							", " + "ip: " + (rj.socket_host==null ? "" : rj.socket_host.trim()) + 
							", " + "tcp: " + rj.socket_port + 
							", " + "serie: " + (rj.serial_port==null ? "" : rj.serial_port.trim()) + 
							"  ------------");
					if (rj.activo){
						logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.CONECTANDO_RELOJ"));
						
						int res = rj.conectar();
						
						Log.outlog.debug("CONECTAR = "+res);

						if (res == 0){
							logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.CONECTANDO_RELOJ_OK"));
							
							ejecutarAutomatico(rj);
							chequearErrorTecnico(rj);
							
							res = rj.desconectar();
							Log.outlog.debug("DESCONEC = "+res);
						}else{
							// A connection failure counts toward the communication error threshold
							// right away.
							rj.reintentos_error_comunicacion++;
							chequearErrorTecnico(rj);
							logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.CONECTANDO_RELOJ_ERR")+": "+getError(res));
						}
					}else{
						Log.outlog.info("Reloj "+rj.id_reloj+" ("+rj.id_fabrica+") no está activo");
					}
				}

				Log.outlog.debug("Buscando archivo de registraciones.");
				logtarea("", diccio.getProperty("MSG.BUSCANDO_ARCHIVOS_REGISTRACIONES"));
				// Reading files are processed on every due pass, even when no clock is loaded.
				LevantarArchivoFichadas.procesar(this,this.diccio);
				
				// Set only after a due pass, so the scheduled frequency is measured from the last
				// completed pass.
				ultima_ejecucion = new GregorianCalendar();
			}
			
			// ELIMINA LOS LOG VIEJOS
			try {
				DepuraArchivoLog.CorrespondeDepurar(id_agente, estacion);
				Thread.sleep(100);
			} catch (Exception e) {
				Log.outlog.error("ERROR SLEEP:"+e);
				// An exception from log purging or from the sleep ends the loop as if it had been
				// stopped.
				break;
			}
			
			if (actParametrosGenerales){
				// The result is ignored; a failed reload leaves paramGeneral empty or partly
				// filled.
				cargarParamGeneral();
				
				actParametrosGenerales = false;
			}
			
			// Clocks are unloaded and reloaded from the database, so newly assigned clocks take
			// part from the next pass.
			if (refrescar){
				int rcr = -1;
				
				try {
					rcr = descargarRelojes();
					Log.outlog.info("Descarga de relojes remota: "+rcr);
					
					rcr = cargarRelojes();
					Log.outlog.info("Recarga de relojes remota: "+rcr);
				} catch (RemoteException e) {
					Log.outlog.error("Error cargando relojes: "+e);
				}
				
				refrescar = false;
			}
		}
		
		// Clearing thr lets the next iniciarAuto start a new thread.
		thr = null;
		
		iniciado = false;
		detener = false;

		if (applet != null){
			applet.setVisibleAlertaDeteniendo(false);
		}
	}

	/**
	 * Requests a reload of all clocks at the end of the loop's current pass.
	 */
	public void setRefrescar(boolean r) throws RemoteException{
		this.refrescar = r;		
	}

	/**
	 * Requests a reload of paramGeneral at the end of the loop's current pass.
	 */
	public void setActParametrosGenerales(boolean r) throws RemoteException{
		this.actParametrosGenerales = r;		
	}

	public boolean getIniciado() throws RemoteException{
		return this.iniciado;
	}
	
	/**
	 * Lets a remote caller mark the loop as started or stopped without starting or stopping the
	 * thread. The flag also gates logtarea and the direct operations.
	 */
	public void setIniciado(boolean a) throws RemoteException{
		this.iniciado = a;
	}

	@Override
	public boolean getVerificarClave() throws RemoteException {
		return this.verificar_clave;
	}

	/**
	 * One automatic cycle on a connected clock: initialize it and log its state, then validate its
	 * date and correct it if allowed. It then reads readings, erases them if configured, processes
	 * them and runs the clock's command batch. Finally it raises the failure counters that
	 * chequearErrorTecnico checks. It returns the last step's code, and an initialization failure
	 * skips every other step.
	 */
	public int ejecutarAutomatico(RelojManager rj){
		Log.outlog.info("Inicio EJEC_AUTO...");
		Log.outlog.info("Memoria disponible/total/max: "+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory()+"/"+Runtime.getRuntime().maxMemory());
		int res = 0;
		String regs[] = new String[3];
		String rA = "";
		String rB = "";
		String rD = "";
		
		boolean err_tecn_com = false;
		boolean err_tecn_reg = false;
		
		Log.outlog.info("Comienza Inicializacion...");
		logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_PRE"));

		// regs receives three records from the clock; indexes 0, 1 and 2 are treated below as
		// records A, B and D.
		res = rj.inicializarRegistrador(regs);

		Log.outlog.info("Finaliza Inicializacion...");

		if (res == 0){
			// -------------------------------------------------
			// VALIDAR FECHA DEL RELOJ
			rA = regs[0];
			rB = regs[1];
			rD = regs[2];
			
			// An empty A record skips the date validation and the state lines, but the cycle goes
			// on.
			if (rA == null || rA.length() == 0){
				Log.outlog.error("El registro A esta vacio: "+rA);
			}else{
				Log.outlog.info("1.validacionFecha...");
				
				// Record A carries MMDDhhmm at offsets 3-10. For example, "03151430" at that
				// position gives 15/03 at 14:30, with the year taken from Util.obtenerAnio.
				String fecA = rA.substring(3, 11);
				
				String mesA = fecA.substring(0, 2);
				String diaA = fecA.substring(2, 4);
				String horaA = fecA.substring(4, 6);
				String minA = fecA.substring(6, 8);
				String fechaMsgA = diaA+"/"+mesA+"/"+Util.obtenerAnio(mesA)+" "+horaA+":"+minA;
				
				// Record B has its mode digit at offset 2, DDMMhhmm at offsets 3-10 (day before
				// month, unlike A) and a five-character count at offsets 11-15.
				String modoB = rB.substring(2,3);
				String fecB = rB.substring(3, 11);
				
				String mesB = fecB.substring(2,4);
				String diaB = fecB.substring(0,2);
				String horaB = fecB.substring(4,6);
				String minB = fecB.substring(6, 8);
				
				String cantB = rB.substring(11, 16);
				String fechaMsgB = diaB+"/"+mesB+"/"+Util.obtenerAnio(mesB)+" "+horaB+":"+minB;
				
				String strModoB = modoB;
				// Mode digits 0 and 1 are shown as dictionary texts; other or non-numeric values
				// are shown as received.
				if (modoB != null){
					Integer iModoB = null;
					
					try {
						iModoB = Integer.valueOf(modoB.trim());
						
						switch (iModoB) {
						case 0:
							strModoB = diccio.getProperty("AGENTE.RJ_INIC_MODO_NORMAL");
							break;
						case 1:
							strModoB = diccio.getProperty("AGENTE.RJ_INIC_MODO_RESET");
							break;
						default:
							break;
						}
					} catch (Exception e) {}
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_OK")+" - "+diccio.getProperty("AGENTE.RJ_INIC_FEC")+" "+fechaMsgA);
				logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_OK")+" - "+diccio.getProperty("AGENTE.RJ_INIC_ULT")+" "+fechaMsgB+" - "+diccio.getProperty("AGENTE.RJ_INIC_MODO")+" "+strModoB+" - "+diccio.getProperty("AGENTE.RJ_INIC_CANT")+" "+cantB);
				
				// Record D is optional. Its state digit at offset 2 and its card-mode digit at
				// offset 3 are translated in the same way.
				if (rD != null && !rD.trim().equals("")){
					String estadoD = rD.substring(2, 3);
					String modoD = rD.substring(3, 4);
					
					String strEstadoD = estadoD;
					if (estadoD != null){
						Integer iEstadoD = null;
						
						try {
							iEstadoD = Integer.valueOf(estadoD.trim());
							
							switch (iEstadoD) {
							case 0:
								strEstadoD = diccio.getProperty("AGENTE.RJ_INIC_ESTADO_HABILITADO");
								break;
							case 1:
								strEstadoD = diccio.getProperty("AGENTE.RJ_INIC_ESTADO_DESHABILITADO");
								break;
							case 2:
								strEstadoD = diccio.getProperty("AGENTE.RJ_INIC_ESTADO_PERFIL_ACCESO");
								break;
							default:
								break;
							}
						} catch (Exception e) {}
					}
					
					String strModoD = modoD;
					if (modoD != null){
						Integer iModoD = null;
						
						try {
							iModoD = Integer.valueOf(modoD.trim());
							
							switch (iModoD) {
							case 0:
								strModoD = diccio.getProperty("AGENTE.RJ_INIC_MODO_CHEKIN_34_10_DIGITOS");
								break;
							case 1:
								strModoD = diccio.getProperty("AGENTE.RJ_INIC_MODO_COMPATIBILIDAD_5_DIGITOS");
								break;
							default:
								break;
							}
						} catch (Exception e) {}
					}
					
					logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_OK")+" - "+diccio.getProperty("AGENTE.RJ_INIC_ESTADO")+" "+strEstadoD+" - "+diccio.getProperty("AGENTE.RJ_INIC_MODO")+" "+strModoD);
				}
				
				// Que la fecha sea valida 
				int valfec = Util.validarFechaReloj(diaA, mesA, horaA, minA);
				// An invalid clock date is logged, and it also leads to the correction step below.
				if (valfec != 0){
					Log.outlog.error("Fecha Invalida ("+fecA+"): "+valfec);
					logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_FECHA_INVALIDA"));
				}
				
				// que la diferencia entre la fecha del reloj y la PC sea aceptable
				int comfec = Util.compararConFechaPC(rj.diferencia_hora_pc, diaA, mesA, horaA, minA);
				// The clock is corrected or reported when its date is invalid or when
				// Util.compararConFechaPC rejects it against rj.diferencia_hora_pc.
				if (comfec != 0 || valfec != 0){
					Date d = new Date();
					
					// The PC time is sent as yyMMdd, hour, minute and the day of week from
					// Util.obtenerDiaSemana.
					String fec_pc = Util.getFechaFormateada("yyMMdd", d);
					String hora_pc = Util.getFechaFormateada("HH", d);
					String min_pc = Util.getFechaFormateada("mm", d);
					String dsem_pc = Util.obtenerDiaSemana(d);
					
					// Clocks allowed to be corrected get the PC time after the configured delay;
					// all others raise a time technical error instead.
					if (rj.actualizar_hora){
						esperar(rj.delay_ejec_auto);

						res = rj.modificarFechaHora(fec_pc, dsem_pc, hora_pc, min_pc);
						// Both 0 and ACK_OK count as success for device commands, here and further
						// down.
						if(res != 0 && res != Mensajes.ACK_OK){
							Log.outlog.error("Error actualizando la hora del reloj:"+res);
							logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(res));
						}else{
							Log.outlog.info("La hora del reloj se actualizo exitosamente");
							logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_INIC_ACT_HORA_OK"));
						}
					}else{
						procesarErrorTecnico(rj, ERROR_TECNICO_HORA);
					}
				}
			}
			// -------------------------------------------------

			esperar(rj.delay_ejec_auto);

			Vector<String> registraciones = new Vector<String>();
			
			// Saved before reading and used for the totals and task lines.
			int cantidadOriginal = rj.cantRegistraciones;
			
			if (cantidadOriginal > 0){
				logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_LEER_1")+cantidadOriginal+" "+diccio.getProperty("AGENTE.RJ_REGS_2"));
			}
			
			res = rj.leerRegistraciones(registraciones);

			if (res == 0){
				Vector<String> respuestas = new Vector<String>();
				
				// Readings are erased on the device only when the clock is set up for it;
				// otherwise this step is treated as successful.
				if (rj.borrar_al_descargar){
					res = rj.borrarRegistraciones();
				}else{
					res = Mensajes.ACK_OK; // OK
				}
				
				// If erasing fails, the readings just read are not processed, so nothing from this
				// cycle reaches the database.
				boolean borradoRegistraciones = true;
				if (res == Mensajes.ACK_OK){
					if (rj.borrar_al_descargar){
						logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.REG_BORRADAS_OK"));
					}else{
						logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.NO_SE_BORRAN_AL_DESCARGAR"));
					}
				}else{
					logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.REG_BORRADAS_ERR")+getError(res));
					borradoRegistraciones = false;
				}
                                  
				if (borradoRegistraciones){
					if (cantidadOriginal > 0){
						logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.RJ_PROC_1")+cantidadOriginal+" "+diccio.getProperty("AGENTE.RJ_REGS_2"));
					}

					res = procesarRegistraciones(rj, registraciones, respuestas, paramGeneral, cantidadOriginal);
					if (res != 0){
						logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(res));
					}
					
					// Totals are logged only when processing produced all five counters.
					if (respuestas.size() == 5){
						String rtask = diccio.getProperty("AGENTE.REG_TOTALES")+respuestas.get(0);
						
						rtask += " - "+diccio.getProperty("AGENTE.REG_CORRECTAS")+respuestas.get(1);
						rtask += " - "+diccio.getProperty("AGENTE.REG_ERRONEAS")+respuestas.get(2);
						rtask += " - "+diccio.getProperty("AGENTE.REG_GRABADAS")+respuestas.get(3);
						rtask += " - "+diccio.getProperty("AGENTE.REG_DUPLICADAS")+respuestas.get(4);
						
						logtarea(rj.id_fabrica+"-"+rj.descripcion, rtask);
					}
				}
				
				esperar(rj.delay_ejec_auto);
				
			}else{
				logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(res));

				// Read failures feed the counters below: a failed reading counts as a registration
				// error, and a missing ACK before reading counts as a communication error.
				switch (res) {
				case Mensajes.ERROR_LEYENDO_REGISTRACION: // ERROR LEYENDO REGISTRACION
					err_tecn_reg = true;
					
					break;
				case Mensajes.NO_RECIBIO_ACK_PARA_LEER: // NO RECIBIO ACK PARA LEER DESDE EL RELOJ
					err_tecn_com = true;
					
					break;
				default:
					break;
				}
			}
	
			// The batch commands run even when reading failed. The returned flags add
			// communication, out-of-time and registration failures to the counters.
			boolean et[] = ejecutarComandos(rj);
	
			esperar(rj.delay_ejec_auto);
			
			if (et[0] || err_tecn_com){
				rj.reintentos_error_comunicacion++;
			}
			if (et[1]){
				rj.reintentos_error_fueraHora++;
			}
			if (et[2] || err_tecn_reg){
				rj.reintentos_error_registros++;
			}
		}else{
			Log.outlog.error("Error inicializando, no continua la ejecucion automatica: "+res);
			logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(res));
			
			// Initialization failures also feed the counters: an ACK timeout counts as a
			// communication error, and timeouts on records A, B or D count as out-of-time errors.
			switch (res) {
			case Mensajes.ACK_TIMEOUT_REINTENTOS: // ACK TIMEOUT
				rj.reintentos_error_comunicacion++;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_A_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA A
				rj.reintentos_error_fueraHora++;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_B_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA B
				rj.reintentos_error_fueraHora++;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_D_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA D
				rj.reintentos_error_fueraHora++;
				
				break;
			default:
				break;
			}
		}
		
		return res;
	}

	/**
	 * Sleeps for delay milliseconds. Any exception, such as an interruption or a negative delay,
	 * is logged and swallowed.
	 */
	private void esperar(int delay){
	    try {
			Thread.sleep(delay);
		} catch (Exception e) {
			Log.outlog.error("Error en Thread 'Reloj.esperar': "+e);
		}
	}

	/**
	 * Hands out the next console id from a database counter: it reads the current value, stores
	 * value+1 and returns the value it read. It returns 0 when no row exists or a step fails, so
	 * callers can receive 0 more than once.
	 */
	public long getIdConsola(){
		long idConsola = 0;
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement pid = conn.prepareStatement(DbQuerys.OBTENER_ID_CONSOLA);
			ResultSet rsid = pid.executeQuery();
			
			if (rsid != null && rsid.next()){
				idConsola = rsid.getLong("id_consola");
				
				rsid.close();
				
				// Example: a stored 41 is returned as 41 and saved as 42 for the next caller.
				pid = conn.prepareStatement(DbQuerys.GRABAR_ID_CONSOLA);
				pid.setLong(1, idConsola+1);
				
				pid.executeUpdate();
			}
			
			rsid.close();
			pid.close();
		} catch (Exception e) {
			Log.outlog.error("Error en ID_CONSOLA: "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return idConsola;
	}

	/**
	 * Default form, which records failed inserts in the not-inserted log.
	 */
	private int procesarRegistraciones(RelojManager rj, Vector<String> regs, Vector<String> resp, Properties params, int cantidadRegistracionesOriginal){
		return procesarRegistraciones(rj, regs, resp, params, cantidadRegistracionesOriginal, true);
	}
	
	/**
	 * Stores a batch of raw readings for one clock and spreads them to several outputs. These are
	 * the database insert with an optional duplicate filter, presence records, anti-passback
	 * commands and the visitor card release. Readings also go to a per-clock or web log file, the
	 * error log, and a file sent by FTP and mail. resp receives five counters, and the return code
	 * is 0, ERROR_PARSEANDO_REGISTRACIONES or ERROR_GRABANDO_REGISTRACIONES.
	 */
	private int procesarRegistraciones(RelojManager rj, Vector<String> regs, Vector<String> resp, Properties params, int cantidadRegistracionesOriginal, boolean grabarLogNoInsertadas){
		File attdir = null;
		FileWriter att = null;
		
		String path = "";
		String attname = "";
		boolean enviarMail = false;
		boolean enviarFTP = false;
		
		int res = 0;
		int errores = 0;
		int grabadas = 0;
		int duplicadas = 0;

		boolean errores_parseo = false;
		boolean errores_grab = false;
		boolean errores_conn = false;
		
		// VERIFICACION / PRUEBA DE CONEXION A LA BASE DE DATOS
		Connection connTest = AgenteServer.getConexionDB().getConexion();
		// Only a reachability check. A missing connection is reported here and also marks the
		// result as a write error.
		if (connTest == null){
			errores_conn = true;
			logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(Mensajes.ERROR_ABRIENDO_CONN_DB));
		}else{
			try {
				connTest.close();
			} catch (Exception e) {}
		}
		
		// VERIFICAR QUE SE DEBE MANDAR POR MAIL/FTP
		if (envia_reg_mail && rj.envia_reg_mail){
			enviarMail = true;
		}
		if (envia_reg_ftp && rj.envia_reg_ftp){
			enviarFTP = true;
		}
			
		if (enviarMail || enviarFTP){
			// PREPARAR DIRECTORIO DONDE SE ALMACENARAN LOS ARCHIVOS QUE SE ENVIARAN POR MAIL/FTP
			//
			// log_dir/sendData/(nombreArchivo)
			
			path = log_dir+File.separator+SEND_DATA;
			// Files go to log_dir/sendData, which is created on first use.
			attdir = new File(path);
			if (!attdir.exists()){
				attdir.mkdirs();
			}
			
			// CREAR EL ARCHIVO 'attfile'
			attname = "R"+rj.id_reloj+"_"+Util.getFechaFormateada("dd-MM-yyyy-HH-mm-ss-SSS", new Date());
			
			// The name is R<clock id>_ followed by a timestamp down to the millisecond, so
			// separate runs for the same clock get distinct files.
			try {
				att = new FileWriter(path+File.separator+attname);
			} catch (Exception e) {
				Log.outlog.error("Error creando el archivo para enviar por mail/FTP: "+e);
				
				// Without the file, neither transfer is attempted.
				enviarMail = false;
				enviarFTP = false;
			}
		}
		
		// PREPARAR ARCHIVO A ENVIAR DESDE LA WEB
		FileWriter reg_web = null;
		
		boolean grabarWeb = false;
		boolean normalLog = true;
		// cargarParamGeneral does not set this key, so automatic runs use the clock's normal log.
		if (params.containsKey("arch_log_web") && params.getProperty("arch_log_web") != null){
			String arch_web = params.getProperty("arch_log_web");
			
			// A name equal to the clock's own log keeps normal logging; any other name redirects
			// the output to that file.
			if (arch_web != null && !arch_web.equals(rj.arch_log)){
				grabarWeb = true;
				normalLog = false;
				
				try {
					File web = new File(log_dir, arch_web);
					// The file must resolve inside log_dir. A name such as "../x.txt" is rejected
					// by throwing into the handler below.
					if (!web.getCanonicalPath().startsWith(new File(log_dir).getCanonicalPath()+File.separator))
						throw new IOException("Fuera del directorio de log: "+arch_web);
					reg_web = new FileWriter(web);
				} catch (Exception e) {
					Log.outlog.error("Error creando el archivo de registraciones desde la web: "+e);
					
					// On failure both flags are false, so the readings from this call go to
					// neither log.
					grabarWeb = false;
					normalLog = false;
				}
			}
		}
		
		// CONTAR REGISTRACIONES ERRONEAS
		for (int i=0; i<regs.size(); i++){
			String r = regs.get(i);
			
			// Readings containing "ERR_" count as erroneous; later they raise a registration
			// technical error instead of being stored.
			if (r.indexOf("ERR_") != -1){
				errores++;
			}
		}
		
		// LOG PARA ARCHIVO DE REGISTRACIONES ERRONEAS
		if (errores > 0){
			// Header lines for this batch in the error log, written only when at least one reading
			// is erroneous.
			Log.errlog.info("* "+diccio.getProperty("TABLA.FECHA")+": "+Util.getFechaFormateada("dd/MM/yyyy HH:mm:ss", new Date()));
			Log.errlog.info("* "+diccio.getProperty("TABLA.RELOJ")+": "+rj.id_fabrica);
		}
		
		// PROCESO DE REGISTRACIONES
		for (int j=0; j<regs.size(); j++){
			String r = regs.get(j);
			// data is the reading up to and including "RELOJ"; it is stored as the raw part of the
			// record.
			String data = r.substring(0, r.indexOf("RELOJ")+5);
			
			String com1 = "";
			String fec = "";
			String tar = "";
			
			String dia = "";
			String mes = "";
			String hor = "";
			String min = "";

			String agrabar = "";
			
			try {
				// The fields follow "RELOJ": offset 0 is skipped, 1-2 hold the command code and
				// 3-10 hold MMDDhhmm. The card number starts at offset 11 and has
				// rj.digitos_tarjeta characters.
				String r1 = r.substring(r.indexOf("RELOJ")+5, r.length());
				
				com1  = r1.substring(1, 3);
				fec   = r1.substring(3, 11);
				// Example: if " 1103151430000123456" follows "RELOJ" and the clock uses 5 digits,
				// the command is "11", the date "03151430" and the card "00012".
				tar   = r1.substring(11, 11+rj.digitos_tarjeta);
				
				// The card is then normalized with Util.completarCampo using the global
				// digitos_tarjeta setting. The normalized value is used for the duplicate check,
				// the insert and the person lookups.
				tar = Util.completarCampo(tar, (String)paramGeneral.get("digitos_tarjeta"));
				
				// The month comes first in the date field, so "03151430" means day 15, month 03.
				dia = fec.substring(2, 4);
				mes = fec.substring(0, 2);
				hor = fec.substring(4, 6);
				min = fec.substring(6, 8);
				
				String tar_touch = tar;
				// For TIPO_RUGBY clocks the log line shows the card converted to hexadecimal, and
				// a non-numeric card is logged unchanged. The database still receives the decimal
				// card.
				if (rj.tipo_reloj == RelojManager.TIPO_RUGBY){
					try {
						tar_touch = Util.convertirIntToHexa(Integer.parseInt(tar));
					} catch (Exception e) {
						tar_touch = tar;
					}
				}
				
				String idf = "0"+rj.id_fabrica;
				
				// Continuing the example, the log line reads "00012 15/03/<year> 14:30 0<id> 11".
				agrabar = tar_touch+" "+dia+"/"+mes+"/"+Util.obtenerAnio(Integer.parseInt(mes))+" "+hor+":"+min+" "+idf+" "+com1;
			} catch (Exception e) {
				Log.outlog.error("Error parseando registracion ("+r+"): "+e);
				errores_parseo = true;
				
				// A reading that cannot be parsed is logged as received and marks the whole batch
				// with a parse error. It still goes through the database step with whatever fields
				// were parsed.
				agrabar = r;
			}
			
			if (r.indexOf("ERR_") == -1){
				Connection conn1 = AgenteServer.getConexionDB().getConexion();
				if (conn1 != null){
					boolean grabar = false;
					
					// With duplicate removal "S", a reading is stored only if verificarDuplicada
					// finds no matching reading in the window; with any other value every reading
					// is stored.
					String eliminar_dup = params.getProperty("elimina_reg_duplicadas"); 
					int diff_dup = getDiferenciaDuplicadas();
					
					if ("S".equals(eliminar_dup)){
						grabar = verificarDuplicada(rj.id_reloj, com1, tar, Util.armarFecha(dia, mes, hor, min), diff_dup);
						if (!grabar){
							duplicadas++;
						}
					}else{
						grabar = true;
					}
					
					if (grabar){
						
						// INSERT REGISTRACION
						try{
							// A console id is drawn for each stored reading.
							long idConsola = getIdConsola();
							
							PreparedStatement p = conn1.prepareStatement(DbQuerys.GRABAR_REGISTRACION);
							p.setLong(1, rj.id_reloj);
							p.setString(2, com1);
							p.setTimestamp(3,Util.armarFecha(dia, mes, hor, min));
							p.setString(4, tar);
							p.setString(5, data);
							p.setLong(6, idConsola);
							// Stores -1 when no person holds this card.
							p.setLong(7, obtenerPersona(tar));
							p.setLong(8, 0);
							
							p.executeUpdate();
							grabadas ++;
						}catch (Exception e){
							Log.outlog.error("Error insertando registracion ("+r+"): "+e);
							
							// Failed inserts go to the not-inserted log with both the raw reading
							// and the formatted line. The retry path in run() passes false here so
							// that they are not logged twice.
							if (grabarLogNoInsertadas){
								Log.fichadasNoInsertadas.error("-------------------------------------------------------");
								Log.fichadasNoInsertadas.error("Registracion");
								Log.fichadasNoInsertadas.error("Reloj: "+rj.id_reloj);
								Log.fichadasNoInsertadas.error("Registro original: "+r);
								Log.fichadasNoInsertadas.error("Datos del registro que no se inserto: "+agrabar);
								Log.fichadasNoInsertadas.error("-------------------------------------------------------");
							}							
							
							errores_grab = true;
						}
					}
					
					Connection conn2=AgenteServer.getConexionDB().getConexion();
					
					try{

						// Presence tracking applies only to access agents, clocks that control
						// permanence and the CHEKIN types. Every person matched to the card gets
						// an entry for command 11 or an exit for command 21.
						if(tipo_agente == TIPO_ACCESOS && rj.controlaPermanencia && (rj.tipo_reloj == RelojManager.TIPO_CHEKIN || rj.tipo_reloj == RelojManager.TIPO_CHEKINXXI || rj.tipo_reloj == RelojManager.TIPO_CHEKINW34)){
							long idPersona = -1;
							boolean hayPersonas = false;
							
							// select persona
							PreparedStatement pers = conn2.prepareStatement(DbQuerys.OBTENER_PERSONA_TARJETA);
							
							pers.setString(1, Util.completarCampo(tar, (String)paramGeneral.get("digitos_tarjeta")));
							pers.setLong(2, id_empresa);
							ResultSet rs_pers = pers.executeQuery();
							
							if (rs_pers != null){
								while(rs_pers.next()){
									hayPersonas = true;
									idPersona = rs_pers.getLong("id_persona");
									
									
									try{

										if (com1.equals(CMD_SALIDA_HABILITADA)){

											grabarEgreso(idPersona,id_empresa,rj.id_reloj,Util.armarFecha(dia,mes,hor,min));
			
										}else if(com1.equals(CMD_ENTRADA_HABILITADA)){
											
											grabarIngreso(idPersona,id_empresa,rj.id_reloj,Util.armarFecha(dia,mes,hor,min),tar);
										}
									
								}catch(Exception eu){
									Log.outlog.info("Error modificando los datos de Presente ("+tar+"): "+eu);
								}
								}
								
								if (!hayPersonas){
									Log.outlog.info("No existe una persona con la tarjeta ("+tar+").");
								}
							}else{
								Log.outlog.info("Error obteniendo la persona de la tarjeta("+tar+"). (RS NULL)");
							}
							
							pers.close();
							
							conn2.close();
						}
						
					}catch(Exception e){
						Log.outlog.info("Error obteniendo la persona de la tarjeta. Error: "+e);
					}

					try {
						conn2.close();
					} catch (Exception e) {}

					Connection conn3=AgenteServer.getConexionDB().getConexion();


					try{
						// Anti-passback for entry or exit readings on access agents whose
						// CHEKIN-type clock takes part in APB. For each zone of the reading clock,
						// the card is disabled there and enabled or disabled on the zone's other
						// clocks.
						if((com1.equals(CMD_ENTRADA_HABILITADA) || com1.equals(CMD_SALIDA_HABILITADA)) && tipo_agente == TIPO_ACCESOS && rj.participaAPB && (rj.tipo_reloj == RelojManager.TIPO_CHEKIN || rj.tipo_reloj == RelojManager.TIPO_CHEKINXXI || rj.tipo_reloj == RelojManager.TIPO_CHEKINW34)){
							long idZona = -1;


							PreparedStatement zon = conn3.prepareStatement(DbQuerys.OBTENER_ZONAS_APB);
						
							zon.setLong(1,rj.id_reloj);
							
							ResultSet rs_zon = zon.executeQuery();
							
							if(rs_zon != null){
								while (rs_zon.next()){
									
									idZona = rs_zon.getLong("id_zona_apb");
									String modo = rs_zon.getString("modo");
									Log.outlog.info("ZONA===="+idZona);

									// Queues a card-removal command on the clock that produced the
									// reading.
									this.inhabilitarZonaAPB(rj.id_reloj,tar);
								
									try{

										PreparedStatement pr = null;

										pr =conn3.prepareStatement(DbQuerys.OBTENER_RELOJES_ZONA);

										pr.setLong(1, idZona);
										pr.setLong(2, rj.id_reloj);

										ResultSet rs = pr.executeQuery();

										if(rs!=null){

											while (rs.next()){
												long rz_idReloj = rs.getLong("id_reloj");
												String rz_modo = rs.getString("modo");

												// Another clock in the zone is enabled when exactly
												// one of the zone's mode and that clock's mode is
												// "S", and disabled otherwise.
												if("S".equals(modo)){

													if("S".equals(rz_modo)){
														Log.outlog.info("ZONA===="+idZona);
														this.inhabilitarZonaAPB(rz_idReloj,tar);
													}else{
														Log.outlog.info("ZONA===="+idZona);
														this.habilitarZonaAPB(rz_idReloj,tar);
													}
												}else{

													if("S".equals(rz_modo)){
														Log.outlog.info("ZONA===="+idZona);
														this.habilitarZonaAPB(rz_idReloj,tar);
														
													}else{
														Log.outlog.info("ZONA===="+idZona);
														this.inhabilitarZonaAPB(rz_idReloj,tar);
													}
												}
											}

											rs.close();
											pr.close();

										}else{
											Log.outlog.info("Error obteniendo relojes de las zonasAntipassback. (RS NULL)");
										}

									}catch(Exception eu){
										Log.outlog.info("Error obteniendo relojes de las zonasAntipassback: "+eu);
									}

								}

								zon.close();
								rs_zon.close();
								
							}else{
								Log.outlog.info("Error obteniendo las zonasAntipassback. (RS NULL)");
							}
							
						
						}
					}catch(Exception e){
						Log.outlog.info("Error obteniendo las zonasAntipassback. Error: "+e);
					}
					
					try {
						conn3.close();
					} catch (Exception e) {}

					try {
						// On an exit reading from an access agent's CHEKIN-type clock, a person
						// whose type has baja_por_salida "S" on a permanence-controlling clock
						// loses the card. The card is cleared on the person, a removal is queued
						// on every clock of their access profile, and the card's return time is
						// recorded.
						if (com1.equals(CMD_SALIDA_HABILITADA) && tipo_agente == TIPO_ACCESOS && (rj.tipo_reloj == RelojManager.TIPO_CHEKIN || rj.tipo_reloj == RelojManager.TIPO_CHEKINXXI || rj.tipo_reloj == RelojManager.TIPO_CHEKINW34)){

							Long[] dataPersona = this.obtenerDatosPersona(tar);

							// obtenerDatosPersona returns -1 for all three ids when the card is
							// unknown.
							long idPersona = dataPersona[0];
							long idPerfil = dataPersona[1];
							long idTipoPersona = dataPersona[2];
							String bajaPorSalida = obtenerDatosTipoPersona(idTipoPersona);

							if( rj.controlaPermanencia && bajaPorSalida != null && bajaPorSalida.equalsIgnoreCase("S")){					
							
							PreparedStatement bt = conn1.prepareStatement(DbQuerys.BLANQUEAR_TARJETA_PERSONA);
							bt.setLong(1,idPersona);
							bt.executeUpdate();
							bt.close();							

							PreparedStatement rjs = conn1.prepareStatement(DbQuerys.OBTENER_RELOJES_PERFIL);
							rjs.setLong(1,idPerfil);
							ResultSet rsRelojes = rjs.executeQuery();
							
							if(rsRelojes != null){
								
								while(rsRelojes.next()){

									long idReloj = rsRelojes.getLong("id_reloj");

									// Each queued command goes after the highest order already
									// queued for that clock.
									long orden = this.maximosLoteComandos(idReloj);
									long maxIdLote = Util.getMaxLote();
									orden++;
									
									this.reasignarComandoLote(maxIdLote,idReloj,Comandos.OP_BAJA_TARJETA,tar,orden);
								}
								
								rsRelojes.close();
							}
							
							rjs.close();

							GregorianCalendar gc = new GregorianCalendar();
							PreparedStatement updTarjHist = conn1.prepareStatement(DbQuerys.MODIFICAR_TARJETA_DEVOLUCION);
								updTarjHist.setTimestamp(1, new Timestamp(gc.getTimeInMillis()));
								updTarjHist.setLong(2, id_empresa);
								updTarjHist.setLong(3, idPersona);
								updTarjHist.setString(4, tar);
								updTarjHist.executeUpdate();
								updTarjHist.close();
							}
						}
						
					} catch (Exception e) {
						Log.outlog.info("Error en salida de Visita. Error: "+e);
					}

					try {
						conn1.close();
					} catch (Exception e) {}
				}else{
					errores_conn = true;
				}
			
				// Valid readings go to the web file when one was requested, otherwise to the
				// clock's logger when it has one; write failures are only logged.
				if (guardar_log){
					if (!normalLog){
						if (grabarWeb){
							try {
								reg_web.write(agrabar);
								reg_web.write(System.getProperty("line.separator"));
								} catch (Exception e) {
									Log.outlog.error("Error grabando en el archivo de registraciones seteado desde web: "+e);
							}
						}
					}else{
						if (rj.getLogger()!= null){
							rj.getLogger().info(agrabar);
						}
					}
				}
				
				// The same line is appended to the file that is later sent by mail and FTP.
				if (enviarMail || enviarFTP){
					try {
						att.write(agrabar);
						att.write(System.getProperty("line.separator"));
					} catch (Exception e) {
						Log.outlog.error("Error grabando en el archivo para enviar por mail/FTP: "+e);
					}
				}

			}else{
				// Each erroneous reading raises a registration technical error, which sends an
				// alert if enabled and stores a record.
				procesarErrorTecnico(rj, ERROR_TECNICO_REGISTRACION);

				Log.outlog.debug("Error tecnico registracion: "+r);
			}
			
			// LOG PARA ARCHIVO DE REGISTRACIONES ERRONEAS
			if (errores > 0){
				// While the batch has errors, every reading's formatted line, valid or not, is
				// copied to the error log.
				Log.errlog.info(agrabar);
			}
		}

		if (errores > 0){
			// Blank separator line after the batch.
			Log.errlog.info("");
		}

		// The files are closed before the transfers so their contents are complete.
		if ((enviarMail||enviarFTP) && att != null){
			try {
				att.close();
			} catch (Exception e) {
				Log.outlog.error("Error cerrando el archivo de registraciones para enviar por mail/FTP: "+e);
			}
		}
		
		if (reg_web != null){
			try {
				reg_web.close();
			} catch (Exception e) {
				Log.outlog.error("Error cerrando el archivo de registraciones enviando desde web: "+e);
			}
		}
		
		// FTP uses the host and port from params and the login from the clock. Failures are logged
		// and do not change the return code.
		if (enviarFTP){
			try {
				// Obtener parametros FTP
				String ftp_host = (String)params.get("ftp_host");
				int     ftp_puerto = Integer.parseInt((String)params.get("ftp_puerto"));
				
				boolean ef = enviarPorFTP(ftp_host, ftp_puerto, rj.ftp_login, rj.ftp_clave, attdir.getAbsolutePath()+File.separator+attname, attname);
				if (!ef){
					Log.outlog.error("Error enviando archivo de registraciones por FTP.");
				}
			} catch (Exception eftp) {
				Log.outlog.error("Error enviando archivo de registraciones por FTP: "+eftp);
			}
		}
		
		if (enviarMail){
			try {
				// Obtener parametros SMTP
				String smtp_host = (String)params.get("smtp_host");
				int     smtp_puerto = Integer.parseInt((String)params.get("smtp_puerto"));
				String smtp_ssl_tls = (String)params.get("smtp_ssl_tls");
				// Mail credentials come from paramGeneral even when params carries its own.
				String usuario_autenticacion = (String)paramGeneral.get("usuario_autenticacion");
				String clave_autenticacion = (String)paramGeneral.get("clave_autenticacion");
				
				boolean em = enviarPorMail(1, smtp_host, smtp_puerto, mail_remitente, rj.mail_destino,attdir.getAbsolutePath()+File.separator+attname,attname,usuario_autenticacion,clave_autenticacion,smtp_ssl_tls,null,null);
				if (!em){
					Log.outlog.error("Error enviando archivo registraciones por Mail.");
				}
			} catch (Exception eftp) {
				Log.outlog.error("Error enviando archivo por Mail: "+eftp);
			}
		}
		
		// The counters are "read / requested" (for example "8 / 10"), correct, erroneous, written
		// and duplicates. "Correct" counts the non-erroneous readings whether or not their insert
		// worked.
		resp.add(regs.size()+" / "+(cantidadRegistracionesOriginal));
		resp.add("" + (regs.size() - errores));
		resp.add(""+errores);
		resp.add(""+grabadas);
		resp.add(""+(duplicadas));

		
		// A parse error takes precedence over write or connection errors.
		if (errores_parseo){
			res = Mensajes.ERROR_PARSEANDO_REGISTRACIONES;
		}else{
			if (errores_grab || errores_conn){
				res = Mensajes.ERROR_GRABANDO_REGISTRACIONES;
			}
		}
		
		return res;
	}

	/**
	 * Returns true when no reading with the same clock, command and card exists between diff
	 * minutes before fecha_reg and fecha_reg itself, meaning the reading may be stored. It returns
	 * false when one is found, and true when the query fails.
	 */
	public boolean verificarDuplicada(long id_reloj, String com1, String tar, Timestamp fecha_reg, int diff){
		GregorianCalendar gc_ant = new GregorianCalendar();
		
		gc_ant.setTimeInMillis(fecha_reg.getTime());
		// Example: diff 5 with a reading at 14:30 checks the range 14:25 to 14:30.
		gc_ant.add(GregorianCalendar.MINUTE, -diff);
		
		Timestamp fecha_ant = new Timestamp(gc_ant.getTimeInMillis());

		boolean rpta = true; // SI NO ENCUENTRA NADA ES PORQUE NO HAY DUPLICADA

		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement p = conn.prepareStatement(DbQuerys.CHEQUEO_REGISTRACION_DUPLICADA);

			p.setLong(1, id_reloj);
			p.setString(2, com1);
			p.setString(3, tar);
			
			// A negative diff puts fecha_ant after fecha_reg, so the bounds are swapped to keep
			// the earlier one first.
			if (fecha_ant.after(fecha_reg)){
				p.setTimestamp(4, fecha_reg);
				p.setTimestamp(5, fecha_ant);
			}else{
				p.setTimestamp(4, fecha_ant);
				p.setTimestamp(5, fecha_reg);
			}

			ResultSet rs = p.executeQuery();
			if (rs!= null && rs.next()){
				// SI ENCONTRO ES PORQUE HAY UNA DUPLICADA
				rpta = false;
			}
			
			rs.close();
			p.close();
		} catch (Exception e) {
			Log.outlog.error("Error chequeando duplicidad: "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return rpta;
	}

	/**
	 * Runs up to max_comandos queued commands for the clock and returns three flags:
	 * communication, out-of-time and registration failure. Each executed command is deleted from
	 * the database batch, and a failed one is queued again at the end with a new order.
	 */
	public boolean[] ejecutarComandos(RelojManager rj){
		boolean[] aux = new boolean[3];
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		// Without a database connection nothing runs and all flags are false.
		if (conn == null){
			logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.ERROR_EJECUTANDO_COMANDOS"));
			aux[0] = false;
			
			return aux;
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		ComandoLote val = null;
		String cmd = "";
		String par = "";
		long maxIdLote = 0;
		// Loads the clock's database batch into rj.loteComandos and returns the highest order
		// found, which becomes the base for re-queued commands.
		long orden = this.cargarLoteComandos(rj);
		
		try {
			maxIdLote = Util.getMaxLote();
		} catch (Exception e) {}
		
		// Example: max_comandos 10 with 25 queued commands runs the first 10, and the rest wait
		// for a later pass.
		int max = max_comandos < rj.loteComandos.size() ? max_comandos : rj.loteComandos.size();
		
		int res = 0;
		boolean err_tecn_com = false;
		boolean err_tecn_fuer = false;
		boolean err_tecn_reg = false;
		
		boolean err_reset = false;
		
		try {
			for(int i=0;i<max && !err_reset;i++){
				val = rj.loteComandos.get(i);
				
				cmd = val.getCmd();
				par = val.getParams();
				
				Log.outlog.debug("Comando:"+cmd+" / "+par);
				
				res = ejecutarComando(rj, cmd, par, true);
				
				Log.outlog.debug("Resultado: "+res);
				
				// The command is deleted before its result is checked, so a failure survives only
				// as the re-queued copy.
				this.borrarComandoLote(val.getIdLote(), val.getIdReloj(), val.getCmd(), val.getParams(), val.getOrden());
				
				// SI HAY ERROR, VUELVE A ALMACENAR EL COMANDO
				if (res != 0 && res != Mensajes.ACK_OK){
					orden++;
					
					// Re-queued copies take the orders after the previous maximum, such as 8, 9
					// and so on when the batch's highest order was 7.
					this.reasignarComandoLote(maxIdLote, val.getIdReloj(), val.getCmd(), val.getParams(), orden);
					
					// A failed reset stops the remaining commands for this pass.
					if (Comandos.OP_RESET.equals(cmd)){
						err_reset = true;
					}
				}
			}
			
			// Only the last executed command's result sets the flags.
			switch (res) {
			case Mensajes.ACK_TIMEOUT_REINTENTOS: // ACK TIMEOUT
				err_tecn_com = true;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_A_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA A
				err_tecn_fuer = true;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_B_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA B
				err_tecn_fuer = true;
				
				break;
			case Mensajes.ERROR_LEYENDO_RESP_D_TIMEOUT: // TIMEOUT LEYENDO RESPUESTA D
				err_tecn_fuer = true;
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.outlog.error("Error ejecutando comandos:"+e);
			logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(Mensajes.ERROR_EJECUTANDO_COMANDOS));
		}

		try {
			// The in-memory batch is cleared after each run so the next pass reloads it from the
			// database.
			rj.loteComandos = new Vector<ComandoLote>();
		} catch (Exception e) {
			Log.outlog.error("Error borrando comandos ejecutados:"+e);
			logtarea(rj.id_fabrica+"-"+rj.descripcion, getError(Mensajes.ERROR_BORRANDO_COMANDOS_EJECUTADOS));
		}
		
		aux[0] = err_tecn_com;
		aux[1] = err_tecn_fuer;
		aux[2] = err_tecn_reg;
		
		return aux;
	}

	/**
	 * Dispatches one command name to the matching RelojManager operation, splitting params on
	 * Comandos.SEP_PARAMS where several values are needed. It returns the device result, a
	 * parameter error code, or COMANDO_AUTOMATICO_NO_SOPORTADO for an unknown command. With
	 * writeLog set, most commands log a line with OK or ERROR, where 0 and ACK_OK count as OK.
	 */
	public int ejecutarComando(RelojManager rj, String cmd, String params, boolean writeLog){
		Log.outlog.info("COMANDO="+cmd);
		Log.outlog.info("PARAMS="+params);
		
		// A null command or null params is rejected before any parsing.
		if (cmd == null){
			Log.outlog.error("El comando esta NULO");
			
			return Mensajes.COMANDO_CMD_NULO;
		}
		
		if (params == null){
			Log.outlog.error("El parametro esta NULO");
			
			return Mensajes.COMANDO_PARAM_NULO;
		}
		
		StringTokenizer st;
		
		try{
			st = new StringTokenizer(params, Comandos.SEP_PARAMS);
		} catch (Exception e) {
			Log.outlog.error("Error parseando parametros (1): "+e);
			return Mensajes.ERROR_PARSEANDO_PARAMETROS;
		}
		
		// Needs four tokens: date, day of week, hour and minute. Fewer tokens return
		// ERROR_PARSEANDO_PARAMETROS.
		if (Comandos.OP_FECHA_HORA.equals(cmd)){
			String fecha, dia, hora, min;
			
			try {
				fecha = st.nextToken();
				dia = st.nextToken();
				hora = st.nextToken();
				min = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			return rj.modificarFechaHora(fecha, dia, hora, min);
		}
		
		if (Comandos.OP_BORRAR_REG.equals(cmd)){
			return rj.borrarRegistraciones();
		}
		
		if (Comandos.OP_HAB_TOTAL.equals(cmd)){
			int res = rj.habilitacionTotal();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_HABILITACION","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_INHAB_TOTAL.equals(cmd)){
			int res = rj.inhabilitacionTotal();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_INHABILITACION","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		// The whole params string is passed as the card.
		if (Comandos.OP_ALTA_TARJETA.equals(cmd)){
			int res = rj.altaTarjeta(params);
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_ALTA_TARJETA","")+" ("+params+").";
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_BAJA_TARJETA.equals(cmd)){
			int res = rj.bajaTarjeta(params);
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_BAJA_TARJETA","")+" ("+params+").";
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_PORC_CACHEO.equals(cmd)){
			return rj.porcentajeCacheo(params);
		}
		
		if (Comandos.OP_APAGAR.equals(cmd)){
			return rj.apagadoRegistrador();
		}

		// Needs six tokens: day, siren, add/remove flag, hour, minute and duration.
		if (Comandos.OP_PROG_SIRENAS.equals(cmd)){
			String dia;
			String sirena;
			String altabaja;
			String hora;
			String min;
			String dur;
			
			try {
				dia = st.nextToken();
				sirena = st.nextToken();
				altabaja = st.nextToken();
				hora = st.nextToken();
				min = st.nextToken();
				dur = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			return rj.programarSirenas(dia, sirena, altabaja, hora, min, dur);
		}

		if (Comandos.OP_BORRAR_SIRENAS.equals(cmd)){
			return rj.borrarSirenas();
		}

		// The reset start line is written even when writeLog is false.
		if (Comandos.OP_RESET.equals(cmd)){
			String msg = diccio.getProperty("LOTE.ENVIANDO_RESET", "");
			msg += "... ";
			logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			
			int res = rj.resetearRegistrador();
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_RESET", "");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += ": "+diccio.getProperty("LOTE.OK", "");
				}else{
					msg += ": "+diccio.getProperty("LOTE.ERROR", "");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}

			return res;
		}
		
		if (Comandos.OP_POR_ACCESOS.equals(cmd)){
			int res = rj.modoPorAccesos();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_POR_ACCESOS","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		// Needs three tokens: the card and two profile codes, which is the format habilitarZonaAPB
		// queues.
		if (Comandos.OP_ALTA_TARJETA_PERFIL.equals(cmd)){
			String tarj;
			String perf1;
			String perf2;
			
			try {
				tarj = st.nextToken();
				perf1 = st.nextToken();
				perf2 = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			int res = rj.altaTarjetaPerfil(tarj, perf1, perf2);

			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_ALTA_TARJETA","")+" ("+tarj+"). "+diccio.getProperty("LOTE.ENVIANDO_ALTA_TARJETA_PERFIL","")+": "+perf1+","+perf2+".";
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}

				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}

			return res;
		}
		
		if (Comandos.OP_NUMERAR.equals(cmd)){
			return rj.numerarReloj(params);
		}
		
		// Every token becomes one profile, so an empty params string sends an empty list.
		if (Comandos.OP_ALTA_PERFILES.equals(cmd)){
			Vector<String> vec = new Vector<String>();
			
			while(st.hasMoreTokens()){
				String p = st.nextToken();
				vec.add(p);
			}
			
			int res = rj.altaPerfiles(vec);
			
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_PERFILES","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		// Needs four tokens; the first is passed on as the clock value inside the command.
		if (Comandos.OP_SETEAR_ACCESO.equals(cmd)){
			String idReloj;
			String nuevoRegistrador;
			String tipoAccesoRelojPoM;
			String tiempoAccesoDecimas;
			
			try {
				idReloj = st.nextToken();
				nuevoRegistrador = st.nextToken();
				tipoAccesoRelojPoM = st.nextToken();
				tiempoAccesoDecimas = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			int res = rj.setearAcceso(idReloj,nuevoRegistrador,tipoAccesoRelojPoM,tiempoAccesoDecimas);
			
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.SETEAR_ACCESO","")+" ("+idReloj+","+nuevoRegistrador+","+tipoAccesoRelojPoM+","+tiempoAccesoDecimas+"). ";
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}

		// Needs six tokens, passed on in order.
		if (Comandos.OP_SETEAR_LECTURA_SIMULTANEA.equals(cmd)){
			String idReloj;
			String activaLecturaSimultanea;
			String tiempoReconocimientoVehiculoDecimas;
			String tiempoEliminacionFichadasDecimas;
			String activarInactividadLector;
			String tiempoInactividadLectorDecimas;
			
			try {
				idReloj = st.nextToken();
				activaLecturaSimultanea = st.nextToken();
				tiempoReconocimientoVehiculoDecimas = st.nextToken();
				tiempoEliminacionFichadasDecimas = st.nextToken();
				activarInactividadLector = st.nextToken();
				tiempoInactividadLectorDecimas = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			int res = rj.setearLecturaSimultanea(idReloj,activaLecturaSimultanea,tiempoReconocimientoVehiculoDecimas,tiempoEliminacionFichadasDecimas,activarInactividadLector,tiempoInactividadLectorDecimas);
			
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.SETEAR_LECTURA_SIMULTANEA","")+" ("+idReloj+","+activaLecturaSimultanea+","+tiempoReconocimientoVehiculoDecimas+","+tiempoEliminacionFichadasDecimas+","+activarInactividadLector+","+tiempoInactividadLectorDecimas+"). ";
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_ENCENDER_ALARMA.equals(cmd)){
			int res = rj.encenderAlarma();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_ENCENDER_ALARMA","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_APAGAR_ALARMA.equals(cmd)){
			int res = rj.apagarAlarma();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_APAGAR_ALARMA","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_HABILITAR_ALARMA.equals(cmd)){
			int res = rj.habilitarAlarma();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_HABILITAR_ALARMA","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		if (Comandos.OP_INHABILITAR_ALARMA.equals(cmd)){
			int res = rj.inhabilitarAlarma();
			String msg;
			
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_INHABILITAR_ALARMA","");
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += " "+diccio.getProperty("LOTE_OK","");
				}else{
					msg += " "+diccio.getProperty("LOTE_ERROR","");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}
			
			return res;
		}
		
		// Needs one token. A descriptive line is logged before sending, and a result line
		// afterwards when writeLog is set.
		if (Comandos.OP_SETEAR_MODO_TARJETA.equals(cmd)){
			String mt;
			
			try {
				mt = st.nextToken();
			} catch (Exception e) {
				Log.outlog.error("Error parseando parametros (2): "+e);
				return Mensajes.ERROR_PARSEANDO_PARAMETROS;
			}
			
			String msg = diccio.getProperty("LOTE.ENVIANDO_SETEAR_MODO_TARJETA","");
			try {
				msg += " - "+diccio.getProperty("TXT.MODO_TARJETA")+": "+mt;
				
				Integer iModoD = null;
				
				try {
					iModoD = Integer.valueOf(mt.trim());
			
					switch (iModoD) {
					case 0:
						msg += " ("+diccio.getProperty("AGENTE.RJ_INIC_MODO_CHEKIN_34_10_DIGITOS")+")";
						break;
					case 1:
						msg += " ("+diccio.getProperty("AGENTE.RJ_INIC_MODO_COMPATIBILIDAD_5_DIGITOS")+")";
						break;
					default:
						break;
					}
				} catch (Exception e) {}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			} catch (Exception e) {}
			
			int res = rj.modoTarjeta(mt);
			if (writeLog){
				msg = diccio.getProperty("LOTE.ENVIANDO_SETEAR_MODO_TARJETA","");
				
				if (res == 0 || res == Mensajes.ACK_OK){
					msg += ": "+diccio.getProperty("LOTE.OK", "");
				}else{
					msg += ": "+diccio.getProperty("LOTE.ERROR", "");
				}
				
				logtarea(rj.id_fabrica+"-"+rj.descripcion, msg);
			}

			return res;
		}
		
		// Also reached for any name that does not match a Comandos constant exactly, since the
		// comparisons are case-sensitive.
		return Mensajes.COMANDO_AUTOMATICO_NO_SOPORTADO;
	}

	/**
	 * Uploads one local file to an FTP server in passive binary mode and returns true on success.
	 * A non-positive connect reply returns false at once. After that, logout and disconnect are
	 * attempted in every case, and a failure there also makes the result false.
	 */
	public boolean enviarPorFTP(String host, int port, String user, String pass, String filePath, String remoteName){
		FTPClient ftp = new FTPClient();
		boolean ok = true;
		
		try {
			ftp.connect(host, port);
			
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftp.disconnect();
				return false;
			}
			
			if (!ftp.login(user, pass)){
				Log.outlog.error("Login al FTP erroneo: "+user);
				ok = false;
			}
			
			if (ok){
				ftp.enterLocalPassiveMode(); 
				ftp.setFileType(FTP.BINARY_FILE_TYPE);
				
				// try-with-resources closes the stream even if the upload throws.
				try (InputStream input = new FileInputStream(filePath)) {
					ok = ftp.storeFile(remoteName, input);
				}
			}
		} catch (Exception e) {
			Log.outlog.error("Error FTP ("+host+":"+port+"): "+e);
			ok = false;
		}
		
		try {
			ftp.logout();
			ftp.disconnect();
		} catch (Exception e) {
			Log.outlog.error("Error Desconectado del FTP: "+e);
			ok = false;
		}
		
		return ok;
	}

	/**
	 * Sends one HTML mail and returns whether Transport.send succeeded. opc picks the dictionary
	 * texts: 1 for registrations and 2 for tasks, both needing an attachment, and 3 for technical
	 * alerts with an optional attachment. The placeholders <fechaHora>, <errorTecnico> and
	 * <registrador> are filled in the body text.
	 */
	public boolean enviarPorMail(int opc, String host, int port, String mail_desde, String mail_destino, String attach, String attachName, String usuario_autenticacion, String clave_autenticacion, String sslTls, String msgError, String descripcionReloj){
		String subject = "";
		String msgText1 = "";
	
		final String fec = Util.getFechaFormateada("dd/MM/yyyy HH:mm:ss", new Date());
		
		switch (opc) {
		case 1:
			subject = diccio.getProperty("AGENTE.MAIL_REG_ASUNTO");
			msgText1 = diccio.getProperty("AGENTE.MAIL_REG_TEXTO");
			
			break;
		case 2:
			subject = diccio.getProperty("AGENTE.MAIL_TAR_ASUNTO");
			msgText1 = diccio.getProperty("AGENTE.MAIL_TAR_TEXTO");
			
			break;
		case 3:
			subject = diccio.getProperty("AGENTE.MAIL_ALE_ASUNTO");
			msgText1 = diccio.getProperty("AGENTE.MAIL_ALE_TEXTO");
			
			break;
		default:
			break;
		}
		
		// Only <fechaHora> is replaced in the subject.
		subject = subject.replace("<fechaHora>", fec);
		msgText1 = msgText1.replace("<errorTecnico>", msgError == null ? "" : msgError);
		msgText1 = msgText1.replace("<registrador>", descripcionReloj == null ? "" : descripcionReloj);
		msgText1 = msgText1.replace("<fechaHora>", fec);
		
		if (mail_desde == null){
			mail_desde = "";
		}
		
		if (mail_destino == null){
			mail_destino = "";
		}
		
		if (opc != 3){
			if (attach == null || "".equals(attach.trim())){
				Log.outlog.error("El nombre del archivo esta nulo o en blanco.");
				
				return false;
			}
		}
		
		// Settings are written into the JVM-wide system properties, so they stay set for later
		// sessions in the same process.
		Properties props = System.getProperties();
		
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", ""+port);
		// Connect timeout of 1 s and read timeout of 20 s, both in milliseconds.
		props.put("mail.smtp.connectiontimeout", "1000");
		props.put("mail.smtp.timeout", "20000");
		// "S" enables STARTTLS with server identity checking, limited to TLS 1.2.
		if(sslTls != null && sslTls.trim().equalsIgnoreCase("S")){
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.ssl.checkserveridentity", "true");
			props.put("mail.smtp.ssl.protocols", "TLSv1.2");
		}

		SMTPAuthentication auth = null;
		// Authentication is used only when both user and password are non-empty.
		if (!"".equals(usuario_autenticacion) && !"".equals(clave_autenticacion)){  //Utilizar autenticacion Servidor Saliente
			props.put("mail.smtp.auth", "true");  // Requerir autenticacion
			auth = new SMTPAuthentication(usuario_autenticacion, clave_autenticacion);
		} 
		
		PasswordAuthentication pa = new PasswordAuthentication(usuario_autenticacion, clave_autenticacion);
		Session session = Session.getInstance(props, auth);
		
		try{
			MimeMessage msg = new MimeMessage(session);
			// The sender is the agent's mail_remitente field; mail_desde appears only in the log
			// lines.
			msg.setFrom(new InternetAddress(mail_remitente));
			
			InternetAddress[] address = {new InternetAddress(mail_destino)};
			
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject(subject);

			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setContent(msgText1, "text/html");

			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbp1);
			
			// Any non-null attach path is added as a second part named attachName.
			if (attach != null){
				MimeBodyPart mbp2 = new MimeBodyPart();
				mbp2.setFileName(attachName);
				
				DataSource source = new FileDataSource(attach);
				mbp2.setDataHandler(new DataHandler(source));
				mp.addBodyPart(mbp2);
			}
			
			msg.setContent(mp);
			msg.setSentDate(new Date());

			Transport.send(msg);
			
			Log.outlog.info("El mail se envio con exito: "+host+" / "+port+" / "+mail_desde+" / "+mail_destino);
			
			return true;
		} catch (MessagingException mex){
			Log.outlog.error("Error enviando mail-1: "+mex);
			Log.outlog.error("Datos: "+host+" / "+port+" / "+mail_desde+" / "+mail_destino);
			mex.printStackTrace();
			
			return false;
		}catch (Exception e){
			Log.outlog.error("Error general enviando mail: "+e);
			Log.outlog.error("Datos: "+host+" / "+port+" / "+mail_desde+" / "+mail_destino);
			e.printStackTrace();
			
			return false;
		}
	}

	/**
	 * Maps a Mensajes code to its dictionary text. A missing dictionary key yields "ERR:<code>",
	 * and a code not listed here yields "ERROR NO CARGADO: <code>".
	 */
	private String getError(int id){
		String res = "";

		switch(id)
		{
		case Mensajes.TIPO_COMUNICACION_INVALIDA:  // Tipo de comunicacion invalida
			res = diccio.getProperty("MSG.TIPO_COMUNICACION_INVALIDA","ERR:"+id);
			
			break;
		case Mensajes.PUERTO_EN_USO_O_NO_ENCONTRADO:  // Error: Puerto en uso o no encontrado
			res = diccio.getProperty("MSG.PUERTO_EN_USO_O_NO_ENCONTRADO","ERR:"+id);
			
			break;
		case Mensajes.PUERTO_EN_USO:  // Error: Puerto en uso         	  		
			res = diccio.getProperty("MSG.PUERTO_EN_USO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_CONECTANDO_AL_PUERTO:  // Error conectando al puerto
			res = diccio.getProperty("MSG.ERROR_CONECTANDO_AL_PUERTO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_OBTENIENDO_OUTPUT_STREAM:  // Error obteniendo OutputStream
			res = diccio.getProperty("MSG.ERROR_OBTENIENDO_OUTPUT_STREAM","ERR:"+id);
			
			break;
		case Mensajes.ERROR_OBTENIENDO_INPUT_STREAM:  // Error obteniendo InputStream
			res = diccio.getProperty("MSG.ERROR_OBTENIENDO_INPUT_STREAM","ERR:"+id);
			
			break;
		case Mensajes.ERROR_ESTABLECIENDO_TIMEOUT:	// Error Estableciendo TimeOut
			res = diccio.getProperty("MSG.ERROR_ESTABLECIENDO_TIMEOUT","ERR:"+id); 
			
			break;
		case Mensajes.ERROR_COMM_OPERATION:   // Error en operacion COM
			res = diccio.getProperty("MSG.ERROR_COMM_OPERATION","ERR:"+id);
			
			break;
		case Mensajes.NO_ES_PUERTO_SERIE:	// Error: No es puerto serie
			res = diccio.getProperty("MSG.NO_ES_PUERTO_SERIE","ERR:"+id);
			
			break;
		case Mensajes.ERROR_FINALIZANDO: 	// Error finalizando
			res = diccio.getProperty("MSG.ERROR_FINALIZANDO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_ESTABLECIENDO_CONEXION:  // Error estableciendo Conexion
			res = diccio.getProperty("MSG.ERROR_ESTABLECIENDO_CONEXION","ERR:"+id);
			
			break;
		case Mensajes.RELOJ_SIN_DATOS_CARGADOS: //no hay nada cargado en el reloj
			res = diccio.getProperty("MSG.RELOJ_SIN_DATOS_CARGADOS","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ: // Error: Comando no soportado por el modelo de reloj.
			res = diccio.getProperty("MSG.COMANDO_NO_SOPORTADO_POR_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.ACK_OK: // ACK OK
			res = diccio.getProperty("MSG.ACK_OK","ERR:"+id);
			
			break;
		case Mensajes.ACK_NCK: // ACK NCK
			res = diccio.getProperty("MSG.ACK_NCK","ERR:"+id);
			
			break;
		case Mensajes.ACK_TIMEOUT_REINTENTOS: // Timeout de ACK agotados los reintentos
			res = diccio.getProperty("MSG.ACK_TIMEOUT_REINTENTOS","ERR:"+id);
			
			break;
		case Mensajes.ACK_ERR: // Error de ACK
			res = diccio.getProperty("MSG.ACK_ERR","ERR:"+id);
			
			break;
		case Mensajes.PROTOCOLO_VACIO: // Protocolo vacio.
			res = diccio.getProperty("MSG.PROTOCOLO_VACIO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_LEYENDO_RESP_A_TIMEOUT: // Timeout leyendo respuesta A
			res = diccio.getProperty("MSG.ERROR_LEYENDO_RESP_A_TIMEOUT","ERR:"+id);
			
			break;
		case Mensajes.ERROR_LEYENDO_RESP_B_TIMEOUT: // Timeout leyendo respuesta B
			res = diccio.getProperty("MSG.ERROR_LEYENDO_RESP_B_TIMEOUT","ERR:"+id);
			
			break;
		case Mensajes.ERROR_OBT_CANT_REGISTRACIONES: // Error obteniendo cantidad de registraciones
			res = diccio.getProperty("MSG.ERROR_OBT_CANT_REGISTRACIONES","ERR:"+id);
			
			break;
		case Mensajes.ERROR_LEYENDO_REGISTRACION: // Error leyendo registracion
			res = diccio.getProperty("MSG.ERROR_LEYENDO_REGISTRACION","ERR:"+id);
			
			break;
		case Mensajes.ERROR_PROCESANDO_DATOS_SIRENA: // Error procesando datos recibidos de una sirena
			res = diccio.getProperty("MSG.ERROR_PROCESANDO_DATOS_SIRENA","ERR:"+id);
			
			break;
		case Mensajes.ERROR_LEYENDO_SIRENA: // Error leyendo una sirena
			res = diccio.getProperty("MSG.ERROR_LEYENDO_SIRENA","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_FORMATO_INVALIDO: // Comando con formato invalido
			res = diccio.getProperty("MSG.COMANDO_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_EJECUTANDO_COMANDOS: // ERROR obteniendo y ejecutando comandos desde lote_agente
			res = diccio.getProperty("MSG.ERROR_EJECUTANDO_COMANDOS","ERR:"+id);
			
			break;
		case Mensajes.ERROR_BORRANDO_COMANDOS_EJECUTADOS: // ERROR borrando comandos ejecutados del lote de comandos del reloj.
			res = diccio.getProperty("MSG.ERROR_BORRANDO_COMANDOS_EJECUTADOS","ERR:"+id);
			
			break;
		case Mensajes.ERROR_VACIANDO_COMANDOS_RELOJ: //error vaciando lista de comandos
			res = diccio.getProperty("MSG.ERROR_VACIANDO_COMANDOS_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_ERROR_EJECUCION: //error ejecutando comandos
			res = diccio.getProperty("MSG.COMANDO_ERROR_EJECUCION","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_CMD_NULO: //comando nulo
			res = diccio.getProperty("MSG.COMANDO_CMD_NULO","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_PARAM_NULO: //parametro nulo
			res = diccio.getProperty("MSG.COMANDO_PARAM_NULO","ERR:"+id);
			
			break;
		case Mensajes.NO_SE_RECIBIERON_PARAMETROS: //no se recibieron parametros
			res = diccio.getProperty("MSG.NO_SE_RECIBIERON_PARAMETROS","ERR:"+id);
			
			break;
		case Mensajes.COMANDO_AUTOMATICO_NO_SOPORTADO: //comando no soportado para agregar automaticamente
			res = diccio.getProperty("MSG.COMANDO_AUTOMATICO_NO_SOPORTADO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_PARSEANDO_PARAMETROS: //error parseando parametros
			res = diccio.getProperty("MSG.ERROR_PARSEANDO_PARAMETROS","ERR:"+id);
			
			break;
		case Mensajes.DIA_FORMATO_INVALIDO: //dia formato invalido
			res = diccio.getProperty("MSG.DIA_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.MES_FORMATO_INVALIDO: //mes formato invalido
			res = diccio.getProperty("MSG.MES_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.HORA_FORMATO_INVALIDO: //hora formato invalido
			res = diccio.getProperty("MSG.HORA_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.MIN_FORMATO_INVALIDO: //min formato invalido
			res = diccio.getProperty("MSG.MIN_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.FECHA_ERROR_PARSEO: //error parseando fecha
			res = diccio.getProperty("MSG.FECHA_ERROR_PARSEO","ERR:"+id);
			
			break;
		case Mensajes.FECHA_INVALIDA: //fecha invalida
			res = diccio.getProperty("MSG.FECHA_INVALIDA","ERR:"+id);
			
			break;
		case Mensajes.FECHA_PC_DIFF_FECHA_RELOJ: //fecha pc diff fecha reloj
			res = diccio.getProperty("MSG.FECHA_PC_DIFF_FECHA_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.ERROR_PARSEANDO_CANT_PERFILES: //error parseando cantidad de perfiles
			res = diccio.getProperty("MSG.ERROR_PARSEANDO_CANT_PERFILES","ERR:"+id);
			
			break;
		case Mensajes.PERFIL_FORMATO_INVALIDO: //perfil formato invalido
			res = diccio.getProperty("MSG.PERFIL_FORMATO_INVALIDO","ERR:"+id);
			
			break;
		case Mensajes.ERROR_VALIDANDO_REGISTRACION: //error validando registracion
			res = diccio.getProperty("MSG.ERROR_VALIDANDO_REGISTRACION","ERR:"+id);
			
			break;
		case Mensajes.ERROR_SIN_CONEXION_DB: //sin conexion a la DB
			res = diccio.getProperty("MSG.ERROR_SIN_CONEXION_DB","ERR:"+id);
			
			break;
		case Mensajes.ERROR_NO_HAY_DATOS_DEL_RELOJ: //no hay datos del reloj
			res = diccio.getProperty("MSG.ERROR_NO_HAY_DATOS_DEL_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.ERROR_OBTENER_DATOS_RELOJ: //error obteniendo datos del reloj
			res = diccio.getProperty("MSG.ERROR_OBTENER_DATOS_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.ERROR_CARGANDO_PROTOCOLO: //error cargando protocolo
			res = diccio.getProperty("MSG.ERROR_CARGANDO_PROTOCOLO","ERR:"+id);
			
			break;
		case Mensajes.NO_RECIBIO_ACK_PARA_LEER: //timeout ACK para leer registraciones	
			res = diccio.getProperty("MSG.NO_RECIBIO_ACK_PARA_LEER","ERR:"+id);
			
			break;
		case Mensajes.NO_HAY_REGISTRACIONES: //no hay registraciones	
			res = diccio.getProperty("MSG.NO_HAY_REGISTRACIONES","ERR:"+id);
			
			break;
		case Mensajes.ERROR_AGREGANDO_COMANDO_AL_RELOJ: //error agregando comandos al lote
			res = diccio.getProperty("MSG.ERROR_AGREGANDO_COMANDO_AL_RELOJ","ERR:"+id);
			
			break;
		case Mensajes.CANTIDAD_PARAMETROS_INVALIDA: //cantidad de parametros invalida
			res = diccio.getProperty("MSG.CANTIDAD_PARAMETROS_INVALIDA","ERR:"+id);
			
			break;
		case Mensajes.ERROR_ABRIENDO_CONN_DB: //error abriendo conexion
			res = diccio.getProperty("MSG.ERROR_ABRIENDO_CONN_DB","ERR:"+id);
			
			break;
		case Mensajes.ERROR_PARSEANDO_REGISTRACIONES: //error parseando registraciones
			res = diccio.getProperty("MSG.ERROR_PARSEANDO_REGISTRACIONES","ERR:"+id);
			
			break;
		case Mensajes.ERROR_GRABANDO_REGISTRACIONES: //error grabando registraciones
			res = diccio.getProperty("MSG.ERROR_GRABANDO_REGISTRACIONES","ERR:"+id);
			
			break;
		case Mensajes.ERROR_LEYENDO_RESP_D_TIMEOUT: //timeout leyendo respuesta D
			res = diccio.getProperty("MSG.ERROR_LEYENDO_RESP_D_TIMEOUT","ERR:"+id);
			
			break;
		default:
			res = "ERROR NO CARGADO: "+id;
		}
		
		return res;
	}

	/**
	 * Checks a user and password for the agent's company, then checks that the user's profile has
	 * at least one permission row. It returns 0 when both pass and -1 without a connection. It
	 * returns -2 when the user is unknown or that query fails, and -3 when no permission row
	 * exists or that query fails. A successful check writes to the task log who closed or stopped
	 * the agent.
	 */
	public int validarUsuarioClave(boolean cerrar,String user, String pass) throws RemoteException{
		Connection conn = AgenteServer.getConexionDB().getConexion();
		if (conn == null){
			return -1;
		}else{
			long perfil;
			
			try {
				PreparedStatement p = conn.prepareStatement(DbQuerys.VALIDAR_USUARIO);
				
				p.setLong(1, id_empresa);
				p.setString(2, user);
				p.setString(3, pass);
				
				ResultSet rs = p.executeQuery();
				if (rs != null){
					if (rs.next()){
						perfil = rs.getLong("id_perfil");
						String nombre = rs.getString("nombre");
						String apellido = rs.getString("apellido");
						
						// When closing, the line is forced so it is logged even if the loop is not
						// started.
						if (cerrar){
							logtarea("", diccio.getProperty("LOGIN_AG_CERRAR")+apellido+", "+nombre,true);
						}else{
							logtarea("", diccio.getProperty("LOGIN_AG_DETENER")+apellido+", "+nombre);
						}
					}else{
						rs.close();
						p.close();
						conn.close();
						
						return -2;
					}
					
					rs.close();
					p.close();
				}else{
					throw new Exception("RS NULL");
				}
			} catch (Exception e) {
				Log.outlog.error("Error al obtener los datos del usuario. "+e);
				
				try {
					conn.close();
				} catch (Exception e1) {}
				
				return -2;
			}

			try {
				conn.close();
			} catch (Exception e) {}
		
			
			// The profile found above drives the permission query on a new connection.
			Connection conn2 = AgenteServer.getConexionDB().getConexion();
			try {
				PreparedStatement p = conn2.prepareStatement(DbQuerys.VALIDAR_PERMISOS_USUARIO);
				
				p.setLong(1, perfil);
				p.setLong(2, id_empresa);
				
				ResultSet rs = p.executeQuery();
				if (rs != null){
					if (rs.next()){
						perfil = rs.getLong("id_opcion");
					}else{
						rs.close();
						p.close();
						conn2.close();
						
						return -3;
					}
					
					rs.close();
					p.close();
				}else{
					throw new Exception("RS NULL");
				}
			} catch (Exception e) {
				Log.outlog.error("Error al obtener los datos de los permisos. "+e);
				
				try {
					conn2.close();
				} catch (Exception e1) {}
				
				return -3;
			}

			try {
				conn2.close();
			} catch (Exception e) {}

		}
		
		return 0;
	}

	/**
	 * Queues an "add card with profile" command for the card on the given clock, using the
	 * schedule codes linked to the card holder's access profile on that clock. Nothing is queued
	 * when the card has no person, the profile has no codes on that clock, or a lookup fails.
	 */
	public void habilitarZonaAPB(long idReloj, String tarjeta){
		Log.outlog.info("HABILITAR (RELOJ/TARJETA): "+idReloj+"/"+tarjeta);
		long idPerfil = -1;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement pPersona = conn.prepareStatement(DbQuerys.OBTENER_PERSONA_TARJETA);
			
			pPersona.setString(1, Util.completarCampo(tarjeta, (String)paramGeneral.get("digitos_tarjeta")));
			pPersona.setLong(2, id_empresa);
			
			ResultSet rsPersona = pPersona.executeQuery();
			if (rsPersona == null){
				Log.outlog.error("Error obteniendo persona en Zona APB (RS NULL)");
				
				try {
					conn.close();
				} catch (Exception e) {}
				
				return;
			}
			
			if (rsPersona.next()){
				// The access profile of the first person found for the card is the one used.
				idPerfil = rsPersona.getLong("id_perfil_acceso");
			}else{
				Log.outlog.info("No hay una persona asociada a la tarjeta en Zona APB: "+tarjeta);
				
				try {
					conn.close();
				} catch (Exception e) {}
				
				return;
			}
			
			pPersona.close();
			rsPersona.close();
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo persona en Zona APB: "+e);
			
			try {
				conn.close();
			} catch (Exception e1) {}
			
			return;
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		Connection conn2 = AgenteServer.getConexionDB().getConexion();
		String codigos = "";
		
		try {
			boolean hayCodigos = false;
			PreparedStatement pHorario = conn2.prepareStatement(DbQuerys.OBTENER_HORARIOS_PERSONA);
			pHorario.setLong(1, idReloj);
			pHorario.setLong(2, idPerfil);
			ResultSet rsHorarios = pHorario.executeQuery();
			
			if (rsHorarios != null){
				while(rsHorarios.next()){
					hayCodigos = true;
					
					// Codes are concatenated, so the codes "A" and "B" give "AB".
					codigos += rsHorarios.getString("codigo");
				}
				
				if (!hayCodigos){
					Log.outlog.info("No hay horarios asociados al perfil/reloj en Zona APB: "+tarjeta+"("+idReloj+"/"+idPerfil+")");
					
					try {
						conn2.close();
					} catch (Exception e) {}
					
					return;
				}
				
				pHorario.close();
				rsHorarios.close();
			}else{
				Log.outlog.error("Error obteniendo horarios asociados al perfil/reloj en Zona APB (RS NULL)");
				
				try {
					conn2.close();
				} catch (Exception e) {}
				
				return;
			}
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo horarios asociados al perfil/reloj en Zona APB: "+e);
			
			try {
				conn2.close();
			} catch (Exception e1) {}
			
			return;
		}

		try {
			conn2.close();
		} catch (Exception e) {}
		
		long orden = this.maximosLoteComandos(idReloj);
		long maxIdLote = 0;
		
		try {
			maxIdLote = Util.getMaxLote();
		} catch (Exception e) {}
		
		orden++;
		String p2 = "";
		String p1 = "";
		
		// One code is sent with "0" as the second profile, and two codes are split into two. With
		// three or more codes a line is logged and both profile values stay empty.
		if (codigos.length()==1){
			p1 = codigos;
			p2 = "0";
		}else if (codigos.length()==2){
			p1 = codigos.substring(0,1);
			p2 = codigos.substring(1,2);
		}else{
			Log.outlog.info("Error en los perfiles a enviar en Zona APB"+codigos);
		}
				
		// The params are the card, p1 and p2 joined with SEP_PARAMS; for example, card 00012 with
		// codes "AB" joins "00012", "A" and "B".
		this.reasignarComandoLote(maxIdLote,idReloj,Comandos.OP_ALTA_TARJETA_PERFIL,tarjeta+Comandos.SEP_PARAMS+p1+Comandos.SEP_PARAMS+p2,orden);
		
	}

	/**
	 * Queues a card removal on the clock after its highest queued order.
	 */
	public void inhabilitarZonaAPB(long idReloj, String tarjeta){
		Log.outlog.info("IN-HABILITAR (RELOJ/TARJETA): "+idReloj+"/"+tarjeta);
		
		long orden = this.maximosLoteComandos(idReloj);
		long maxIdLote = 0;
		
		try {
			maxIdLote = Util.getMaxLote();
		} catch (Exception e) {}
		
		orden++;
		
		this.reasignarComandoLote(maxIdLote,idReloj,Comandos.OP_BAJA_TARJETA,tarjeta,orden);
	}

	/**
	 * Returns the id of the first person holding the normalized card, or -1 when none exists or
	 * the lookup fails.
	 */
	public long obtenerPersona(String tarjeta){
		long idPersona = -1;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement pPersona = conn.prepareStatement(DbQuerys.OBTENER_PERSONA_TARJETA);
			
			pPersona.setString(1, Util.completarCampo(tarjeta, (String)paramGeneral.get("digitos_tarjeta")));
			pPersona.setLong(2, id_empresa);
			
			ResultSet rsPersona = pPersona.executeQuery();
			if (rsPersona != null){
				if (rsPersona.next()){
					idPersona = rsPersona.getLong("id_persona");
				}else{
					Log.outlog.info("No hay una persona asociada a la tarjeta en obtenerPersona: "+tarjeta);
				}
			
				rsPersona.close();
				pPersona.close();
			}else{
				Log.outlog.error("Error obteniendo persona en obtenerPersona (RS NULL)");
			}
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo persona en obtenerPersona: "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return idPersona;		
	}
	
	/**
	 * Appends every batch row of the clock to rj.loteComandos and returns the highest order seen,
	 * or 0 for an empty batch or on failure.
	 */
	private Long cargarLoteComandos(RelojManager rj){
		Long maxOrden = 0L;
		Long maxOrdenAux = 0L;
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_LOTE_RELOJ);
			p.setLong(1, rj.id_reloj);
			
			ResultSet rs = p.executeQuery();
			if (rs != null){
				while (rs.next()){
					ComandoLote cl = new ComandoLote();
					cl.setIdLote(rs.getLong("id_lote"));
					cl.setIdReloj(rs.getLong("id_reloj"));
					cl.setOrden(rs.getLong("orden"));
					cl.setCmd(rs.getString("cmd"));
					cl.setParams(rs.getString("params"));
					
					rj.loteComandos.add(cl);
					
					maxOrdenAux = cl.getOrden();
					if (maxOrdenAux > maxOrden){
						maxOrden = maxOrdenAux;
					}
				}
				
				rs.close();
			}else{
				Log.outlog.error("Error obteniendo Lote del Reloj("+rj.id_reloj+"). RS NULL");
			}
		} catch (Exception e) {
			Log.outlog.error("Error cargando lote del reloj ("+rj.id_reloj+"): "+e);
			logtarea(rj.id_fabrica+"-"+rj.descripcion, diccio.getProperty("AGENTE.ERROR_EJECUTANDO_COMANDOS"));
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return maxOrden;
	}

	/**
	 * Deletes the batch row matching all five fields; failures are only logged.
	 */
	public void borrarComandoLote(long idLote, long idReloj, String cmd, String params, long orden){
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p = conn.prepareStatement(DbQuerys.BORRAR_COMANDO_LOTE);

			p.setLong(1, idLote);
			p.setLong(2, idReloj);
			p.setString(3, cmd);
			p.setString(4, params);
			p.setLong(5, orden);
			
			p.executeUpdate();
		} catch (Exception e) {
			Log.outlog.error("Error borrando comando lote ("+idLote+"/"+idReloj+"/"+cmd+"/"+params+"/"+orden+"): "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
	}

	/**
	 * Inserts a command into the clock's batch at the given order. On SQL Server the batch id is
	 * not passed; on other databases maxIdLote is.
	 */
	public void reasignarComandoLote(long maxIdLote, long idReloj, String cmd, String params, long orden){
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			if (ConexionDB.isSqlServer()){
				PreparedStatement p = conn.prepareStatement(DbQuerys.REASIGNAR_COMANDO_LOTE_SQL_SERVER);

				p.setLong(1, idReloj);
				p.setString(2, cmd);
				p.setString(3, params);
				p.setLong(4, orden);
				
				p.executeUpdate();
				
				p.close();
			}else{
				PreparedStatement p = conn.prepareStatement(DbQuerys.REASIGNAR_COMANDO_LOTE);

				p.setLong(1, maxIdLote);
				p.setLong(2, idReloj);
				p.setString(3, cmd);
				p.setString(4, params);
				p.setLong(5, orden);
				
				p.executeUpdate();
				
				p.close();
			}
		} catch (Exception e) {
			Log.outlog.error("Error reasignando comando lote ("+maxIdLote+"/"+idReloj+"/"+cmd+"/"+params+"/"+orden+"): "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
	}	

	/**
	 * Highest queued order for a clock, or 0 when its batch is empty or the query fails. Callers
	 * add one to place a new command last.
	 */
	private Long maximosLoteComandos(long idReloj){
		Long maxOrden = 0L;
		Long maxOrdenAux = 0L;
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_LOTE_RELOJ);
			p.setLong(1, idReloj);
			
			ResultSet rs = p.executeQuery();
			if (rs != null){
				while (rs.next()){
					maxOrdenAux = rs.getLong("orden");
					if (maxOrdenAux > maxOrden){
						maxOrden = maxOrdenAux;
					}
				}
				
				rs.close();
			}else{
				Log.outlog.error("Error obteniendo MAXIMOS del Lote del Reloj("+idReloj+"). RS NULL");
			}
			
			p.close();
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo MAXIMOS del lote del reloj ("+idReloj+"): "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return maxOrden;
	}

	/**
	 * Returns the person id, access profile id and person type id for the card, each -1 when not
	 * found.
	 */
	public Long[] obtenerDatosPersona(String tarjeta){
		Long[] rpta = {-1L,-1L,-1L};
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement pPersona = conn.prepareStatement(DbQuerys.OBTENER_PERSONA_TARJETA);
			
			pPersona.setString(1, Util.completarCampo(tarjeta, (String)paramGeneral.get("digitos_tarjeta")));
			pPersona.setLong(2, id_empresa);
			
			ResultSet rs = pPersona.executeQuery();
			if (rs != null){
				if (rs.next()){
					rpta[0]=rs.getLong("id_persona");
					rpta[1]=rs.getLong("id_perfil_acceso");
					rpta[2]=rs.getLong("id_tipo_persona");
				}
			
				rs.close();
			}
			
			pPersona.close();
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo persona en obtenerPersona: "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return rpta;		
	}
	
	/**
	 * Returns the type's baja_por_salida value. It returns an empty string when the type is not
	 * found or the query fails, and null when the column itself is null.
	 */
	public String obtenerDatosTipoPersona(long idTipoPersona){
		String bajaPorSalida = "";
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			PreparedStatement tPersona = conn.prepareStatement(DbQuerys.OBTENER_BAJA_POR_SALIDA);
			
			tPersona.setLong(1, idTipoPersona);
			
			ResultSet rs = tPersona.executeQuery();
			if (rs != null){
				if (rs.next()){
					bajaPorSalida=rs.getString("baja_por_salida");
				}
			
				rs.close();
			}
			
			tPersona.close();
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo tipo persona en obtenerTipoPersona: "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
		
		return bajaPorSalida;		
	}

	/**
	 * Closes the person's open presence by writing the exit clock and time. The row is identified
	 * by person, entry clock and entry time, taken from the first open presence found; without an
	 * open presence nothing changes.
	 */
	public void grabarEgreso(long idPersona, long id_empresa, long id_reloj_egreso, Timestamp fecha_egreso){
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {

			PreparedStatement pres = conn.prepareStatement(DbQuerys.OBTENER_PRESENTE_SIN_SALIDA);
			pres.setLong(1, id_empresa);
			pres.setLong(2, idPersona);
			ResultSet rs_pres=pres.executeQuery();
			
			if (rs_pres != null){
				if (rs_pres.next()){
					long idRelojIngreso = rs_pres.getLong("id_reloj_ingreso");
					Timestamp fechaIngreso = rs_pres.getTimestamp("fecha_ingreso");
					
					PreparedStatement ps_act=conn.prepareStatement(DbQuerys.REGISTRAR_EGRESO_PRESENTE);
					ps_act.setLong(1, id_reloj_egreso); 
							
					ps_act.setTimestamp(2, fecha_egreso);
					
					ps_act.setLong(3, idPersona);
					ps_act.setLong(4,idRelojIngreso);
					ps_act.setTimestamp(5, fechaIngreso);
					ps_act.executeUpdate();
							
					ps_act.close();
				}else{
					Log.outlog.info("La persona no esta registrada como presente, no puede grabarse el egreso ("+idPersona+"). (!RS NEXT)");
				}
				
				rs_pres.close();
				pres.close();
			}else{
				Log.outlog.info("Error obteniendo la persona persona presente sin salida("+idPersona+"). (RS NULL)");
			}

			} catch (SQLException e) {
				Log.outlog.info("Error registrando el egreso ("+idPersona+"): "+e);
			}
			
		try {
			conn.close();
		} catch (Exception e) {}
		
	}

	/**
	 * Opens a presence for the person only when no open one exists, so a second entry before an
	 * exit is not recorded.
	 */
	public void grabarIngreso(long idPersona, long id_empresa, long id_reloj_ingreso, Timestamp fecha_ingreso, String tarjeta){
		Connection conn = AgenteServer.getConexionDB().getConexion();
		try {
			Log.outlog.info("************* "+fecha_ingreso);
			
			PreparedStatement pres = conn.prepareStatement(DbQuerys.OBTENER_PRESENTE_SIN_SALIDA);
			pres.setLong(1, id_empresa);
			pres.setLong(2, idPersona);
			ResultSet rs_pres=pres.executeQuery();
			
			if (rs_pres != null){
				if (!rs_pres.next()){
					PreparedStatement ps_act = conn.prepareStatement(DbQuerys.REGISTRAR_INGRESO_PRESENTE);
					ps_act.setLong(1, idPersona);
					ps_act.setLong(2, id_reloj_ingreso);
					ps_act.setTimestamp(3, fecha_ingreso);
					ps_act.setString(4, tarjeta);
					
					ps_act.executeUpdate();
				}else{
					Log.outlog.info("La persona ya esta registrada como presente, no se graba el ingreso ("+idPersona+"). (RS NEXT)");
				}
				
				rs_pres.close();
			}else{
				Log.outlog.info("Error obteniendo la persona persona presente sin salida("+idPersona+"). (RS NULL)");
			}
			
			pres.close();
		} catch (SQLException e) {
			Log.outlog.info("Error registrando el ingreso ("+idPersona+"): "+e);
		}
		
		try {
			conn.close();
		} catch (Exception e) {}
	}

	@Override
	public Map<String, Integer> getHashRelojes() throws RemoteException {
		Map<String, Integer> ret = new Hashtable<String, Integer>();
		
		for(Enumeration<String> e = relojes.keys(); e.hasMoreElements();){
			String key = e.nextElement();
			RelojManager rm = relojes.get(key);
			
			ret.put(key, rm.getComunicacionRemota());
		}
		
		return ret;
	}
	
	/**
	 * Unbinds the RMI name, unexports the registry and resets the agent fields to the same
	 * defaults used when columns are empty, ready for a later iniciarServicio. relojes and
	 * paramGeneral are left as they are.
	 */
	public void detenerServicio()throws RemoteException {
		try{
			Naming.unbind("rmi://" + rmi_ip + ":" + rmi_puerto + "/" + "AgenteService");
		}catch(Exception e){}
		
		try{
			UnicastRemoteObject.unexportObject(registry, true);
			
			registry = null;
		}catch(Exception e){}
		
		id_agente = 0;
		id_empresa = 0;
		id_tipo_agente = 0;
		estacion = "";
		rmi_ip = "";
		rmi_puerto = 0;
		max_comandos = 0;
		log_dir = ".";      
        verificar_clave = false;
        consola_activa = false;
        consola_filas = 0;      
        tipo_ejecucion = 0;
        tipo_agente = 0;
        dias_ejecucion = "";
        hora_inicio = null;
        hora_fin = null;
		tipo_frecuencia_prog ="";
        frecuencia_prog = 0;
        guardar_log = false;
        reg_error_log = "reg_error.txt";
        tareas_log = "tareas_log.txt";
        comunicacion_log = Log.nombreArchivoComunicacionLog;
        envia_reg_mail = false;
        envia_reg_ftp = false;
        envia_alertas_mail = false;
        mail_destino_tareas = "";
        mail_remitente = "";
        
        depurarLogRegErroneas = false;
        depurarLogTareas = false;  
        depurarLogRegistrador = false;
        depurarLogGeneral = false;
        cantidadDiasDepuracion = 0;
        horaDepuracion = "";
        depurar = false;
        fechaUltimaDepuracion = null;
        no_insertadas_log = Log.nombreArchivoFichadasNoInsertadasLog;
        depurarLogNoInsertadas = false;
        depurarLogComunicacion = false;         
	}
	
	public long getIdAgente()throws RemoteException {
		return id_agente;
	}
	
	public long getIdEmpresa(){		
		return id_empresa;
	}
	
	/**
	 * Raw duplicate-removal flag from paramGeneral, or null when it is not set.
	 */
	public String getEliminarDuplicadas(){
		return (String)paramGeneral.get("elimina_reg_duplicadas");
	}
	
	/**
	 * Duplicate window in minutes, or 0 when it is missing or not numeric.
	 */
	public int getDiferenciaDuplicadas(){
		int diff_dup;
		try {
			diff_dup = Integer.parseInt((String)paramGeneral.get("diff_duplicadas"));
		} catch (Exception e) {
			Log.outlog.error("Error obteniendo valor de diff_duplicadas: "+e);
			diff_dup = 0;
		}
		
		return diff_dup;
	}
	
	/**
	 * Returns the live object rather than a copy, so changes made by callers affect the agent.
	 */
	public Properties getParamGeneral(){
		return paramGeneral;
	}

	@Override
	public String getStringRmiPuerto() {
		String rpta="";
		try {
			rpta=""+rmi_puerto;
		} catch (Exception e) {
		}
		return rpta;
	}
}
