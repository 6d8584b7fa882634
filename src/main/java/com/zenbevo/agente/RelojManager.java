package com.zenbevo.agente;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads one clock's configuration and command templates from the database and sends protocol
 * commands over the chosen link. Every command method requires a successful cargar and conectar
 * first.
 */
public class RelojManager {
	//cantidad de reintentos de lectura de lotes de registraciones con errores
	public static final int CANTIDAD_REINTENTOS_LECTURA_LOTE_REGISTRACION = 3; 	
	//variables para reintentos de lectura de lotes de registraciones con errores
	public HashSet<String> hsRegErroneasLote = new HashSet<String>();
	public int nroReintentoRegErroneaLote = 0;	
	
	
	LoggerFileAgente rjlog;	

	//Tipos de comunicacion
	public static final int COMM_SERIAL = 1;
	public static final int COMM_TCP = 2;
	public static final int COMM_MODEM = 3;
	
	public static final int DIGITOS_DEFAULT = 5;
	public static final int MAX_SIRENAS = 32;

	//Tipos de reloj
	public static final int TIPO_OPTUM = 1;
	public static final int TIPO_CHEKIN = 2;
	public static final int TIPO_RUGBY = 3;
	public static final int TIPO_TEMPUS = 4;
	public static final int TIPO_PUNTO_ENTRADA = 5;	
	public static final int TIPO_CHEKINXXI = 9;	
	public static final int TIPO_CHEKINW34 = 10; 
	public static final int TIPO_CRONOS_FC = 11;
	public static final int TIPO_CRONOS_FP = 12;
	public static final int TIPO_CRONOS_VL = 13;
        public static final int TIPO_MOBILE = 14;
	
    //MODOS DE TRABAJO TARJETA	
	public static final int MODO_TARJETA_CHEKIN_34 = 1;
	public static final int MODO_TARJETA_COMPATIBILIDAD_5 = 2;
	
	//pattern para rotacion de nombre de archivo de la forma ag_reloj.YYYY-MM-dd-HH
	public static final String PATTERN = "'.'yyyy-MM-dd-HH";

	//Comunicacion con el lector
	private Comunicacion comunicacion;

	//Propiedades del reloj
	public long id_reloj;
	public String id_fabrica;
	public int tipo_comunicacion;
	public int tipo_reloj;
	public boolean activo;
	public boolean filtro;
	public boolean actualizar_hora;

	public String socket_host;
	public int socket_port;
	public String serial_port;
	public int maxreintentos;
	public int reintentos_error_comunicacion;
	public int reintentos_error_fueraHora;
	public int reintentos_error_registros;
	public int reintentos_max_comunicacion;
	public int reintentos_max_fueraHora;
	public int reintentos_max_registros;
	public int velocidad;
	public int timeout_read;
	public int timeout_conn;
	public int maxcomandos;
	public int diferencia_hora_pc;
	public boolean envia_reg_mail;
	public boolean envia_reg_ftp;
	public String mail_destino;
	public String ftp_login;
	public String ftp_clave;
	public String telefono;	
	public boolean domingoUno;
	public boolean controlaPermanencia;

	public boolean participaAPB;
	
	public int digitos_tarjeta;

	//Path al archivo de registraciones del reloj (Lob con sockets).
	public String arch_log;

	//Cantidad de registraciones en el reloj
	public int cantRegistraciones;
	
	//Espera en minutos entre consultas autom. al id_reloj (Lob con sockets)
	public int delay_ejec_auto=20;
	
	/**
	 * Stays at -1 until setComunicacionRemota sets it.
	 */
	private int comunicacionRemota=-1;
	
	//Protocolo para las operaciones
	private Hashtable<String, String> protocolo;	
	
	//Lote de comandos
	public Vector<ComandoLote> loteComandos;
	
	//Flag para determinar si se cargo el protocolo
	private boolean protocoloCargado = false;
	
	//descripcion
	public String descripcion;
	
	//desactiva el envio del comando D de inicializacion (Chekin W34) cuando es distinto de "N"
	public String desactivar_inid;	
	
	//Borrar los registros al descargar
	public boolean borrar_al_descargar;	
	
	/**
	 * Contructor del manager
	 */
	public RelojManager(){
		loteComandos = new Vector<ComandoLote>();
		reintentos_error_comunicacion = 0;
		reintentos_error_fueraHora = 0;
		reintentos_error_registros = 0;
	}	
	
	public long getId(){
		return id_reloj;		
	}
	
	public void log(String msg){
		System.out.println(msg);
	}
	
	public int getCantRegistraciones(){
		return cantRegistraciones;
	}
	
	public LoggerFileAgente getLogger(){
		return rjlog;
	}
	
	/**
	 * Carga las propiedades de un reloj dado su id y el Properties.
	 * @param id_r
	 * @param max_comandos
	 * @param paramGral
	 * @return
	 */
	public int cargar(long id_r, int max_comandos, Properties paramGral, String ag_log){
		this.id_reloj = id_r;	
		Log.outlog.info("Cargando reloj:  " + this.id_reloj);
		// Returns 0 on success or a Mensajes code. Flags read from the database are true only for
		// the exact value "S".
		Connection conn = AgenteServer.getConexionDB().getConexion();
		if (conn == null) {
			Log.outlog.error("Conexion a la base NULL.");
				return Mensajes.ERROR_SIN_CONEXION_DB;
		}
		
		//Obtiene los datos del reloj
		try
		{
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_RELOJ);		
			p.setLong(1, this.id_reloj);
			ResultSet rs = p.executeQuery();
			
			if (rs == null || !rs.next()) {
				Log.outlog.error("La consulta no devolvio datos.");
				try{
					rs.close();
					p.close();						
					conn.close();
					return Mensajes.ERROR_NO_HAY_DATOS_DEL_RELOJ;
				}catch(Exception e){
					return Mensajes.ERROR_NO_HAY_DATOS_DEL_RELOJ;
				}
			}
					
			this.id_fabrica = rs.getString("id_fabrica");
			this.velocidad = rs.getInt("velocidad");
			this.activo = "S".equals(rs.getString("activo"));
			this.filtro = "S".equals(rs.getString("filtro"));
			this.actualizar_hora = "S".equals(rs.getString("actualizar_hora"));
			
			this.maxcomandos = max_comandos;
			this.tipo_comunicacion = rs.getInt("id_tipo_comunicacion");
			this.tipo_reloj = rs.getInt("id_tipo_reloj");
			this.serial_port = rs.getString("puerto_serie");
			this.socket_host = rs.getString("ip_tcp");
			this.socket_port = rs.getInt("puerto_tcp");
			this.arch_log = rs.getString("archivo_reg");				
			this.telefono = rs.getString("telefono_modem");		
			
			if(rs.getString("descripcion") != null)
				this.descripcion = rs.getString("descripcion").trim();
			else
				this.descripcion = "";
			
			if(rs.getString("desactivar_inid") != null)
				this.desactivar_inid = rs.getString("desactivar_inid").trim();
			else
				this.desactivar_inid = "";	

			// Records are deleted on download unless the column is exactly "N". A null column also
			// means true.
			if(rs.getString("borrar_al_descargar") != null)
				this.borrar_al_descargar = !"N".equals(rs.getString("borrar_al_descargar"));
			else
				this.borrar_al_descargar = true;				
			
			// Timeouts are configured in seconds and stored in milliseconds, so timeout_tcp=30
			// gives 30000. A missing or non-numeric property throws, and cargar then returns
			// ERROR_OBTENER_DATOS_RELOJ. Any other communication type leaves timeout_conn
			// unchanged.
			if (this.tipo_comunicacion == RelojManager.COMM_SERIAL)
				this.timeout_conn = 1000 * Integer.parseInt(paramGral.getProperty("timeout_serie"));
			else if (this.tipo_comunicacion == RelojManager.COMM_TCP)
				this.timeout_conn = 1000 * Integer.parseInt(paramGral.getProperty("timeout_tcp"));
			else if (this.tipo_comunicacion == RelojManager.COMM_MODEM)
				this.timeout_conn = 1000 * Integer.parseInt(paramGral.getProperty("timeout_modem"));
			
			this.timeout_read = 1000 * Integer.parseInt(paramGral.getProperty("timeout_lectura"));
			this.maxreintentos = Integer.parseInt(paramGral.getProperty("reintentos"));
			this.diferencia_hora_pc = Integer.parseInt(paramGral.getProperty("diff_hora_pc_reloj"));
			this.envia_reg_mail = "S".equals(rs.getString("envia_reg_mail"));
			this.envia_reg_ftp = "S".equals(rs.getString("envia_reg_ftp"));
			this.mail_destino = rs.getString("mail_destino");
			this.ftp_login = rs.getString("ftp_login");
			this.ftp_clave = rs.getString("ftp_clave");
			this.domingoUno = "S".equals(rs.getString("domingo_uno"));
			this.controlaPermanencia = "S".equals(rs.getString("controla_permanencia"));
			
			PreparedStatement pTipoReloj = conn.prepareStatement(DbQuerys.OBTENER_TIPO_RELOJ);
			pTipoReloj.setInt(1, tipo_reloj);
			ResultSet rsTipoReloj = pTipoReloj.executeQuery();			
			if (rsTipoReloj == null || !rsTipoReloj.next()) {
				Log.outlog.error("La consulta del tipo de reloj no devolvio datos.");
				try{
					rs.close();
					p.close();	
					rsTipoReloj.close();
					pTipoReloj.close();
					conn.close();
					return Mensajes.ERROR_NO_HAY_DATOS_DEL_RELOJ;
				}catch(Exception e){
					return Mensajes.ERROR_NO_HAY_DATOS_DEL_RELOJ;
				}
			}
			
			this.digitos_tarjeta = rsTipoReloj.getInt("digitos_tarjeta");
			
			try{
				rsTipoReloj.close();
				pTipoReloj.close();
			}catch(Exception e){
			}
			
			
			// rjlog is created only when archivo_reg is non-empty. Otherwise getLogger returns
			// whatever rjlog held before.
			if(arch_log!= null && !"".equals(arch_log))
			{	this.rjlog = new LoggerFileAgente(ag_log,arch_log,LoggerFileAgente.patternRegistrador);
			}
			
			rs.close();
			p.close();						
		}catch (Exception e){
			Log.outlog.error("Error al obtener los datos del Reloj: " + e);
			try{
				conn.close();
			}catch(Exception ce){
			}
			return Mensajes.ERROR_OBTENER_DATOS_RELOJ;
		}
		
		try{
			conn.close();
		}catch(Exception e){
		}

		// The connection is closed before this point because verificarParticipaAPB and
		// cargarProtocolo each open and close their own.
		this.participaAPB = this.verificarParticipaAPB(this.id_reloj);		
		Log.outlog.error("participaAPB="+this.participaAPB);

		// The count is reset on every load and only set again by inicializarRegistrador, so
		// leerRegistraciones returns NO_HAY_REGISTRACIONES until then.
		this.cantRegistraciones = 0;
		if( 0 != this.cargarProtocolo() ){
			Log.outlog.error("Error cargando el protocolo");
			return Mensajes.ERROR_CARGANDO_PROTOCOLO;
		}
		
		return 0;		
	}
	
	
	/**
	 * Obtiene el protocolo de las operaciones desde la Base.
	 * @return
	 */
	public int cargarProtocolo(){
		// The table is replaced before querying, so any earlier entries are gone even when this
		// load fails.
		protocolo = new Hashtable<String, String>();
		Connection conn = AgenteServer.getConexionDB().getConexion(); 
		if (conn == null) {
			return -1;
		}
		try
		{
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_PROTOCOLO);			
			// TIPO_TEMPUS reuses the protocol rows of type 1 (TIPO_OPTUM).
			if (this.tipo_reloj == this.TIPO_TEMPUS)
				p.setInt(1, 1);
			else
				p.setInt(1, this.tipo_reloj);
				
			ResultSet rs = p.executeQuery();
			if (rs == null) {
				Log.outlog.error("La consulta es nula. RS NULL.");
				try{
					conn.close();
					return -2;
				}catch(Exception e){
					return -2;
				}
			}
			
			while(rs.next()){
				// A repeated operacion keeps the last row read. Hashtable rejects null keys and
				// values, so a row with a null operacion or mensaje throws and ends in -3.
				protocolo.put(rs.getString("operacion"), rs.getString("mensaje"));
			}
			rs.close();
			p.close();		
		}catch (Exception e){
			Log.outlog.error("Error al obtener los datos del Protocolo: " + e);
			try{
				conn.close();
			}catch(Exception ce){
			}			
			return -3;
		}
		
		try{
			conn.close();
		}catch(Exception e){
		}			
				
		// Return codes: -1 no connection, -2 null result set, -3 query error, -4 no rows. Only a
		// full success sets protocoloCargado.
		if(this.protocolo == null || this.protocolo.isEmpty()){
			Log.outlog.error("El protocolo esta vacio.");
			return -4;			
		}
		
		this.protocoloCargado = true;
		return 0;
	}
	
	
	/**
	 * Realiza la conexion segun el tipo de 
	 * comunicacion indicado en la configuracion del reloj.
	 * @return
	 */
	public int conectar(){
		int res = 0;
		// id_reloj is 0 until cargar has run. Every call builds a new Comunicacion and returns the
		// result of abrir.
		if (this.id_reloj == 0)
			return Mensajes.RELOJ_SIN_DATOS_CARGADOS;
						
			switch(this.tipo_comunicacion){
			case RelojManager.COMM_SERIAL:
				this.comunicacion = new ComunicacionSerial(serial_port, velocidad, timeout_read, timeout_conn, maxreintentos);
				break;
			case RelojManager.COMM_TCP:
				this.comunicacion = new ComunicacionTcp(socket_host, socket_port, timeout_read, timeout_conn, maxreintentos);
				break;
			case RelojManager.COMM_MODEM:
				this.comunicacion = new ComunicacionModem(telefono, serial_port, velocidad, timeout_read, timeout_conn, maxreintentos);
				break;
			default:
				return Mensajes.TIPO_COMUNICACION_INVALIDA;
			}
			
			res = this.comunicacion.abrir();
		return res;
	}
	
	
	/**
	 * Cierra la comunicacion activa.
	 * @return
	 */
	public int desconectar(){
		// Requires a prior conectar on this instance, since comunicacion is only assigned there.
		return this.comunicacion.cerrar();
	}
	
	/**
	 * Replaces only the first occurrence found at or after ind_f. When nothing is found, the
	 * result is texto from ind_f onward, without the part before ind_f.
	 */
	public static String reemplazar_str_primero(String texto, String areemplazar, String reemplazo, int ind_f){
		int ind = 0;
		String ret_texto = "";
		if( (ind = texto.indexOf(areemplazar, ind_f)) != -1){
			ret_texto += texto.substring(0, ind);
			ret_texto += reemplazo;
			ind_f = ind + areemplazar.length();
		}
		
		ret_texto += texto.substring(ind_f);

		return ret_texto;		
	}	
	
	/**
	 * Builds a placeholder of dt consecutive 'T' characters and replaces it with the card number.
	 * The template's run of T's must be exactly dt long. For example, with dt=5 a run of six T's
	 * keeps one T. Because reemplazar_str truncates, a card longer than dt keeps its last dt
	 * digits. A shorter card is not zero-padded.
	 */
	public static String reemplazar_str_tarjeta(int dt, String texto, String reemplazo){
		String areemplazar = "";
		for(int i=0; i<dt; i++)
			areemplazar += "T";
		
		return RelojManager.reemplazar_str(texto, areemplazar, reemplazo);
	}
	
	
	/**
	 * Puts reemplazo in place of every occurrence of areemplazar, scanning left to right. The
	 * search resumes just after each placeholder in the original text, so text that was just
	 * inserted is never searched again within the same call. A later call can still match it, so
	 * the order of successive calls matters.
	 */
	public static String reemplazar_str(String texto, String areemplazar, String reemplazo){
		int ind = 0;
		int ind_f = 0;
		String ret_texto = "";
		String reemplazoOk = "";
		
		// A replacement longer than the placeholder keeps only its rightmost characters, so the
		// message keeps its length. For example, placeholder "HH" with "0915" gives "15", and
		// placeholder "TTTTT" with "0012345" gives "12345". A shorter replacement is inserted as
		// is, with no padding, so the message gets shorter.
		if(areemplazar.length() < reemplazo.length()){		
			int dif = reemplazo.length() - areemplazar.length();
			reemplazoOk = reemplazo.substring(dif);
		}else
			reemplazoOk = reemplazo;
		
		while((ind = texto.indexOf(areemplazar, ind_f)) != -1){
			ret_texto += texto.substring(ind_f, ind);
			ret_texto += reemplazoOk;
			ind_f = ind + areemplazar.length();			
		}
		
		ret_texto += texto.substring(ind_f);

		return ret_texto;		
	}
	
	
	/**
	 * Modifica la fecha y hora del reloj.
	 * Formato: N011260TAAMMDDWHHII\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (T es el caracter 0)
	 * (AAMMDD es la fecha (210403 por el 03-abril-2021))
	 * (W es el dia de la semana (por ej. 1(domingo) al 7(sabado)))
	 * (HHII es la hora y minutos)
	 * \r es el caracter CR.
	 * y devuelve ACK o NAK
	 * @param fecha
	 * @param dia
	 * @param hora
	 * @return int
	 */
	public int modificarFechaHora(String fecha, String dia, String hora, String min){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = null;		
		msg = this.protocolo.get(Comandos.OP_FECHA_HORA);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
		
		byte res = 0;	
		
		Log.outlog.info("DIA ANTES=" + dia + " (domingoUno="+this.domingoUno+")");
		
		// The day number is converted when the clock counts Sunday as one, before it is
		// substituted into the message.
		if(this.domingoUno){
			dia = Util.convertirDiaPorDomingoUno(dia);
		}
		
		Log.outlog.info("DIA DESPUES=" + dia + " (domingoUno="+this.domingoUno+")");
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		msg = RelojManager.reemplazar_str(msg, "AAMMDD", fecha);
		msg = RelojManager.reemplazar_str(msg, "W", dia);
		msg = RelojManager.reemplazar_str(msg, "HH", hora);		
		msg = RelojManager.reemplazar_str(msg, "II", min);		
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);							
		return procesarACK(res, "modificarFechaHora");				
	}	
	
	
	/**
	 * Habilita todas las tarjetas en el reloj.
	 * Formato: N0114191\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (041 es el identificador de la operac.)
	 * (9 por todas las tarjetas.)
	 * 
	 * @return
	 * @return int
	 */
	public int habilitacionTotal(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_HAB_TOTAL);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		
		Log.outlog.info("HAB=" + msg);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "habilitacionTotal");		
	}	
	
	
	/**
	 * Inhabilita todas las tarjetas en el reloj.
	 * Formato: N0114190\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (041 es el identificador de la operac.)
	 * (9 por todas las tarjetas.)
	 * 
	 * @return
	 * @return int
	 */
	public int inhabilitacionTotal(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_INHAB_TOTAL);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		
		Log.outlog.info("INHAB=" + msg);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "inhabilitacionTotal");			
	}
	
	
	/**
	 * Borra todas las registraciones del reloj.
	 * Formato: N0111260\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (062 es el identificador de la operac.)
	 * 
	 * @return
	 * @return int
	 */
	public int borrarRegistraciones(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_BORRAR_REG);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);		
	
		// Waits 100 ms before sending. An interruption is ignored.
		try{
			Thread.sleep(100);
		}catch(Exception e){}
		
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		
		// The local count is cleared only when the clock confirms the deletion.
		if(res == Comunicacion.ACK)
			this.cantRegistraciones = 0;
		
		return procesarACK(res, "borrarRegistraciones");
	}	
	
	
	/**
	 * Da de alta una tarjeta.
	 * Formato: N0113279T8CD99\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (032 es el identificador de la operac.)
	 * (79 es la tarjeta a ser dada de alta.)
	 * (T es el caracter 0)
	 * (8C es el nivel y el nivel reverso)
	 * (D9 es un dia desfasado para el alta)
	 * 
	 * @return
	 * @return int
	 */
	public int altaTarjeta(String tarj){		
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_ALTA_TARJETA);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;

		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);		
		msg = RelojManager.reemplazar_str_tarjeta(this.digitos_tarjeta, msg, tarj);
		
		Log.outlog.info("ALTA_TARJ=" + msg);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "altaTarjeta");
	}	
	
	
	/**
	 * Da de baja una tarjeta. 
	 * Formato: N0113379T8CD99\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (033 es el identificador de la operac.)
	 * (79 es la tarjeta a ser dada de alta.)
	 * (T es el caracter 0)
	 * (8C es el nivel y el nivel reverso)
	 * (D9 es un dia desfasado para el alta)
	 * 
	 * @return
	 * @return int
	 */
	public int bajaTarjeta(String tarj){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_BAJA_TARJETA);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);		
		msg = RelojManager.reemplazar_str_tarjeta(this.digitos_tarjeta, msg, tarj);
		
		Log.outlog.info("BAJA_TARJ=" + msg);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "bajaTarjeta");			
	}
	
	
	/**
	 * Modifica el porcentaje de cacheo aleatorio.
	 * Formato: N0116480%%\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (064 es el identificador de la operac.)
	 * (80 (entre 0 y 100 pero con ceros a la izquierda))
	 * (%% es el porcentaje de cacheo)
	 * 
	 * @return
	 * @return int
	 */
	public int porcentajeCacheo(String porc){ 
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_PORC_CACHEO);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		msg = RelojManager.reemplazar_str(msg, "%%", porc);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "porcentajeCacheo");					
	}	
	
	
	/**
	 * Apaga el lector (Apagado virtual)
	 * Formato: N011260\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (062 es el identificador de la operac.)
	 * 
	 * @return
	 * @return int
	 */
	public int apagadoRegistrador(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_APAGAR);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "apagadoRegistrador");						
	}	
	
	
	
	
	/**
	 * Inicializa el registrador y devuelve la cantidad de registraciones que posee.
	 * Se efectuan dos envios:
	 * 	- Formato: N0112400\r
	 * 	  (N es un caracter de numeracion: por ej, A)
	 * 	  (041 es el identificador de la operac.)
	 * 	  (100 es un caracter de verificacion.)
	 *  - Formato: N011260\r
	 *    (N es un caracter de numeracion: por ej, A)
	 *    (062 es el identificador de la operac.)
	 * 
	 * @param regs
	 * @return
	 * @return int
	 */
	public int inicializarRegistrador(String[] regs){		
		// regs must hold at least two elements, or three when the D step runs. Responses A, B and
		// D are stored at indexes 0, 1 and 2. Each step stops at the first missing ACK or timeout,
		// where leerRespuesta marks a timeout with -1 in data[0].
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
				
		String msg = this.protocolo.get(Comandos.OP_INICIALIZAR_A);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		byte[] data = new byte[Comunicacion.BYTES_RES];
		String sdataA = "";
		String sdataB = "";
		String sdataD = "";
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);

		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		if(res != Comunicacion.ACK){
			Log.outlog.error("ERROR al RECIBIR ACK EN REGS (A): " + res);
			return procesarACK(res, "Incializar A");
		}				
		data = this.comunicacion.leerRespuesta();
		if(data[0] == -1){
			Log.outlog.debug("Error leyendo respuesta A. Timeout");
			return Mensajes.ERROR_LEYENDO_RESP_A_TIMEOUT;				
		}
			
		sdataA = new String(data);
		regs[0] = sdataA;
		
		// The ACK for response A is sent before the filter check, so the clock has it even when
		// validation then fails.
		this.comunicacion.enviarACK();
		
		//Validar datos de la registracion
		if(!this.comunicacion.validarFiltroRegistracion(data, this.filtro)){
			Log.outlog.error("Error validando registracion:" + sdataA);
			return Mensajes.ERROR_VALIDANDO_REGISTRACION;
		}			
		
		//Ahora se debe enviar el comando B.
		msg = this.protocolo.get(Comandos.OP_INICIALIZAR_B);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);		

		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		if(res != Comunicacion.ACK){
			Log.outlog.error("ERROR al RECIBIR ACK EN REGS (B): " + res);
			return procesarACK(res, "Inicializar B");
		}				

		data = this.comunicacion.leerRespuesta();
		if(data[0] == -1){
			Log.outlog.error("Error leyendo respuesta B. Timeout");
			return Mensajes.ERROR_LEYENDO_RESP_B_TIMEOUT;
		}
			
		sdataB = new String(data);
		regs[1] = sdataB;
		
		this.comunicacion.enviarACK();			

		//EN EL CASO DE CHEKIN W34 HAY QUE ENVIAR EL COMANDO D
		if( (this.tipo_reloj == RelojManager.TIPO_CHEKINW34) && (this.desactivar_inid != null) && this.desactivar_inid.trim().equalsIgnoreCase("N") ){

			// Reached only for TIPO_CHEKINW34 when desactivar_inid is "N", ignoring case and
			// surrounding spaces. Any other value, including empty, skips the D command.
			msg = this.protocolo.get(Comandos.OP_INICIALIZAR_D);
			if(msg == null)
				return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

			//buscar y sustituir los id en el mensaje de protocolo.					
			msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);		

			//Enviar mensaje por comunicacion
			this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
			
			res = this.comunicacion.leerACK(msg, this.tipo_reloj);
			if(res != Comunicacion.ACK){
				Log.outlog.error("ERROR al RECIBIR ACK EN REGS (D): " + res);
				return procesarACK(res, "Inicializar D");
			}				

			data = this.comunicacion.leerRespuestaIniD();
			if(data[0] == -1){
				Log.outlog.error("Error leyendo respuesta D. Timeout");
				return Mensajes.ERROR_LEYENDO_RESP_D_TIMEOUT;
			}
				
			sdataD = new String(data);
			regs[2] = sdataD;
			
			//SE PARSEA Y LOGUEA PARA OBTENER EL ESTADO DEL LECTOR
			try{
				// In response D, character 3 is the reader state and character 4 is the card mode.
				// A parse failure is only logged and does not abort the initialization.
				String estadoRegistrador = "ER=" + sdataD.substring(3, 4);
				String modoTarjeta = ", MT=" +  sdataD.substring(4, 5);
				Log.outlog.debug("DATOS DEL RELOJ W34: " + estadoRegistrador + modoTarjeta);
			}catch(Exception e){
				Log.outlog.error("ERROR PARSEANDO RESPUESTA INCIALIZACION (D): " + res);
			}
			
		}			
		
		try{
			// The record count is read from characters 11 to 15 of response B, so "00042" gives
			// 42. A short or non-numeric response returns ERROR_OBT_CANT_REGISTRACIONES.
			Log.outlog.info("CANT_STR_01="+sdataB.substring(11,16));
			this.cantRegistraciones = Integer.parseInt(sdataB.substring(11,16));				
		}catch(Exception e){
			Log.outlog.error("ERROR al OBTENER CANT: " +e);
			return Mensajes.ERROR_OBT_CANT_REGISTRACIONES;
		}				
		
		return 0;		
	}
	
	
	/**
	 * Lee las registraciones del reloj y las devuelve en el vector registraciones.
	 * Formato: N011260\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (062 es el identificador de la operac.)
	 * 
	 * @param registraciones
	 * @return
	 * @return int
	 */
	public int leerRegistraciones(Vector<String> registraciones){
		// The count comes from inicializarRegistrador. With no records, nothing is sent to the
		// clock.
		if(this.cantRegistraciones == 0)
			return Mensajes.NO_HAY_REGISTRACIONES;		
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_LEER_REG);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
		// Each record is 13 bytes plus the card digits, so 5 digits gives 18 bytes. Only the first
		// 11 + digitos_tarjeta characters are checked by validarRegistracion.
		int cantBytes = 13 + this.digitos_tarjeta; 
		
		Log.outlog.error("Cantidad de bytes: " + cantBytes);
		byte res = 0;
		byte[] data = new byte[cantBytes];
		String sdata = "";
		int leidas = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		if(res == Comunicacion.ACK){
			
			//verificamos si hubo algun error de registracion.
			boolean errorRegistracion = false;
			
			// Every record is acknowledged right after it is read, valid or not, so the clock
			// moves on to the next one.
			for(int i = 0; i < this.cantRegistraciones; i++){
				data = this.comunicacion.leerRespuesta(cantBytes);
				if(data[0] == -1){
					Log.outlog.error("Error leyendo registracion (" + i + "). Se suspende la lectura.");
					// Only the records read so far are subtracted, so after a timeout
					// cantRegistraciones holds the number still pending on the clock.
					this.cantRegistraciones -= leidas;
					return Mensajes.ERROR_LEYENDO_REGISTRACION;
				}
				
				sdata = new String(data);
				Log.outlog.info("Reg "+i+": "+sdata);
				
				
				//Validar datos de la registracion
				if(this.validarRegistracion(sdata, this.digitos_tarjeta)){
					//Si la registracion es OK, se agrega con el prefijo OK_RELOJ
					registraciones.add("OK_RELOJ" + sdata);
				}
				else{
					//Si la registracion NO es OK, se agrega con el prefijo ERR_RELOJ
					registraciones.add("ERR_RELOJ" + sdata);
										
					//Se vuelve a enviar la misma para reintentar leer el lote
					boolean ignorarla = false;
					// hsRegErroneasLote survives between calls on this instance. An invalid record
					// seen for the first time is stored, the retry counter is reset, and the whole
					// batch is flagged for another read. A record that is already in the set does
					// not flag the batch again, so repeated reads stop once no new invalid records
					// appear.
					if(!this.hsRegErroneasLote.contains(sdata)){
						this.hsRegErroneasLote.add(sdata);
						this.nroReintentoRegErroneaLote = 0;
					}else
						ignorarla = true;
					
					if(!ignorarla && this.nroReintentoRegErroneaLote < RelojManager.CANTIDAD_REINTENTOS_LECTURA_LOTE_REGISTRACION){
						errorRegistracion = true;
					}						
				}				
				
				Log.outlog.info("L: "+sdata.length());
				this.comunicacion.enviarACK();
				leidas++;
			}
			
			// Invalid records have already been added to registraciones with the ERR_RELOJ prefix
			// and acknowledged before this error is returned. leidas equals the full count here,
			// so cantRegistraciones drops to 0. Reading again therefore needs the count loaded
			// again, which inicializarRegistrador does.
			if(errorRegistracion){
				this.nroReintentoRegErroneaLote++;
				this.cantRegistraciones -= leidas;
				return Mensajes.ERROR_LEYENDO_REGISTRACION;
			}else{
				//se descartan las que se hayan leido mal ahora
				this.hsRegErroneasLote.clear();
			}
			
			this.cantRegistraciones -= leidas;			
		}else{
			Log.outlog.error("NO SE RECIBIO ACK PARA LEER LAS REGISTRACIONES.");
			return Mensajes.NO_RECIBIO_ACK_PARA_LEER;
		}
		
		return 0;
	}
	
	
	/**
	 * Programa una sirena en el reloj (o Timbre Local).
	 * Formato: N0117123445678\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (071 es el identificador de la operac.)
	 * (2 (1(Dia), 2(Lunes)...8(dias habiles), 9(fin de semana)))
	 * (3 (numero de rele))
	 * (4 (1(ALTA), 5(BAJA)))
	 * 
	 * @return
	 * @return int
	 */
	public int programarSirenas(String dia, String sirena, String altabaja, String hora, String min, String dur){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_PROG_SIRENAS);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		String sirena2 = "";
		
		try{
			int siri = Integer.parseInt(sirena);
			if("BAJA".equals(altabaja)){
				// A BAJA entry uses the relay number plus 4, so relay "3" is sent as "7", while
				// ALTA sends "3". A non-numeric sirena returns ERROR_PROCESANDO_DATOS_SIRENA
				// before anything is sent.
				siri += 4;
				sirena2 = String.valueOf(siri);
			}else{
				sirena2 = String.valueOf(siri);
			}
		}catch(Exception e){
			Log.outlog.error("Error procesando Sirena y modo: " + e);
			return Mensajes.ERROR_PROCESANDO_DATOS_SIRENA;
		}
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "S", dia);
		msg = RelojManager.reemplazar_str(msg, "A", sirena2);
		msg = RelojManager.reemplazar_str(msg, "HH", hora);
		msg = RelojManager.reemplazar_str(msg, "MM", min);
		msg = RelojManager.reemplazar_str(msg, "DD", dur);
		// N is replaced last here because the template also uses "A" as the relay placeholder, and
		// a numbering character such as "A" inserted earlier would then be overwritten.
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "programarSirenas");		
	}	
	
	
	/**
	 * Lee las sirenas y las devuelve en el vector sirenas.
	 * (Tiene una longitud fija de 32 y se
	 * devuelven vacias las posiciones inexistentes).
	 * Formato: N0118424\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (081 es el identificador de la operac.)
	 * (24 es el numero de rele./sirena)
	 * 
	 * @param sirenas
	 * @return
	 * @return int
	 */
	public int leerSirenas(Vector<String> sirenas){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_LEER_SIRENAS);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		byte[] data = new byte[Comunicacion.BYTES_RES];
		String sdata = "";
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		if(res == Comunicacion.ACK){
			// Exactly MAX_SIRENAS responses are always read and each one is acknowledged. On a
			// timeout, the sirens already added stay in the vector.
			for(int i = 0; i < RelojManager.MAX_SIRENAS; i++){
				data = this.comunicacion.leerRespuesta();
				if(data[0] == -1){
					Log.outlog.error("Error leyendo sirena (" + i + "). Se suspende la lectura.");
					return Mensajes.ERROR_LEYENDO_SIRENA;
				}
				
				sdata = new String(data);
				Log.outlog.info("SIR "+i+": "+sdata);
				sirenas.add(sdata);
				Log.outlog.info("S: "+sdata.length());
				this.comunicacion.enviarACK();			
			}						
		}else{
			Log.outlog.error("NO SE RECIBIO ACK PARA LEER LAS SIRENAS.");
			return procesarACK(res, "leerSirenas");				
		}
		
		return 0;
	}	
	
	
	/**
	 * Borra todas las sirenas del reloj.
	 * Formato: N0116470\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (064 es el identificador de la operac.)
	 * 
	 * @return
	 * @return int
	 */
	public int borrarSirenas(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_BORRAR_SIRENAS);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "borrarSirenas");				
	}	
	
	
	/**
	 * Resetea el reloj.
	 * Formato: N011201\r
	 * (N es un caracter de numeracion: por ej, A)
	 * (041 es el identificador de la operac.)
	 * 
	 * @return
	 * @return int
	 */
	public int resetearRegistrador(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_RESET);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		
		if(this.tipo_reloj == RelojManager.TIPO_RUGBY){
			byte[] b = new byte[1];
			b[0] = (byte)137;
			
			// new String(byte[]) decodes with the platform default charset. Which character stands
			// in for byte 137, and what byte it becomes when sent, depends on that charset and on
			// how enviarMensaje encodes it.
			String c = new String(b);
			//C es un byte con el valor 137 del ASCII extendido
			msg = RelojManager.reemplazar_str(msg, "C", c);
		}
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "resetearRegistrador");				
	}
	
	
	
	
	public int modoPorAccesos(){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_POR_ACCESOS);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "modoPorAccesos");				
	}
	
	
	public int altaTarjetaPerfil(String tarj, String perf1, String perf2){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_ALTA_TARJETA_PERFIL);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		msg = RelojManager.reemplazar_str_tarjeta(this.digitos_tarjeta, msg, tarj);
		msg = RelojManager.reemplazar_str(msg, "PP", perf1 + perf2);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "altaTarjetaPerfil");		
	}
	
	
	public int altaPerfiles(Vector<String> perfs){
		boolean perfilConError = false;
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_ALTA_PERFILES);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		String cant_perfs = "00";
		try{
			// The profile count is zero-padded to two digits, so 7 becomes "07". 100 or more
			// profiles gives three digits.
			cant_perfs = String.valueOf(perfs.size());
			if(perfs.size() < 10)
				cant_perfs = "0" + cant_perfs;
		}catch(Exception e){
			Log.outlog.error("Error parseando cantidad de perfiles: " + e);
			return Mensajes.ERROR_PARSEANDO_CANT_PERFILES;
		}
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		msg = RelojManager.reemplazar_str(msg, "CC", cant_perfs);		
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);
		if(res == Comunicacion.ACK){
			String perfil = "";
			String dias = "";
			// Sending stops at the first profile that is not acknowledged, and the whole call then
			// returns ERROR_ALTA_PERFILES.
			for(int i = 0; !perfilConError && i < perfs.size(); i++){
				msg = this.protocolo.get(Comandos.OP_ALTA_UN_PERFIL);
				if(msg == null)
					return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
				
				perfil = perfs.get(i);
				
				// Each profile needs exactly 5 tokens: days, profile id, an unused token, H1M1 and
				// H2M2. A malformed one returns PERFIL_FORMATO_INVALIDO even though the clock has
				// already acknowledged the header and any earlier profiles.
				StringTokenizer st = new StringTokenizer(perfil, Comandos.SEP_PERFIL);
				if(st.countTokens()!=5){
					return Mensajes.PERFIL_FORMATO_INVALIDO;				
				}
				
				dias = st.nextToken();
				// A leading "1" is prepended to the day bits before they are converted into a
				// single character that replaces D.
				dias = "1" + dias;	
				Log.outlog.debug("DIAS="+dias);
				
				int n = Util.convertirBitsToInt(dias);
				char[] c = new char[1];
				c[0] = (char)n;
				String d = new String(c);
				msg = RelojManager.reemplazar_str(msg, "D", d);				
				
				//buscar y sustituir los id en el mensaje de protocolo.					
				msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
				msg = RelojManager.reemplazar_str(msg, "P", st.nextToken());
				st.nextToken();
				msg = RelojManager.reemplazar_str(msg, "H1M1", st.nextToken());
				msg = RelojManager.reemplazar_str(msg, "H2M2", st.nextToken());
				
				//Enviar mensaje por comunicacion
				this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

				res = this.comunicacion.leerACK(msg, this.tipo_reloj);
				if(res == Comunicacion.ACK)
					Log.outlog.info("OK - PERFIL ("+perfil+")=" + res);
				else{
					Log.outlog.info("ERR - PERFIL ("+perfil+")=" + res);
					perfilConError = true;
				}
			}
			if(perfilConError)
				res = Mensajes.ERROR_ALTA_PERFILES;
			else
				res = 0;
			return res;
		}
		Log.outlog.error("NO SE RECIBIO ACK PARA ENVIAR PERFILES.");
		return procesarACK(res, "altaPerfiles");			
	}
	
	
	
	
	
	/**
	 * Num, Rugby
	 * @param nro
	 * @return
	 */
	public int numerarReloj(String nro){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_NUMERAR);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		// J is the new number sent to the clock. N is still the current id_fabrica.
		msg = RelojManager.reemplazar_str(msg, "J", nro);
		
		Log.outlog.info("Numerar Rugby=" + msg);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "numerarReloj");			
	}
	
	
	
	
	/**
	 * Devuelve la sentencia del ACK:
	 * 		6 - Error 14
	 * 		0x21 - Error 15
	 * 		-1 - Error 16
	 * 		Error - Error 17
	 * @param res
	 * @return retorno.
	 */
	public int procesarACK(byte res, String origen){
		// Maps the clock reply to a Mensajes code: ACK, NCK, -1 for no reply after retries, and
		// anything else as unexpected. origen appears only in the unexpected-case log.
		if (res == Comunicacion.ACK){
			Log.outlog.debug("La operacion se ejecuto exitosamente:" + res);
			return Mensajes.ACK_OK;
		}
		if (res == Comunicacion.NCK){
			Log.outlog.debug("La operacion devolvio error:" + res);
			return Mensajes.ACK_NCK;
		}
		if (res == -1){
			Log.outlog.debug("No se pudo leer la respuesta del reloj: " + res);
			return Mensajes.ACK_TIMEOUT_REINTENTOS;
		}
		Log.outlog.debug("La operacion tuvo un error inesperado: " + res + " (" + origen + ") ");
		return Mensajes.ACK_ERR;		
	}	
	
		
	/**
	 * Valida que dat sea una registracion correcta
	 * @param dat
	 * @return
	 */
	public boolean validarRegistracion(String dat, int cantDigitos){
		// Expected layout: character 0 is not checked, 1-2 are a two-digit command, 3-10 are the
		// date and time as MMDDHHII, and then cantDigitos card digits follow. A string too short
		// for these positions throws here and counts as invalid.
		try{
			String com1 = dat.substring(1, 3);
			String fec = dat.substring(3, 11);
			String tar = dat.substring(11, 11+cantDigitos);
						
			// The month comes before the day in the record, so the two are taken out of order to
			// match Util.validarFechaReloj(dia, mes, hor, min).
			String dia = fec.substring(2, 4);
			String mes = fec.substring(0, 2);
			String hor = fec.substring(4, 6);
			String min = fec.substring(6, 8);

			//validar tarjeta y comando en formato
			try{
				Long.parseLong(tar);
				Long.parseLong(com1);
			}catch(Exception e){
				Log.outlog.error("Error validando registracion, tarjeta/comando invalidos: " + e);
				return false;
			}		
			
			if(Util.validarFechaReloj(dia, mes, hor, min) != 0)
				return false;
			
		}catch(Exception e){
			Log.outlog.error("Error validando registracion: " + e);
			return false;
		}
		
		return true;
	}
	
	
	
	public int agregarComando(String cmd, String params){
		try{
			// Commands are only queued here, tagged with this clock's id. Nothing in this class
			// sends them.
			ComandoLote cl = new ComandoLote();
			cl.setCmd(cmd);
			cl.setParams(params);
			cl.setIdReloj(this.id_reloj);
			
			this.loteComandos.add(cl);
		}catch(Exception e){
			Log.outlog.error("Error 'agregarComando': " + e);
			return Mensajes.ERROR_AGREGANDO_COMANDO_AL_RELOJ;
		}
		
		return 0;
	}
	
	
	public int vaciarComandos(){
		try{
			this.loteComandos.removeAllElements();
		}catch(Exception e){
			Log.outlog.error("Error 'vaciarComandos': " + e);
			return Mensajes.ERROR_VACIANDO_COMANDOS_RELOJ;	
		}
		
		return 0;	
	}
	
	/**
	 * Verifica si el reloj participa de zona(s) APB
	 * @param idReloj
	 * @return
	 */
	public boolean verificarParticipaAPB(long idReloj){
		Connection conn = AgenteServer.getConexionDB().getConexion(); 
		boolean participa = false;
		
		try
		{
			PreparedStatement p = conn.prepareStatement(DbQuerys.OBTENER_ZONAS_APB);
			
			p.setLong(1, idReloj);
				
			ResultSet rs = p.executeQuery();
			// Any returned row means the clock takes part in an APB zone. Any failure, including a
			// null connection, yields false.
			if(rs != null && rs.next()) {
				participa = true;				
			}
			rs.close();
			p.close();		
		}catch (Exception e){
			Log.outlog.error("Error al obtener los datos de Zona APB: " + e);
			participa = false;
		}
		
		try{
			conn.close();
		}catch(Exception e){
		}			
				
		return participa;
	}

	public int getComunicacionRemota(){
		return comunicacionRemota;
	}
	
	public void setComunicacionRemota(int cr){
		this.comunicacionRemota = cr;
	}

	public int setearAcceso(String idReloj, String nuevoRegistrador, String tipoAccesoRelojPoM, String tiempoAccesoDecimas){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_SETEAR_ACCESO);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		// N takes the idReloj argument instead of id_fabrica, so the caller can address a number
		// other than the loaded one.
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", idReloj);
		msg = RelojManager.reemplazar_str(msg, "M", nuevoRegistrador);
		msg = RelojManager.reemplazar_str(msg, "T", tipoAccesoRelojPoM);
		msg = RelojManager.reemplazar_str(msg, "DDD", tiempoAccesoDecimas);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "setearAcceso");		
	}
	
	public int setearLecturaSimultanea(String idReloj, String activaLecturaSimultanea, String tiempoReconocimientoVehiculoDecimas, String tiempoEliminacionFichadasDecimas, String activarInactividadLector, String tiempoInactividadLectorDecimas){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;
		
		String msg = this.protocolo.get(Comandos.OP_SETEAR_LECTURA_SIMULTANEA);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;
	
		byte res = 0;
		
		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", idReloj);
		msg = RelojManager.reemplazar_str(msg, "S", activaLecturaSimultanea);
		msg = RelojManager.reemplazar_str(msg, "I", activarInactividadLector);
		msg = RelojManager.reemplazar_str(msg, "VVV", tiempoReconocimientoVehiculoDecimas);
		msg = RelojManager.reemplazar_str(msg, "FFF", tiempoEliminacionFichadasDecimas);
		msg = RelojManager.reemplazar_str(msg, "TTT", tiempoInactividadLectorDecimas);
	
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);
		
		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "setearLecturaSimultanea");		
	}

        public int getTipoReloj(){
            return tipo_reloj;
        }
        
        public int encenderAlarma() {
            if (!this.protocoloCargado)
                return Mensajes.PROTOCOLO_VACIO;

            String msg = this.protocolo.get(Comandos.OP_ENCENDER_ALARMA);
            if (msg == null)
                return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

            // The alarm templates are sent unchanged, with no N substitution.
            byte res = 0;
            
            // Enviar mensaje por comunicacion
            this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

            res = this.comunicacion.leerACK(msg, this.tipo_reloj);
            return procesarACK(res, "encenderAlarma");
        }	
 
        public int apagarAlarma() {
            if (!this.protocoloCargado)
                return Mensajes.PROTOCOLO_VACIO;

            String msg = this.protocolo.get(Comandos.OP_APAGAR_ALARMA);
            if (msg == null)
                return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

            byte res = 0;
            
            // Enviar mensaje por comunicacion
            this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

            res = this.comunicacion.leerACK(msg, this.tipo_reloj);
            return procesarACK(res, "apagarAlarma");
        }             
        
        public int habilitarAlarma() {
            if (!this.protocoloCargado)
                return Mensajes.PROTOCOLO_VACIO;

            String msg = this.protocolo.get(Comandos.OP_HABILITAR_ALARMA);
            if (msg == null)
                return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

            byte res = 0;
            
            // Enviar mensaje por comunicacion
            this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

            res = this.comunicacion.leerACK(msg, this.tipo_reloj);
            return procesarACK(res, "habilitarAlarma");
        }
        
        public int inhabilitarAlarma() {
            if (!this.protocoloCargado)
                return Mensajes.PROTOCOLO_VACIO;

            String msg = this.protocolo.get(Comandos.OP_INHABILITAR_ALARMA);
            if (msg == null)
                return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

            byte res = 0;
            
            // Enviar mensaje por comunicacion
            this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

            res = this.comunicacion.leerACK(msg, this.tipo_reloj);
            return procesarACK(res, "inhabilitarAlarma");
        }

	
        public int modoTarjeta(String mt){
		if(!this.protocoloCargado)
			return Mensajes.PROTOCOLO_VACIO;

		String msg = this.protocolo.get(Comandos.OP_SETEAR_MODO_TARJETA);
		if(msg == null)
			return Mensajes.COMANDO_NO_SOPORTADO_POR_RELOJ;

		byte res = 0;

		//buscar y sustituir los id en el mensaje de protocolo.					
		msg = RelojManager.reemplazar_str(msg, "N", this.id_fabrica);
		msg = RelojManager.reemplazar_str(msg, "M", mt);
		
		//Enviar mensaje por comunicacion
		this.comunicacion.enviarMensaje(msg, this.tipo_reloj);

		res = this.comunicacion.leerACK(msg, this.tipo_reloj);						
		return procesarACK(res, "modoTarjeta");		
        }	
        
}
