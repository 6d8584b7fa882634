/*
 * Shared string constants: two separators and a set of fixed operation names. Any code that
 * compares text against these names depends on the exact literals, so changing a value changes
 * what every user of that constant matches.
 */
package com.zenbevo.agente;

public class Comandos {
	public static final String SEP_PARAMS = ";";
	/**
	 * SEP_PERFIL is an asterisk, which is a regular expression metacharacter: passing it unescaped
	 * to String.split throws PatternSyntaxException, so quote it first.
	 */
	public static final String SEP_PERFIL = "*";
	/**
	 * Operation names are mixed-case identifiers, and the three initialization variants differ
	 * only by their final letter A, B or D.
	 */
	public static final String OP_FECHA_HORA = "modificarFechaHora";
	public static final String OP_HAB_TOTAL = "habilitacionTotal";
	public static final String OP_INHAB_TOTAL = "inhabilitacionTotal";
	public static final String OP_BORRAR_REG = "borrarRegistraciones";
	public static final String OP_ALTA_TARJETA = "altaTarjeta";
	public static final String OP_BAJA_TARJETA = "bajaTarjeta";
	public static final String OP_INICIALIZAR_A = "inicializarRegistradorA";
	public static final String OP_INICIALIZAR_B = "inicializarRegistradorB";
	public static final String OP_INICIALIZAR_D = "inicializarRegistradorD";
	public static final String OP_LEER_REG = "leerRegistraciones";
	public static final String OP_PORC_CACHEO = "porcentajeCacheo";
	public static final String OP_APAGAR = "apagadoRegistrador";
	public static final String OP_PROG_SIRENAS = "programarSirenas";
	public static final String OP_LEER_SIRENAS = "leerSirenas";
	public static final String OP_BORRAR_SIRENAS = "borrarSirenas";
	public static final String OP_RESET = "resetearRegistrador";
	public static final String OP_POR_ACCESOS = "modoPorAccesos";
	public static final String OP_ALTA_TARJETA_PERFIL = "altaTarjetaPerfil";
	public static final String OP_ALTA_PERFILES = "altaPerfiles";
	public static final String OP_ALTA_UN_PERFIL = "altaUnPerfil";
	public static final String OP_NUMERAR = "numerarRugby";
	public static final String OP_SETEAR_ACCESO = "setearAcceso";
	public static final String OP_SETEAR_LECTURA_SIMULTANEA = "setearLecturaSimultanea";
	public static final String OP_SETEAR_MODO_TARJETA = "modoTarjeta";
	public static final String OP_ENCENDER_ALARMA = "encenderAlarma";
	public static final String OP_APAGAR_ALARMA = "apagarAlarma";
	public static final String OP_HABILITAR_ALARMA = "habilitarAlarma";
	public static final String OP_INHABILITAR_ALARMA = "inhabilitarAlarma";
	

}
