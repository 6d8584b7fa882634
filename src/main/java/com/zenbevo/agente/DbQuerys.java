/*
 * Holds the agent's SQL statements as public constants, so callers prepare them with JDBC and bind
 * each ? in the order it appears. Most reads skip rows whose fecha_baja is set. Some inserts come
 * in pairs: the _SQL_SERVER variant leaves out the id column that the other variant binds as its
 * first parameter. The class keeps no state, and its members are all static final strings.
 */
package com.zenbevo.agente;

public class DbQuerys
{
    public static final String OBTENER_AGENTE = "select * from agente where estacion = ? and fecha_baja is null";
    
    public static final String OBTENER_ID_RELOJES = "select r.id_reloj from reloj r where r.id_agente = ? and r.fecha_baja is null";
    public static final String OBTENER_RELOJES = "select * from reloj r where r.id_agente = ? and r.fecha_baja is null";
    public static final String OBTENER_RELOJ = "select * from reloj where id_reloj = ? and fecha_baja is null";
    public static final String OBTENER_TIPO_RELOJ = "select * from tipo_reloj where id_tipo_reloj = ? and fecha_baja is null";
    public static final String OBTENER_PARAM_GENERAL = "select * from parametro_general where id_empresa = ? and fecha_baja is null";
    public static final String OBTENER_PROTOCOLO = "select * from protocolo where id_tipo_reloj = ? and fecha_baja is null";
    
    public static final String GRABAR_REGISTRACION = "insert into registracion (id_reloj, comando, fecha, tarjeta, data, id_consola, id_persona, id_aceptado) values (?,?,?,?,?,?,?,?)";
    /**
     * The five parameters are the clock, the command, the card, then the lower and upper date.
     * BETWEEN includes both ends, so a registration exactly at either bound counts as a duplicate.
     */
    public static final String CHEQUEO_REGISTRACION_DUPLICADA = "select * from registracion where id_reloj = ? and comando = ? and tarjeta = ? and fecha between ? and ?";
    
    public static final String GRABAR_ERROR_TECNICO = "insert into error_tecnico (id_reloj, id_tipo_error_tecnico, fecha, id_consola, id_aceptado) values (?,?,?,?,?)";
    
    /**
     * Matches login and clave as given, with the company id bound first. A returned row carries
     * the profile id that VALIDAR_PERMISOS_USUARIO takes as its first parameter.
     */
    public static final String VALIDAR_USUARIO = "select id_perfil, nombre, apellido from usuario where id_empresa = ? and login = ? and clave = ? and fecha_baja is null";
    /**
     * Returns rows only when the profile holds option 7 with operation 7 in a module that has
     * HABILITADO 'S', is not dropped and is linked to the company. The parameters are the profile
     * id, then the company id.
     */
    public static final String VALIDAR_PERMISOS_USUARIO = "select roo.ID_OPCION from REL_OPCION_OPERACION roo, rel_perfil_opcion_operacion rpoo, PERFIL p, OPCION opc, MODULO mod, rel_empresa_modulo rem, EMPRESA e where mod.ID_MODULO=rem.ID_MODULO and rem.id_empresa=e.ID_EMPRESA and  roo.ID_OPCION=opc.ID_OPCION and roo.ID_REL_OPC_OPE=rpoo.id_rel_opc_ope and rpoo.id_perfil=p.ID_PERFIL and p.ID_PERFIL=? and mod.HABILITADO='S' and (mod.FECHA_BAJA is null) and e.ID_EMPRESA=? and roo.id_opcion = 7 and roo.id_operacion = 7";
    
    public static final String OBTENER_ID_CONSOLA = "select id_consola from ids_consola";
    /**
     * Has no WHERE clause, so it sets id_consola on every row of ids_consola.
     */
    public static final String GRABAR_ID_CONSOLA = "update ids_consola set id_consola = ?";

    /**
     * Lists the zones a clock belongs to. Because of the upper() call, a zone counts as active
     * when activo is either 's' or 'S'.
     */
    public static final String OBTENER_ZONAS_APB = "select rel.id_zona_apb, rel.id_reloj, rel.modo from rel_reloj_zona_apb rel, reloj r, zona_apb z where rel.id_reloj = r.id_reloj and rel.id_zona_apb = z.id_zona_apb and z.fecha_baja is null and r.fecha_baja is null and rel.id_reloj = ? and upper(z.activo) = 'S'";
    /**
     * The second parameter excludes the clock itself, so for a zone and clock 5 it returns the
     * other clocks of that zone; its rows do not depend on z.activo.
     */
    public static final String OBTENER_RELOJES_ZONA = "select rel.id_zona_apb, rel.id_reloj, rel.modo from rel_reloj_zona_apb rel, reloj r, zona_apb z where rel.id_reloj = r.id_reloj and rel.id_zona_apb = z.id_zona_apb and z.fecha_baja is null and r.fecha_baja is null and rel.id_zona_apb = ? and rel.id_reloj != ?";
    
    /**
     * Each concatenated piece begins with a tab, which keeps the table list, the where keyword and
     * the conditions apart as separate SQL tokens.
     */
    public static final String OBTENER_AGENTE_DEL_RELOJ = "select * from agente a, reloj r" +
																   "\twhere a.id_agente = r.id_agente" +
																   "\tand r.id_reloj = ? and a.fecha_baja is null and r.fecha_baja is NULL";
    public static final String OBTENER_PERSONA_TARJETA = "select p.id_persona, p.id_perfil_acceso, p.id_tipo_persona from persona p where p.tarjeta = ? and p.id_empresa = ? and p.fecha_baja is NULL";

    public static final String OBTENER_HORARIOS_PERSONA = "select rph.id_perfil_acceso, rph.id_horario, h.codigo from REL_PERFIL_RELOJ_HORARIO rph, horario h where rph.id_horario = h.id_horario " +
																"and h.fecha_baja is null " +
																"and rph.id_reloj = ? " +
																"and rph.id_perfil_acceso = ?";
    
    
    
    
    public static final String OBTENER_MAX_LOTE = "select max(id_lote) as idLote from LOTE_AGENTE";
    public static final String OBTENER_LOTE_RELOJ = "select * from lote_agente where id_reloj = ? order by id_lote, orden";
    /**
     * Matches on all five columns, so it removes every row identical to the given command,
     * duplicates included.
     */
    public static final String BORRAR_COMANDO_LOTE = "delete from lote_agente where id_lote = ? and id_reloj = ? and cmd = ? and params = ? and orden = ?";
    public static final String REASIGNAR_COMANDO_LOTE = "insert into lote_agente(id_lote, id_reloj, cmd, params, orden) values (?,?,?,?,?)";
	/**
	 * Leaves out id_lote, so the caller binds only four parameters and supplies no lot id.
	 */
	public static final String REASIGNAR_COMANDO_LOTE_SQL_SERVER = "insert into lote_agente(id_reloj, cmd, params, orden) values (?,?,?,?)";

    public static final String BLANQUEAR_TARJETA_PERSONA = "update persona set tarjeta = null where id_persona = ?";
    public static final String OBTENER_RELOJES_PERFIL = "select distinct id_reloj from rel_perfil_reloj_horario where id_perfil_acceso = ?";
    public static final String MODIFICAR_TARJETA_DEVOLUCION = "update tarjeta_historico set fecha_devolucion = ? where id_empresa = ? and id_persona = ? and tarjeta = ? and fecha_devolucion is null";
    /**
     * The parameters are the company, then the person. A row back means the person has an entry
     * marked present with no exit clock and no exit time yet.
     */
    public static final String OBTENER_PRESENTE_SIN_SALIDA="select * from dato_permanencia dp, persona p where dp.id_persona = p.id_persona and dp.presente='S' and dp.id_reloj_egreso is null and dp.fecha_egreso is null and p.fecha_baja is null and p.id_empresa = ? and p.id_persona= ?";
    /**
     * Identifies the stay by person, entry clock and entry time, so these must equal the values
     * stored by REGISTRAR_INGRESO_PRESENTE; presente then changes from 'S' to 'N'.
     */
    public static final String REGISTRAR_EGRESO_PRESENTE = "update dato_permanencia set id_reloj_egreso = ?, fecha_egreso = ?, presente = 'N' where id_persona = ? and id_reloj_ingreso = ? and fecha_ingreso = ?";
    public static final String REGISTRAR_INGRESO_PRESENTE = "insert into dato_permanencia(id_persona, id_reloj_ingreso, fecha_ingreso, tarjeta, presente) values(?,?,?,?,'S')";
    public static final String OBTENER_BAJA_POR_SALIDA = "select b.baja_por_salida from TIPO_PERSONA b where id_tipo_persona = ?";
    public static final String GRABAR_FECHA_ULTIMA_DEPURACION = "update agente  set fecha_ultima_depuracion = ? where id_agente = ?";
    
    public static final String OBTENER_CANTIDAD_LOG_AGENTE="select count(1) as cantidad from LOG_AGENTE where id_agente = ?";
    /**
     * Both MAX and MIN alias their result as idLogAgente. The maximum covers the whole table,
     * while the minimum and the count are limited to one agent.
     */
    public static final String OBTENER_MAX_ID_LOG_AGENTE="select max(id_log_agente) as idLogAgente from LOG_AGENTE";
    public static final String OBTENER_MIN_ID_LOG_AGENTE="select min(id_log_agente) as idLogAgente from LOG_AGENTE where id_agente = ?";
    public static final String GRABAR_LOG_AGENTE="insert into LOG_AGENTE (id_log_agente, id_agente, descripcion_reloj, descripcion) values (?, ?, ?, ?)";
    public static final String GRABAR_LOG_AGENTE_SQL_SERVER="insert into LOG_AGENTE (id_agente, descripcion_reloj, descripcion) values (?, ?, ?)";
    public static final String DELETE_LOG_AGENTE = "delete from LOG_AGENTE where id_log_agente = ?";
    
    public static final String OBTENER_AGENTE_NO_INSERTADAS = "select DIRECTORIO_LOG, NO_INSERTADAS_LOG from agente where estacion = ? and fecha_baja is null";
    /**
     * Joins each active lectura_automatica of the agent to its parametro_impo row and returns the
     * file name plus the i_ layout columns. The trailing space in each piece keeps the column
     * names apart.
     */
    public static final String OBTENER_LECTURA_AUTOMATICA = "select archivo_log, pi.id_parametro_impo, i_division, i_separa, i_dia_pos, " +
			"i_dia_desp, i_mes_pos, i_mes_desp, i_anio_pos, i_anio_desp, i_anio_long, i_hor_pos, " +
			"i_hor_desp, i_min_pos, i_min_desp, i_ampm_pos, i_ampm_desp, i_tarjeta_pos, i_tarjeta_trunc, " +
			"i_tarjeta_long, i_reloj_pos, i_reloj_long, i_comando_pos, i_comando_long, i_reloj_fijo_pos, " +
			"i_reloj_fijo_long, i_descripcion_reloj " +
			"from lectura_automatica la, parametro_impo pi where la.fecha_baja is null and la.id_parametro_impo = pi.id_parametro_impo and la.id_agente = ?";
    
    public static final String OBTENER_RELOJ_POR_ID_FABRICA = "select id_reloj from reloj where fecha_baja is null and id_empresa = ? and id_fabrica = ?";
    /**
     * Compares upper(descripcion) with the parameter, so the caller must pass the description
     * already in upper case to get a match.
     */
    public static final String OBTENER_RELOJ_POR_DESCRIPCION = "select id_reloj from reloj where fecha_baja is null and id_empresa = ? and upper(descripcion) = ?";
}
