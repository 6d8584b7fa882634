/*
 * Numeric result codes for the agent's connection and protocol steps, with 0 (OK) meaning success.
 * They are compile-time int constants, so Java copies their values into every class that uses
 * them. Changing a value therefore needs those classes recompiled, or they keep the old number.
 * Every value is distinct. 57 is unassigned, and 60 sits in the connection group even though it is
 * numbered after the protocol codes.
 */
package com.zenbevo.agente;

public class Mensajes
{
    //Mensajes Basicos
    public static final int OK                              = 0;

    // ERRORES DE CONECION
    public static final int TIPO_COMUNICACION_INVALIDA      = 1;
    /**
     * Codes 2 and 3 are separate, so a switch over the result can handle this combined port case
     * and PUERTO_EN_USO on their own.
     */
    public static final int PUERTO_EN_USO_O_NO_ENCONTRADO   = 2;
    public static final int PUERTO_EN_USO                   = 3;
    public static final int ERROR_CONECTANDO_AL_PUERTO      = 4;
    public static final int ERROR_OBTENIENDO_OUTPUT_STREAM  = 5;
    public static final int ERROR_OBTENIENDO_INPUT_STREAM   = 6;
    public static final int ERROR_ESTABLECIENDO_TIMEOUT     = 7;
    public static final int ERROR_COMM_OPERATION            = 8;
    public static final int NO_ES_PUERTO_SERIE              = 9;
    public static final int ERROR_FINALIZANDO               = 10;
    public static final int ERROR_ESTABLECIENDO_CONEXION    = 11;
    public static final int RELOJ_SIN_DATOS_CARGADOS        = 12;
    public static final int COMANDO_NO_SOPORTADO_POR_RELOJ  = 13;
    /**
     * New codes should take an unused number, such as 57 or anything from 67 up, because a
     * repeated value would make two names compare equal.
     */
    public static final int ERROR_ESCRIBIENDO_AL_PUERTO     = 60;

    //Protocolo
    public static final int ACK_OK                          = 14;
    /**
     * Codes 14 to 17 cover the ACK outcomes. ACK_OK is a different value from OK (0), so a test
     * against OK does not accept it.
     */
    public static final int ACK_NCK                         = 15;
    public static final int ACK_TIMEOUT_REINTENTOS          = 16;
    public static final int ACK_ERR                         = 17;
    public static final int PROTOCOLO_VACIO                 = 18;
    /**
     * The A, B and D read-timeout codes are 19, 20 and 66.
     */
    public static final int ERROR_LEYENDO_RESP_A_TIMEOUT    = 19;
    public static final int ERROR_LEYENDO_RESP_B_TIMEOUT    = 20;
    public static final int ERROR_OBT_CANT_REGISTRACIONES   = 21;
    public static final int ERROR_LEYENDO_REGISTRACION      = 22;
    public static final int ERROR_PROCESANDO_DATOS_SIRENA   = 23;
    public static final int ERROR_LEYENDO_SIRENA            = 24;
    public static final int COMANDO_FORMATO_INVALIDO        = 25;
    public static final int ERROR_EJECUTANDO_COMANDOS       = 26;
    public static final int ERROR_BORRANDO_COMANDOS_EJECUTADOS  = 27;
    public static final int ERROR_VACIANDO_COMANDOS_RELOJ   = 28;
    public static final int COMANDO_ERROR_EJECUCION         = 29;
    public static final int COMANDO_CMD_NULO                = 30;
    public static final int COMANDO_PARAM_NULO              = 31;
    public static final int NO_SE_RECIBIERON_PARAMETROS     = 32;
    public static final int COMANDO_AUTOMATICO_NO_SOPORTADO = 33;
    public static final int ERROR_PARSEANDO_PARAMETROS      = 34;
    public static final int DIA_FORMATO_INVALIDO            = 35;
    public static final int MES_FORMATO_INVALIDO            = 36;
    public static final int HORA_FORMATO_INVALIDO           = 37;
    public static final int MIN_FORMATO_INVALIDO            = 38;
    public static final int FECHA_ERROR_PARSEO              = 39;
    public static final int FECHA_INVALIDA                  = 40;
    public static final int FECHA_PC_DIFF_FECHA_RELOJ       = 41;
    public static final int ERROR_PARSEANDO_CANT_PERFILES   = 42;
    public static final int PERFIL_FORMATO_INVALIDO         = 43;
    public static final int ERROR_VALIDANDO_REGISTRACION    = 44;
    public static final int ERROR_SIN_CONEXION_DB           = 45;
    public static final int ERROR_NO_HAY_DATOS_DEL_RELOJ     = 46;
    public static final int ERROR_OBTENER_DATOS_RELOJ       = 47;
    public static final int ERROR_CARGANDO_PROTOCOLO        = 48;
    public static final int NO_RECIBIO_ACK_PARA_LEER        = 49;
    /**
     * Code 50 is a separate value from ERROR_OBT_CANT_REGISTRACIONES (21), so callers can branch
     * on each case on its own.
     */
    public static final int NO_HAY_REGISTRACIONES           = 50;
    public static final int ERROR_AGREGANDO_COMANDO_AL_RELOJ = 51;
    public static final int CANTIDAD_PARAMETROS_INVALIDA    = 52;
    public static final int ERROR_ABRIENDO_CONN_DB          = 53;
    public static final int ERROR_PARSEANDO_REGISTRACIONES  = 54;
    public static final int ERROR_GRABANDO_REGISTRACIONES   = 55;
    public static final int AGENTE_AUTOMATICO_EJECUTANDOSE  = 56;
    public static final int ERROR_ALTA_PERFILES             = 58;
    public static final int RELOJ_SIN_CARGAR_AGENTE_NO_INICIADO = 59;
    /**
     * Codes 61 to 65 pair CON_CONECTOR or SIN_CONECTOR with a response state, so each combination
     * has its own number.
     */
    public static final int CON_CONECTOR_SIN_RESPUESTA      = 61;
    public static final int CON_CONECTOR_RESPUESTA_OK       = 62;
    public static final int CON_CONECTOR_RESPUESTA_ERROR    = 63;
    public static final int SIN_CONECTOR_SIN_RESPUESTA      = 64;
    public static final int SIN_CONECTOR_CON_RESPUESTA      = 65;
    public static final int ERROR_LEYENDO_RESP_D_TIMEOUT    = 66;
}
