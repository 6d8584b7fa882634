-- Esquema PostgreSQL de Agente Server: las tablas y columnas que lee y escribe el codigo (src/main/java).

CREATE TABLE agente (
	id_agente bigint,
	id_empresa bigint,
	id_tipo_agente integer,
	id_tipo_ejecucion_agente integer,
	estacion varchar,
	rmi_ip varchar,
	rmi_puerto integer,
	max_comandos_reloj integer,
	directorio_log varchar,
	verificar_clave varchar(1),
	consola_activa varchar(1),
	consola_filas integer,
	dias_ejecucion varchar,
	hora_inicio time,
	hora_fin time,
	tipo_frecuencia_prog varchar(1),
	frecuencia_prog integer,
	guardar_log varchar(1),
	reg_error_log varchar,
	tareas_log varchar,
	no_insertadas_log varchar,
	envia_reg_mail varchar(1),
	envia_reg_ftp varchar(1),
	envia_alertas_mail varchar(1),
	mail_destino_tareas varchar,
	mail_remitente varchar,
	depurar varchar(1),
	depurar_log_reg_erroneas varchar(1),
	depurar_log_tareas varchar(1),
	depurar_log_registrador varchar(1),
	depurar_log_general varchar(1),
	depurar_log_no_insertadas varchar(1),
	depurar_log_comunicacion varchar(1),
	cantidad_dias_depuracion integer,
	hora_depuracion varchar,
	fecha_ultima_depuracion date,
	fecha_baja timestamp
);

CREATE TABLE dato_permanencia (
	id_persona bigint,
	id_reloj_ingreso bigint,
	fecha_ingreso timestamp,
	id_reloj_egreso bigint,
	fecha_egreso timestamp,
	tarjeta varchar,
	presente varchar(1)
);

CREATE TABLE empresa (
	id_empresa bigint
);

CREATE TABLE error_tecnico (
	id_reloj bigint,
	id_tipo_error_tecnico integer,
	fecha timestamp,
	id_consola bigint,
	id_aceptado bigint
);

CREATE TABLE horario (
	id_horario bigint,
	codigo varchar,
	fecha_baja timestamp
);

CREATE TABLE ids_consola (
	id_consola bigint
);

CREATE TABLE lectura_automatica (
	id_agente bigint,
	id_parametro_impo bigint,
	archivo_log varchar,
	fecha_baja timestamp
);

CREATE TABLE log_agente (
	id_log_agente bigint,
	id_agente bigint,
	descripcion_reloj varchar,
	descripcion varchar
);

CREATE TABLE lote_agente (
	id_lote bigint,
	id_reloj bigint,
	cmd varchar,
	params varchar,
	orden bigint
);

CREATE TABLE modulo (
	id_modulo bigint,
	habilitado varchar(1),
	fecha_baja timestamp
);

CREATE TABLE opcion (
	id_opcion bigint
);

CREATE TABLE parametro_general (
	id_empresa bigint,
	timeout_lectura varchar,
	timeout_serie varchar,
	timeout_tcp varchar,
	timeout_modem varchar,
	reintentos varchar,
	error_tecnico_comunicacion varchar,
	error_tecnico_registros varchar,
	error_fuera_hora varchar,
	diff_hora_pc_reloj varchar,
	smtp_host varchar,
	smtp_puerto integer,
	smtp_ssl_tls varchar(1),
	usuario_autenticacion varchar,
	clave_autenticacion varchar,
	ftp_host varchar,
	ftp_puerto integer,
	ftp_login varchar,
	ftp_clave varchar,
	diff_duplicada_generico integer,
	diff_duplicada_accesos integer,
	diff_duplicada_horarios integer,
	elimina_genericos_duplicadas varchar(1),
	elimina_accesos_duplicadas varchar(1),
	elimina_horarios_duplicadas varchar(1),
	digitos_tarjeta varchar,
	fecha_baja timestamp
);

CREATE TABLE parametro_impo (
	id_parametro_impo bigint,
	i_division varchar(1),
	i_separa varchar,
	i_dia_pos varchar,
	i_dia_desp varchar,
	i_mes_pos varchar,
	i_mes_desp varchar,
	i_anio_pos varchar,
	i_anio_desp varchar,
	i_anio_long varchar,
	i_hor_pos varchar,
	i_hor_desp varchar,
	i_min_pos varchar,
	i_min_desp varchar,
	i_ampm_pos varchar,
	i_ampm_desp varchar,
	i_tarjeta_pos varchar,
	i_tarjeta_trunc varchar(1),
	i_tarjeta_long varchar,
	i_reloj_pos varchar,
	i_reloj_long varchar,
	i_comando_pos varchar,
	i_comando_long varchar,
	i_reloj_fijo_pos varchar,
	i_reloj_fijo_long varchar,
	i_descripcion_reloj varchar(1)
);

CREATE TABLE perfil (
	id_perfil bigint
);

CREATE TABLE persona (
	id_persona bigint,
	id_empresa bigint,
	id_perfil_acceso bigint,
	id_tipo_persona bigint,
	tarjeta varchar,
	fecha_baja timestamp
);

CREATE TABLE protocolo (
	id_tipo_reloj integer,
	operacion varchar,
	mensaje varchar,
	fecha_baja timestamp
);

CREATE TABLE registracion (
	id_reloj bigint,
	comando varchar,
	fecha timestamp,
	tarjeta varchar,
	data varchar,
	id_consola bigint,
	id_persona bigint,
	id_aceptado bigint
);

CREATE TABLE rel_empresa_modulo (
	id_empresa bigint,
	id_modulo bigint
);

CREATE TABLE rel_opcion_operacion (
	id_rel_opc_ope bigint,
	id_opcion bigint,
	id_operacion bigint
);

CREATE TABLE rel_perfil_opcion_operacion (
	id_perfil bigint,
	id_rel_opc_ope bigint
);

CREATE TABLE rel_perfil_reloj_horario (
	id_perfil_acceso bigint,
	id_reloj bigint,
	id_horario bigint
);

CREATE TABLE rel_reloj_zona_apb (
	id_zona_apb bigint,
	id_reloj bigint,
	modo varchar
);

CREATE TABLE reloj (
	id_reloj bigint,
	id_agente bigint,
	id_empresa bigint,
	id_fabrica varchar,
	descripcion varchar,
	id_tipo_reloj integer,
	id_tipo_comunicacion integer,
	activo varchar(1),
	filtro varchar(1),
	actualizar_hora varchar(1),
	desactivar_inid varchar(1),
	borrar_al_descargar varchar(1),
	domingo_uno varchar(1),
	controla_permanencia varchar(1),
	ip_tcp varchar,
	puerto_tcp integer,
	puerto_serie varchar,
	velocidad integer,
	telefono_modem varchar,
	archivo_reg varchar,
	envia_reg_mail varchar(1),
	envia_reg_ftp varchar(1),
	mail_destino varchar,
	ftp_login varchar,
	ftp_clave varchar,
	fecha_baja timestamp
);

CREATE TABLE tarjeta_historico (
	id_empresa bigint,
	id_persona bigint,
	tarjeta varchar,
	fecha_devolucion timestamp
);

CREATE TABLE tipo_persona (
	id_tipo_persona bigint,
	baja_por_salida varchar(1)
);

CREATE TABLE tipo_proceso (
	id_tipo_proceso integer,
	descripcion varchar
);

CREATE TABLE tipo_reloj (
	id_tipo_reloj integer,
	digitos_tarjeta integer,
	fecha_baja timestamp
);

CREATE TABLE usuario (
	id_empresa bigint,
	login varchar,
	clave varchar,
	id_perfil bigint,
	nombre varchar,
	apellido varchar,
	fecha_baja timestamp
);

CREATE TABLE zona_apb (
	id_zona_apb bigint,
	activo varchar(1),
	fecha_baja timestamp
);
