/*
 * Date, number and database helpers for the agent. The date methods validate day, month, hour and
 * minute strings read from a clock and turn them into dates; the clock sends no year, so
 * obtenerAnio infers it from the PC's current month. The conversions move between binary,
 * hexadecimal and decimal text. saveLogAgente trims the log_agente table for one agent to fewer
 * than maxrows rows and then inserts a new message. Each private query helper opens its own
 * connection from AgenteServer.getConexionDB() and closes it before returning.
 */
package com.zenbevo.agente;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class Util {

	public static void log(String msg) {
		System.out.println(msg);
	}
	
	/**
	 * Only 8-character strings are parsed; any other length returns 0. "11111111" parses to 255
	 * and the byte cast turns it into -1. Text that is not binary also returns 0.
	 */
	public static byte convertirBitsToByte(String b) {
		byte res = 0x0;
		if (b != null && b.length()==8) {
			try{
			res = (byte)Integer.parseInt(b, 2);
			}catch(Exception e){
			return 0x00;	
			}
		}
		return res;
	}
	
	/**
	 * Same rule as convertirBitsToByte but without the byte cast, so "11111111" gives 255.
	 */
	public static int convertirBitsToInt(String b){
		int res=0;
		if (b != null && b.length()==8) {
			try{
			res=Integer.parseInt(b, 2);
			}catch(Exception e){
			return 0;	
			}
		}
		return res;
	}
	
	/**
	 * Returns 0 for a valid date or a Mensajes error code. The checks run in order (day, month,
	 * hour and minute length, then numeric parsing, then range), and the first failure decides the
	 * code.
	 */
	public static int validarFechaReloj(String dia, String mes, String hora, String min) {
		// Se pasan de Strings a int
		int dd=0;
		int mm=0;
		int hh=0;
		int mi=0;
		int aa=0;
		
		// Verificar que tengan dos caracteres
		if (dia==null || dia.length() != 2) {
			Log.outlog.error("validarFecha - Dia no tiene dos caracteres");
			return Mensajes.DIA_FORMATO_INVALIDO;
		}
		if (mes==null || mes.length() != 2) {
			Log.outlog.error("validarFecha - Mes no tiene dos caracteres");
			return Mensajes.MES_FORMATO_INVALIDO;
		}
		if (hora==null || hora.length() != 2) {
			Log.outlog.error("validarFecha - Hora no tiene dos caracteres");
			return Mensajes.HORA_FORMATO_INVALIDO;
		}
		if (min==null || min.length() != 2) {
			Log.outlog.error("validarFecha - Min no tiene dos caracteres");
			return Mensajes.MIN_FORMATO_INVALIDO;
		}
		
		
		try {
			dd=Integer.parseInt(dia);
			mm=Integer.parseInt(mes);
			hh=Integer.parseInt(hora);
			mi=Integer.parseInt(min);
		} catch (Exception e) {
			Log.outlog.error("vaildarFecha - No se recibieron caracteres numericos.");
			return Mensajes.FECHA_ERROR_PARSEO;
		}
		
		// Se calcula el anio
		aa=obtenerAnio(mm);
		
		if (validarFecha(aa, mm, dd, hh, mi)) {
			return 0;
		} else {
			return Mensajes.FECHA_INVALIDA;
		}
		
	}
	
	/**
	 * The clock sends no year, so a clock month later than the PC's month is taken as last year.
	 * For example, with the PC in month 1 and the clock in month 12, this returns the PC year
	 * minus 1. Equal or earlier months give the current year.
	 */
	public static int obtenerAnio(int mes_reloj) {
		// Se calcula el anio 
		GregorianCalendar gc = new GregorianCalendar();
		
		int mes_pc = gc.get(GregorianCalendar.MONTH)+1;
		int anio_pc = gc.get(GregorianCalendar.YEAR);

		if (mes_reloj>mes_pc) {
			return anio_pc - 1;
		} else {
			return anio_pc;
		}
	}

	/**
	 * Text that does not parse falls back to month 1, which always yields the current year.
	 */
	public static int obtenerAnio(String mes_reloj) {
		// Se calcula el anio 
		int mes_rj=1;
		try {
			mes_rj = Integer.parseInt(mes_reloj);
		} catch (Exception e) { }
		return obtenerAnio(mes_rj);
	}

	
	public static String obtenerAnio2Digitos(String mes_reloj) {
		String res="";
		int mes_r=1;
		try {
			mes_r=Integer.parseInt(mes_reloj);
		} catch (Exception e) { 
			Log.outlog.error("Error en MES al obtener el anio en 2 digitos (se toma mes=1 por default: " + e);
			mes_r=1;
		}
		int anio=obtenerAnio(mes_r);
		// For a four-digit year, characters 2 to 4 are its last two digits.
		res=String.valueOf(anio).substring(2,4);
		return res;
	}

	public static String obtenerDiaSemana(java.util.Date d) {
		String res= "";
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(d);
		// Calendar numbers the days 1 for Sunday through 7 for Saturday, so the decrement below
		// gives 0 for Sunday through 6 for Saturday.
		int dsem = gc.get(GregorianCalendar.DAY_OF_WEEK);
		// Domingo Lunes .. Sabado (0 -> 6)
		dsem--;
		res=String.valueOf(dsem);
		return res;
	}

	/**
	 * The day range comes from the calendar's actual minimum and maximum for the given year and
	 * month, so day 29 of month 2 passes only in a leap year.
	 */
	public static boolean validarFecha(int anio, int mes, int dia, int hora, int min) {
		int min_dia=0;
		int max_dia=0;
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.set(GregorianCalendar.YEAR, anio);

		// Verificacion de meses validos
		if (mes<1 || mes>12) {
			return false;
		} else {
			// Calendar months are 0-based, hence mes-1.
			gc.set(GregorianCalendar.MONTH, mes-1);
			min_dia=gc.getActualMinimum(GregorianCalendar.DAY_OF_MONTH);
			max_dia=gc.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		}
		
		// Verifico el dia dado
		if ((dia<min_dia || dia>max_dia)) {
			return false;
		}
		
		// Setear el dia del mes (establecer febrero si es bisiesto)
		gc.set(GregorianCalendar.DAY_OF_MONTH, dia);

		// Verifico la hora
		if (hora<0 || hora>23) {
			return false;
		}

		// Verifico los minutos
		if (min<0 || min>59) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns 0 when the clock time lies within min_diff minutes of the PC time in either
	 * direction, otherwise a Mensajes code. For example, min_diff 60 allows 3,600,000 ms.
	 */
	public static int compararConFechaPC(int min_diff, String dia, String mes, String hora, String min) {
		// Tiempo maximo diferencia: min_diff (ej.: 60: 1 hora)
		// Commprobaciones de valores y obtencion de las variables
		int dd=0;
		int mm=0;
		int hh=0;
		int mi=0;
		
		try {
			dd=Integer.parseInt(dia);
			mm=Integer.parseInt(mes)-1;
			hh=Integer.parseInt(hora);
			mi=Integer.parseInt(min);
		} catch (Exception e) {
			Log.outlog.error("vaildarFecha - No se recibieron caracteres numericos.");
			return Mensajes.FECHA_ERROR_PARSEO;
		}

		int aa=0;
		// Calculo el anio
		aa=obtenerAnio(mm);
		
		GregorianCalendar gc_pc = new GregorianCalendar();
		GregorianCalendar gc_rr = new GregorianCalendar(aa,mm,dd,hh,mi);
		
		long milli_pc=gc_pc.getTimeInMillis();
		long milli_rj=gc_rr.getTimeInMillis();
		
		long milli_diff=milli_pc-milli_rj;
		// The sign is dropped so that a clock ahead of the PC and a clock behind it are treated
		// the same.
		if (milli_diff<0) {
			milli_diff=milli_diff * -1;
		}
		
		if (milli_diff>(min_diff*60*1000)) {
			return Mensajes.FECHA_PC_DIFF_FECHA_RELOJ;
		}
		
		return 0;
	}
	
	/**
	 * The pattern is in SimpleDateFormat syntax. The formatted value is written to the error log
	 * before it is returned.
	 */
	public static String getFechaFormateada(String fmt, java.util.Date fec) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		Log.outlog.error("SDF(" + fmt + ")=" + sdf.format(fec));
		return sdf.format(fec);
	}

	
	/**
	 * Returns null when any field is not numeric. Seconds are set to 0. GregorianCalendar is
	 * lenient by default, so out-of-range values roll over and are not rejected.
	 */
	public static Timestamp armarFecha(String dia, String mes, String hor, String min) {
		// Obtenemos el anio
		int anio=-1;
		try {
			anio=obtenerAnio(Integer.parseInt(mes));
		} catch (Exception e) {
			Log.outlog.error("'armarFecha' - Error obteniendo anio: " + e);
			return null;
		}
		// Se realizan las conversiones
		int dd=0;
		int mm=0;
		int hh=0;
		int mi=0;
		try {
			dd=Integer.parseInt(dia);
			mm=Integer.parseInt(mes)-1;
			hh=Integer.parseInt(hor);
			mi=Integer.parseInt(min);
		} catch (Exception e) {
			Log.outlog.error("armarFecha - No se recibieron caracteres numericos.");
			return null;
		}		

		GregorianCalendar gc_rr = new GregorianCalendar(anio,mm,dd,hh,mi,0);
		Timestamp ts = new Timestamp(gc_rr.getTimeInMillis());
		return ts;
	}	
	
	/**
	 * "FF" gives 255. Null or non-hex text gives 0.
	 */
	public static int convertirHexaToInt(String b) {
		int res=0;
		try{
			res=Integer.parseInt(b, 16);
		}catch(Exception e){
		return 0;	
		}
		return res;
	}
	
	/**
	 * Integer.toHexString treats negative values as unsigned, so 255 gives "FF" and -1 gives
	 * "FFFFFFFF".
	 */
	public static String convertirIntToHexa(int dec) {
		String hexa="";
		try{
			hexa=Integer.toHexString(dec);
			hexa=hexa.toUpperCase();
		}catch(Exception e){
			return "xxxx";	
		}
		return hexa;
	}
	
	/**
	 * Reverses obtenerDiaSemana's numbering, so "0" (Sunday) becomes "1". Non-numeric input is
	 * returned unchanged.
	 */
	public static String convertirDiaPorDomingoUno(String dia) {
		String dstr="";		
		int d=0;
		try {
			d = Integer.parseInt(dia);
			d=d+1; // convirtiendo domingo=0 en domingo=1
			dstr=String.valueOf(d);
		} catch (Exception e) {
			dstr=dia;
		}
		
		return dstr;
	}

	
	/**
	 * Returns 1 when the "HH:mm" time, placed on today's date, is before now. It returns 0 when it
	 * is not earlier or when parsing fails.
	 */
	public static int compararHoras(String horaMin){
		int aux=0;
		Calendar cal2 = Calendar.getInstance();
		StringTokenizer stk=new StringTokenizer(horaMin,":");
		  boolean primera=true;
		  String hora="";
		  String minu="";
          while (stk.hasMoreTokens()) {
        	  // The first token is the hour. Every later token overwrites the minute, so
        	  // "10:30:15" yields minute "15".
        	  if (primera==true){
        		hora=stk.nextToken();
        	  }else{
        		minu=stk.nextToken(); 
        	  }
        	  primera=false; 
          }
		
		try {
		 Calendar cal = Calendar.getInstance();
		 cal.set(cal.HOUR_OF_DAY,Integer.parseInt(hora));
		 cal.set(cal.MINUTE,Integer.parseInt(minu));
		 	if (cal.before(cal2)==true){
		 		aux=1;
		 	}
		 	System.out.println(cal.after(cal2));
 		System.out.println(cal.getTime());
			        System.out.println(System.getProperties().getProperty("user.dir"));
		} catch (Exception e) {	}
		
		return aux;
	}
	
	/**
	 * Keeps fewer than maxrows rows for this agent before inserting, so the table ends with at
	 * most maxrows rows. Errors are logged and not rethrown.
	 */
	public static void saveLogAgente(long id_agente, String reg, String msg, int maxrows) {
		Connection conn;
		ConexionDB conexion = AgenteServer.getConexionDB();
		conn = conexion.getConexion();
		
		if(conn == null){
			Log.outlog.error("Error abriendo la conexion...");
			return;
		}
		
		
		// obtener numero de logs y borrar el registro minimo
		long cantidadLogAgente = 0;
		
		try{
			cantidadLogAgente = getCantidadLogAgente(id_agente);
			
		    // The count is decremented locally, not re-queried. With maxrows 100 and 102 rows, the
		    // loop runs three times and deletes the three lowest ids, and the insert then brings
		    // the total to 100. A -1 from getMinIdLogAgente skips the delete but still counts
		    // down, so the loop ends.
		    while (cantidadLogAgente >= maxrows) {
		    	cantidadLogAgente--;
		  
		    	long minIdLogAgente = getMinIdLogAgente(id_agente);
		    	
		    	if (minIdLogAgente != -1) {
		    		try {
		    			PreparedStatement ps;
		    			ps = conn
		    		    .prepareStatement(DbQuerys.DELETE_LOG_AGENTE);
		    			ps.setLong(1, minIdLogAgente);
		    			ps.executeUpdate();
		    			ps.close();
		    			} catch (Exception e) {
		    				Log.outlog.error("Error borrando registro en log_agente");
		    			}
		    	}
		    }
		}catch(Exception e){
			Log.outlog.error("Error obteniendo la cantidad de registros en log_agente: " + e);
		}

		// grabar nuevo msg en log_agente
		
		try{
			// On SQL Server the database assigns the id. Elsewhere the id is computed as the
			// current maximum plus one.
			if (ConexionDB.isSqlServer()){ // en otras bases id_log_agente se calcula a mano
				PreparedStatement ps;
				
				ps = conn.prepareStatement(DbQuerys.GRABAR_LOG_AGENTE_SQL_SERVER);
				
				ps.setLong(1, id_agente);
				ps.setString(2,reg.trim());
				ps.setString(3,msg.trim());
				
				ps.executeUpdate();
				ps.close();
				
		    } else{
				long idLogAgente = getMaxIdLogAgente();
				
				PreparedStatement ps;
				ps = conn.prepareStatement(DbQuerys.GRABAR_LOG_AGENTE);

				ps.setLong(1, idLogAgente);
				ps.setLong(2, id_agente);
				ps.setString(3,reg.trim());
				ps.setString(4,msg.trim());
				
				ps.executeUpdate();
				ps.close();
			}
		}catch(Exception e){
			Log.outlog.error("Error grabando el mensaje en tabla log_agente: " + msg);
		}

		try{
			conn.close();
		}catch(Exception e){
			
		}

	}
	
	/**
	 * Returns the "cantidad" column. It is 0 when no row comes back or the query throws, and -1
	 * when the result set is null.
	 */
	private static long getCantidadLogAgente(long id_agente){

		long cantidad = 0;
		Connection conn;
		ConexionDB conexion = AgenteServer.getConexionDB();
		conn = conexion.getConexion();
		
		
		try{
			PreparedStatement ps;
			ps = conn.prepareStatement(DbQuerys.OBTENER_CANTIDAD_LOG_AGENTE);
			ps.setLong(1,id_agente);
			
			ResultSet rs = ps.executeQuery();
			
			if(rs != null){
				if(rs.next()){
					cantidad = rs.getLong("cantidad");
				}
			}else{
				cantidad = -1;
				Log.outlog.error("Error obteniendo la cantidad de registros en log_agente (RS NULL)");
			}
			ps.close();
			rs.close();
			
		}catch(Exception e){
			
		}
		
		try{
			conn.close();
		}catch(Exception e){}

		return cantidad;
	}

	
	/**
	 * Returns -1 when there is no row, the query throws or the result set is null. saveLogAgente
	 * treats -1 as "nothing to delete".
	 */
	private static long getMinIdLogAgente(long id_agente){
		long idLogAgente = -1;
		
		Connection conn;
		ConexionDB conexion = AgenteServer.getConexionDB();
		conn = conexion.getConexion();
		
		try{
			
		PreparedStatement ps;
		
		ps = conn.prepareStatement(DbQuerys.OBTENER_MIN_ID_LOG_AGENTE);
		ps.setLong(1,id_agente);
		
		ResultSet rs;
		rs = ps.executeQuery();
		
		if(rs != null){
			if(rs.next()){
				idLogAgente = rs.getLong("idLogAgente");
			}
		}else{
			idLogAgente = - 1;
			Log.outlog.error("Error obteniendo el min idLogAgente (RS NULL)");
		}
		rs.close();
		ps.close();
		}catch(Exception e){
			
		}
		
		try{
			conn.close();
		}catch(Exception e){
			
		}
		
		return idLogAgente;
	}
		
	/**
	 * Returns the highest id plus one. With no rows this is 1. It is 0 if the query throws and -1
	 * when the result set is null.
	 */
	private static long getMaxIdLogAgente(){
		long idLogAgente = 0;
		
		Connection conn;
		ConexionDB conexion = AgenteServer.getConexionDB();
		conn = conexion.getConexion();
		
		try{
			
		PreparedStatement ps;
		
		ps = conn.prepareStatement(DbQuerys.OBTENER_MAX_ID_LOG_AGENTE);
		
		ResultSet rs;
		rs = ps.executeQuery();
		
		if(rs != null){
			if(rs.next()){
				idLogAgente = rs.getLong("idLogAgente");
			}
			idLogAgente++;
		}else{
			idLogAgente = -1;
			Log.outlog.error("Error obteniendo el max idLogAgente (RS NULL)");
		}
		rs.close();
		ps.close();
		}catch(Exception e){}
		
		try{
			conn.close();
		}catch(Exception e){
			
		}
		
		return idLogAgente;
	}
	
	
	/**
	 * Same scheme as getMaxIdLogAgente, applied to idLote: the next batch id is the maximum plus
	 * one.
	 */
	public static long getMaxLote(){
		long idLote = 0;
		
		Connection conn;
		ConexionDB conexion = AgenteServer.getConexionDB();
		conn = conexion.getConexion();
		
		try{
			
		PreparedStatement ps;
		
		ps = conn.prepareStatement(DbQuerys.OBTENER_MAX_LOTE);
		
		ResultSet rs;
		rs = ps.executeQuery();
		
		if(rs != null){
			if(rs.next()){
				idLote = rs.getLong("idLote");
			}
			idLote++;
		}else{
			idLote = -1;
			Log.outlog.error("Error obteniendo el max idLote (RS NULL)");
		}
		rs.close();
		ps.close();
		}catch(Exception e){}
		
		try{
			conn.close();
		}catch(Exception e){}
		
		return idLote;
	}
	
	/**
	 * Left-pads a numeric field with zeros to the given width, so "42" with "5" gives "00042". A
	 * field already at or over the width gets no padding. A non-numeric field or width returns the
	 * field unchanged.
	 */
	public static String completarCampo(String campo, String cantidadDigitos){
		String auxString = "";
		try{
			int aa = Integer.parseInt(cantidadDigitos) - campo.length();
			for (int i = 0; i < aa; i++) {
				auxString += "0";
			}
			// valida que el campo sea numerico
			Long.valueOf(campo);
			auxString += campo;
		}catch(Exception e){
			auxString = campo;
		}
		return auxString;
	}

}
