/*
 * Turns one line of a punch import file into an ImpoBeanAgenteServer, then stores it as a
 * registration row. armarImpoBean cuts each field from the line, either at fixed 1-based positions
 * (division "F") or from separator-split tokens, and leaves "" for any field it cannot cut.
 * procesarIBAgenteServer then fixes the hour and year, resolves the clock and the person through
 * caches owned by the caller or through database queries, and can reject duplicates. It then
 * inserts the row and writes one line to the OK or the error writer. A value found once stays in
 * the caller's maps, so later lines that share a clock or card reuse it, and each query method
 * opens its own connection and closes it before returning.
 */
package com.zenbevo.agente.levantarArchivoFichadas;

import com.zenbevo.agente.AgenteManagerImpl;
import com.zenbevo.agente.AgenteServer;
import com.zenbevo.agente.DbQuerys;
import com.zenbevo.agente.Util;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class LevantarArchivoFichadasService {



	/**
	 * Never throws for a bad field: every cut is wrapped so that a missing token, a null setting
	 * or a short text leaves that field as "".
	 */
	public static ImpoBeanAgenteServer armarImpoBean(String imp, ParametroImpoAgenteServer p){
		String dato;
		ImpoBeanAgenteServer ib = new ImpoBeanAgenteServer();
		
		// A null or empty line, or a "D" layout with no separator, gives a bean whose fields are
		// all "". The early return also keeps charAt(0) below from running on an empty separator.
		if (imp==null || imp.equals("") || (p.getIdivision().equals("D") && (p.getIsepara()==null || p.getIsepara().equals("")))){
			dato="";
			ib.setDia(dato);
			ib.setMes(dato);
			ib.setAnio(dato);
			ib.setHora(dato);
			ib.setMinuto(dato);
			ib.setAmpm(dato);
			ib.setTarjeta(dato);
			ib.setReloj(dato);
			ib.setComando(dato);
			ib.setRelojFijo(dato);
			return ib;
		}		
		
				
		
		int desde;
		// In fixed mode the desplaza settings are ignored. Day, month, hour, minute and am/pm are
		// always 2 characters wide, while the other fields use the configured longitud.
		if (p.getIdivision().equals("F")){

			dato = getDato(imp, p.getIposicionDia(), 2);
			ib.setDia(dato);
	
			dato = getDato(imp, p.getIposicionMes(), 2);
			ib.setMes(dato);
	
			dato = getDato(imp, p.getIposicionAnio(), p.getIlongitudAnio());
			ib.setAnio(dato);
	
			dato = getDato(imp, p.getIposicionHora(), 2);
			ib.setHora(dato);
	
			dato = getDato(imp, p.getIposicionMinuto(), 2);
			ib.setMinuto(dato);
	
			dato = getDato(imp, p.getIposicionAmpm(), 2);
			ib.setAmpm(dato);
	
			dato = getDato(imp, p.getIposicionTarjeta(), p.getIlongitudTarjeta());
			ib.setTarjeta(dato);
	
			dato = getDato(imp, p.getIposicionReloj(), p.getIlongitudReloj());
			ib.setReloj(dato);
	
			dato = getDato(imp, p.getIposicionComando(), p.getIlongitudComando());
			ib.setComando(dato);
			
			dato = getDato(imp, p.getIposicionRelojFijo(), p.getIlongitudRelojFijo());
			ib.setRelojFijo(dato);
			
			
		}
		else{
			// Only the first character of isepara counts, and "T" and "S" stand for tab and space,
			// so those two letters can never be literal separators.
			char sep = p.getIsepara().charAt(0);
			if (sep=='T')
				sep = '\t';
			if (sep=='S')
				sep = ' ';
	
			ArrayList<String> datos = parsearCadena(imp, sep);
			
			try {
				// The posicion setting picks the token and desplaza gives a 1-based start inside
				// it. For example, token "20240315" with desplazaDia 7 gives desde 6 and
				// substring(6,8) = "15".
				desde = p.getIdesplazaDia().intValue()-1;
				dato = datos.get(p.getIposicionDia()).substring(desde,desde+2);
			} catch (Exception e) {
				dato = "";
			}
			ib.setDia(dato);
	
			try {
				desde = p.getIdesplazaMes().intValue()-1;
				dato = datos.get(p.getIposicionMes()).substring(desde,desde+2);
			} catch (Exception e) {
				dato = "";
			}
			ib.setMes(dato);
			
			try {
				desde = p.getIdesplazaAnio().intValue()-1;
				dato = datos.get(p.getIposicionAnio()).substring(desde,desde+p.getIlongitudAnio().intValue());
			} catch (Exception e) {
				dato = "";
			}
			ib.setAnio(dato);
	
			try {
				desde = p.getIdesplazaHora().intValue()-1;
				dato = datos.get(p.getIposicionHora()).substring(desde,desde+2);
			} catch (Exception e) {
				dato = "";
			}
			ib.setHora(dato);
	
			try {
				desde = p.getIdesplazaMinuto().intValue()-1;
				dato = datos.get(p.getIposicionMinuto()).substring(desde,desde+2);
			} catch (Exception e) {
				dato = "";
			}
			ib.setMinuto(dato);

			try {
				desde = p.getIdesplazaAmpm().intValue()-1;
				dato = datos.get(p.getIposicionAmpm()).substring(desde,desde+2);
			} catch (Exception e) {
				dato = "";
			}
			ib.setAmpm(dato);

			try {
				dato = datos.get(p.getIposicionTarjeta());
				// "D" keeps the first ilongitudTarjeta characters and any other value keeps the
				// last ones. For example, "00012345" with length 5 gives "00012" or "12345";
				// Math.min and Math.max keep a shorter token whole.
				if (p.getItruncarTarjeta().equals("D")){
					dato = dato.substring(0,Math.min(dato.length(), p.getIlongitudTarjeta().intValue()));
				}
				else{
					dato = dato.substring(Math.max(0, dato.length()- p.getIlongitudTarjeta().intValue()));
				}
			} catch (Exception e) {
				dato = "";
			}
			ib.setTarjeta(dato);
	
			try {
				dato = datos.get(p.getIposicionReloj());
				// The clock, command and fixed clock fields take a prefix of exactly the
				// configured length, so a token shorter than that throws and becomes "".
				dato = dato.substring(0,p.getIlongitudReloj().intValue());
			} catch (Exception e) {
				dato = "";
			}
			ib.setReloj(dato);
	
			try {
				dato = datos.get(p.getIposicionComando());
				dato = dato.substring(0,p.getIlongitudComando().intValue());
			} catch (Exception e) {
				dato = "";
			}
			ib.setComando(dato);
			
			try {
				dato = datos.get(p.getIposicionRelojFijo());
				dato = dato.substring(0,p.getIlongitudRelojFijo().intValue());
			} catch (Exception e) {
				dato = "";
			}
			ib.setRelojFijo(dato);
		}
		return ib;
	}

	/**
	 * The position is 1-based. For example, position 3 and length 2 on "ab1234" give "12", and any
	 * range outside the text gives "".
	 */
	private static String getDato(String texto, int posicion, int longitud) {
		String dato;
		int pos = posicion - 1;
		try {
			dato = texto.substring(pos,pos+longitud);
		} catch (Exception e) {
			dato = "";
		}
		return dato;
	}
	/**
	 * Splits on every separator and keeps empty tokens, with a "" placeholder at index 0 so that
	 * token positions are 1-based. For example, "A;;C" gives ["", "A", "", "C"], and a line with
	 * no separator gives ["", cad].
	 */
	private static ArrayList<String> parsearCadena(String cad, char sep){
		int poss = 0;
		int possPrev = -1;
		int index = 0;
		ArrayList<String> datos = new ArrayList<String>();
		datos.add(0, "");
		
		poss = cad.indexOf(sep);
		while ( poss > -1 ){
			index++;
			datos.add(index, cad.substring((possPrev+1), poss));
			possPrev = poss;
			poss = cad.indexOf(sep, (poss+1));
		}
		index++;
		datos.add(index, cad.substring(possPrev+1));
		return datos;
	}
	
	
	/**
	 * The early returns (bad fixed clock, clock not found, duplicate) write only to fileError.
	 * fileOk is written only after the insert succeeds, and write failures on either writer are
	 * swallowed.
	 */
	public static void procesarIBAgenteServer(AgenteManagerImpl ami,  ImpoBeanAgenteServer ib, HashMap<String,Long> hmRelojAux, HashMap<String, Long> hmPersonasPorTarjeta, FileWriter fileOk, FileWriter fileError, String descReloj){
		Long idReloj = null;
		Long idPersona = null;
		String comando = null;
	
		// hora de 12 horas si el archivo trae AM/PM: 12 AM es 00, 1 PM es 13
		String hora = ib.getHora();
		String ampm = ib.getAmpm() == null ? "" : ib.getAmpm().trim().toUpperCase();
		try {
			// For example, "01" with "PM" becomes "13" and "12" with "AM" becomes "00". An hour
			// that doesn't parse is passed on unchanged.
			int hh = Integer.parseInt(hora);
			if (ampm.startsWith("P") && hh < 12)
				hora = String.valueOf(hh + 12);
			if (ampm.startsWith("A") && hh == 12)
				hora = "00";
		} catch (Exception e) {
		}
		Timestamp fecha = Util.armarFecha(ib.getDia(),ib.getMes(),hora,ib.getMinuto());
		// el anio del archivo, si lo trae (de 2 o 4 digitos)
		if (fecha != null && ib.getAnio() != null && ib.getAnio().trim().matches("\\d+")){
			int anio = Integer.parseInt(ib.getAnio().trim());
			fecha = new Timestamp(new GregorianCalendar(anio < 100 ? 2000 + anio : anio, Integer.parseInt(ib.getMes()) - 1,
					Integer.parseInt(ib.getDia()), Integer.parseInt(hora), Integer.parseInt(ib.getMinuto())).getTimeInMillis());
		}
		String tarjeta = null;
		String data = "OK_ARCHIVO";
		// A non-blank fixed clock takes precedence over the clock field and must parse as a Long.
		if (ib.getRelojFijo()!=null && !ib.getRelojFijo().trim().equals("")){
			//tiene un reloj fijo para el archivo de fichadas
			//tomo el id reloj fijo
			idReloj = null;
			try{
				idReloj = Long.valueOf(ib.getRelojFijo());	
			} catch (Exception e) {
			}				
		
			if (idReloj==null){
				try{
					fileError.write("Error parseando el id reloj fijo:");
					fileError.write(System.getProperty("line.separator"));
					fileError.write("ID_RELOJ_FIJO: "+ib.getRelojFijo());
					fileError.write(System.getProperty("line.separator"));
				} catch (Exception e) {
				}	
				return;
			}
		}
		else{
			//Recuperar Reloj por ID FABRICA o por DESCRIPCION
			String ibRelojInfo = ib.getReloj();	
			
			// The cache is keyed by the raw clock text. A null lookup result is stored too, but
			// get still returns null for it, so that text is queried again on the next line.
			if (hmRelojAux!=null && hmRelojAux.get(ibRelojInfo)!=null){
				idReloj = hmRelojAux.get(ibRelojInfo);
			}
			else{
				if (descReloj!=null && descReloj.equalsIgnoreCase("S")){
					try{
						//recuperar reloj por descripcion
						idReloj = getIdRelojPorDescripcion(ami.getIdEmpresa(),ibRelojInfo);
						hmRelojAux.put(ibRelojInfo,idReloj);
					} catch (Exception e) {
					}	
				}
				else{
					try{
						//recuperar reloj por ID FABRICA
						idReloj = getIdRelojPorIdFabrica(ami.getIdEmpresa(),ibRelojInfo);
						hmRelojAux.put(ibRelojInfo,idReloj);
					} catch (Exception e) {
					}	
				}	
				if (idReloj==null){
					try{
						fileError.write("Error buscando el id reloj por id fabrica:");
						fileError.write(System.getProperty("line.separator"));
						if (descReloj!=null && descReloj.equalsIgnoreCase("S")){
							fileError.write("DESCRIPCION RELOJ: "+ibRelojInfo);
						}
						else{
							fileError.write("ID_FABRICA: "+ibRelojInfo);
						}	
						fileError.write(System.getProperty("line.separator"));
					} catch (Exception e) {
					}	
					return;
				}	
			}		
		}
		// The card is padded to the general "digitos_tarjeta" setting before the lookup, so the
		// cache key and the stored card are both the padded form.
		tarjeta = completarCampo(ib.getTarjeta(), Integer.valueOf(ami.getParamGeneral().getProperty("digitos_tarjeta")));
		
		//Recuperar Persona por numero de tarjeta
		if (hmPersonasPorTarjeta!=null && hmPersonasPorTarjeta.get(tarjeta)!=null){
			idPersona = hmPersonasPorTarjeta.get(tarjeta);
		}
		else{
			idPersona = ami.obtenerPersona(tarjeta);
			hmPersonasPorTarjeta.put(tarjeta, idPersona);
		}
			
				
		if (ib.getComando()!=null && !ib.getComando().trim().equals("")){
			comando = ib.getComando();
		}
		else{
			comando = AgenteManagerImpl.CMD_ENTRADA_HABILITADA;
		}
		
		// The check runs only when eliminarDuplicadas is "S", and a false result from
		// verificarDuplicada rejects the line.
		if ("S".equals(ami.getEliminarDuplicadas()) && !ami.verificarDuplicada(idReloj, comando, tarjeta, fecha, ami.getDiferenciaDuplicadas())){
			try{
				fileError.write("Registracion duplicada:");
				fileError.write(System.getProperty("line.separator"));
				fileError.write("ID_RELOJ: "+idReloj.toString()+" / "+"COMANDO: "+comando+" / "+"FECHA: "+fecha+" / "+"TARJETA: "+tarjeta+" / "+"ID_PERSONA: "+idPersona.toString());
				fileError.write(System.getProperty("line.separator"));
			} catch (Exception e) {
			}	
			return;
		}
		
		Connection conn = AgenteServer.getConexionDB().getConexion();
				
		try {
			Long idConsola = ami.getIdConsola() + 1L;
			// The bind order follows GRABAR_REGISTRACION: clock, command, timestamp, card, the
			// "OK_ARCHIVO" data, console id (getIdConsola() + 1), person, and 0 last.
			PreparedStatement p = conn.prepareStatement(DbQuerys.GRABAR_REGISTRACION);
		
			p.setLong(1, idReloj);
			p.setString(2, comando);
			p.setTimestamp(3, fecha);
			p.setString(4, tarjeta); 
			p.setString(5, data); 
			p.setLong(6, idConsola);
			p.setLong(7, idPersona);
			p.setLong(8, 0L);
			
			p.executeUpdate();
			p.close();		
			
			fileOk.write("ID_RELOJ: "+idReloj.toString()+" / "+"COMANDO: "+comando+" / "+"FECHA: "+fecha+" / "+"TARJETA: "+tarjeta+" / "+"ID_CONSOLA: "+idConsola.toString()+" / "+"ID_PERSONA: "+idPersona.toString());
			fileOk.write(System.getProperty("line.separator"));
			
		}catch(Exception e){
			// An insert failure is logged with its message, or with toString when the message is
			// null. The connection is closed below in both cases.
			try{
				fileError.write(e.getMessage() != null ? e.getMessage() : e.toString());
				fileError.write(System.getProperty("line.separator"));
			} catch (Exception e2) {
			}
		}
		try{
			conn.close();
		} catch (Exception e) {
		}
	}
	
	
	
	
	
	
	

	/**
	 * Left-pads with zeros only when the whole field parses as a Long. For example, "123" with 6
	 * gives "000123", while "12A", a field already longer than the target and null all come back
	 * unchanged.
	 */
	public static String completarCampo(String campo, Integer cantidadDigitos){
		try{
			String auxString = "";
			int aa = cantidadDigitos - campo.length();
			
			for(int i = 0 ; i < aa ; i++){
				auxString = auxString + "0";
			}
			
			// solo se completa con ceros si el campo es numerico
			Long.valueOf(campo);
			auxString = auxString + campo;
			campo = auxString;
			
		}catch(Exception e){}
		
		return campo;
	}
	
	/**
	 * Returns null for null, blank or unparsable text. Surrounding spaces are checked but not
	 * trimmed before parsing, so " 5" also gives null.
	 */
	public static Integer getIntegerDesdeRs(String valor) {
		Integer rpta = null;
		if (valor!=null && !valor.trim().equals("")){
		  	try{
		  		rpta = Integer.valueOf(valor);
		  	}catch(Exception e){
		  	}
		}
		return rpta;
	}

	public static Long getLongDesdeRs(String valor) {
		Long rpta = null;
		if (valor!=null && !valor.trim().equals("")){
		  	try{
		  		rpta = Long.valueOf(valor);
		  	}catch(Exception e){
		  	}
		}
		return rpta;
	}

	/**
	 * Returns the first row's ID_RELOJ for this company and factory id, or null when there is no
	 * row or the query fails.
	 */
	private static Long getIdRelojPorIdFabrica(long idEmpresa, String idFabrica) {
		Long idReloj = null;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p=conn.prepareStatement(DbQuerys.OBTENER_RELOJ_POR_ID_FABRICA);
			p.setLong(1, idEmpresa);
			p.setString(2, idFabrica);
			
			ResultSet rs = p.executeQuery();
			
			if (rs.next()){
				idReloj = rs.getLong("ID_RELOJ");
		  	}
			
			rs.close();
			p.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			conn.close();
		} catch (Exception e) {
		}
		
		return idReloj;
	}



	/**
	 * The description is trimmed and uppercased before binding, so the match depends on how
	 * OBTENER_RELOJ_POR_DESCRIPCION compares it.
	 */
	private static Long getIdRelojPorDescripcion(long idEmpresa, String descReloj) {
		Long idReloj = null;
		Connection conn = AgenteServer.getConexionDB().getConexion();
		
		try {
			PreparedStatement p=conn.prepareStatement(DbQuerys.OBTENER_RELOJ_POR_DESCRIPCION);
			p.setLong(1, idEmpresa);
			p.setString(2, descReloj.trim().toUpperCase());
			
			ResultSet rs = p.executeQuery();
			
			if (rs.next()){
				idReloj = rs.getLong("ID_RELOJ");
		  	}
			
			rs.close();
			p.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			conn.close();
		} catch (Exception e) {
		}
		
		return idReloj;
	}

}
