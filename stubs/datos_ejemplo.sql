-- Datos de ejemplo para una corrida desde el README: una estacion (ESTACION1, la de conf/dbconf.dat).
-- Se cargan despues de db/schema.sql:  psql -v ON_ERROR_STOP=1 -f db/schema.sql -f stubs/datos_ejemplo.sql

-- Consulta de validacion del pool de conexiones (SELECT COUNT(1) FROM TIPO_PROCESO)
INSERT INTO tipo_proceso (id_tipo_proceso, descripcion) VALUES (1, 'Agente de relojes');

-- Contador de id_consola (getIdConsola lee la fila y la incrementa)
INSERT INTO ids_consola (id_consola) VALUES (1);

INSERT INTO empresa (id_empresa) VALUES (1);

-- La estacion: agente generico (id_tipo_agente 1), ejecucion online (id_tipo_ejecucion_agente 1).
-- Online el ciclo corre siempre; dias/horas/frecuencia solo cuentan si se pasa a programada (2): cada 5 segundos, todo el dia.
INSERT INTO agente (id_agente, id_empresa, id_tipo_agente, id_tipo_ejecucion_agente, estacion, rmi_ip, rmi_puerto,
	max_comandos_reloj, directorio_log, verificar_clave, consola_activa, consola_filas,
	dias_ejecucion, hora_inicio, hora_fin, tipo_frecuencia_prog, frecuencia_prog,
	guardar_log, reg_error_log, tareas_log, no_insertadas_log,
	envia_reg_mail, envia_reg_ftp, envia_alertas_mail, mail_destino_tareas, mail_remitente,
	depurar, depurar_log_reg_erroneas, depurar_log_tareas, depurar_log_registrador, depurar_log_general,
	depurar_log_no_insertadas, depurar_log_comunicacion, cantidad_dias_depuracion, hora_depuracion,
	fecha_ultima_depuracion, fecha_baja)
VALUES (1, 1, 1, 1, 'ESTACION1', '127.0.0.1', 1099,
	10, '.', 'S', 'S', 100,
	'1;2;3;4;5;6;7', '00:00:00', '23:59:59', 'S', 5,
	'S', NULL, NULL, NULL,
	'N', 'N', 'N', NULL, NULL,
	'N', 'N', 'N', 'N', 'N',
	'N', 'N', 30, '03:00',
	NULL, NULL);

-- Parametros generales de la empresa 1: timeouts en segundos, diferencias en minutos
INSERT INTO parametro_general (id_empresa, timeout_lectura, timeout_serie, timeout_tcp, timeout_modem, reintentos,
	error_tecnico_comunicacion, error_tecnico_registros, error_fuera_hora, diff_hora_pc_reloj,
	smtp_host, smtp_puerto, smtp_ssl_tls, usuario_autenticacion, clave_autenticacion,
	ftp_host, ftp_puerto, ftp_login, ftp_clave,
	diff_duplicada_generico, diff_duplicada_accesos, diff_duplicada_horarios,
	elimina_genericos_duplicadas, elimina_accesos_duplicadas, elimina_horarios_duplicadas,
	digitos_tarjeta, fecha_baja)
VALUES (1, '5', '5', '5', '10', '3',
	'3', '3', '3', '5',
	NULL, NULL, NULL, NULL, NULL,
	NULL, NULL, NULL, NULL,
	1, 1, 1,
	'S', 'S', 'S',
	'5', NULL);

-- Usuario admin / admin (clave = MD5 hex de 'admin'), perfil 1 con la opcion 7 / operacion 7
-- que pide validarUsuarioClave, sobre un modulo habilitado de la empresa 1
INSERT INTO perfil (id_perfil) VALUES (1);
INSERT INTO opcion (id_opcion) VALUES (7);
INSERT INTO rel_opcion_operacion (id_rel_opc_ope, id_opcion, id_operacion) VALUES (1, 7, 7);
INSERT INTO rel_perfil_opcion_operacion (id_perfil, id_rel_opc_ope) VALUES (1, 1);
INSERT INTO modulo (id_modulo, habilitado, fecha_baja) VALUES (1, 'S', NULL);
INSERT INTO rel_empresa_modulo (id_empresa, id_modulo) VALUES (1, 1);
INSERT INTO usuario (id_empresa, login, clave, id_perfil, nombre, apellido, fecha_baja)
VALUES (1, 'admin', '21232f297a57a5a743894a0e4a801fc3', 1, 'Admin', 'Sistema', NULL);

-- Reloj de ejemplo (lo agrega el stand-in del reloj)
-- El reloj es stubs/RelojSimulado.java (java stubs/RelojSimulado.java 3001 1 5): tipo 1, id_fabrica 1, tarjetas de
-- 5 digitos, por TCP en 127.0.0.1:3001 (id_tipo_comunicacion 2). Con id_tipo_comunicacion 1 se usa puerto_serie (un
-- socat pty delante del stand-in), con 3 el modem en puerto_serie y el telefono_modem.
INSERT INTO tipo_reloj (id_tipo_reloj, digitos_tarjeta, fecha_baja) VALUES (1, 5, NULL);

INSERT INTO reloj (id_reloj, id_agente, id_empresa, id_fabrica, descripcion, id_tipo_reloj, id_tipo_comunicacion,
	activo, filtro, actualizar_hora, desactivar_inid, borrar_al_descargar, domingo_uno, controla_permanencia,
	ip_tcp, puerto_tcp, puerto_serie, velocidad, telefono_modem, archivo_reg,
	envia_reg_mail, envia_reg_ftp, mail_destino, ftp_login, ftp_clave, fecha_baja)
VALUES (1, 1, 1, '1', 'Reloj simulado', 1, 2,
	'S', 'S', 'S', 'S', 'S', 'N', 'N',
	'127.0.0.1', 3001, '/tmp/ttyReloj', 9600, '5551234', 'registraciones_reloj1.txt',
	'N', 'N', NULL, NULL, NULL, NULL);

-- Protocolo del tipo de reloj 1: R + id + operacion + datos. RelojManager reemplaza en todo el texto N (id_fabrica),
-- TTTTT (tarjeta, digitos_tarjeta T), AAMMDD W HH II (fecha), S A HH MM DD (sirena), CC, D P H1M1 H2M2 (perfiles),
-- J, M T DDD, S I VVV FFF TTT, %%, PP: ninguna otra letra de un texto es de un reemplazo posterior.
-- Las alarmas no llevan id (RelojManager no reemplaza nada): * es para todo reloj.
INSERT INTO protocolo (id_tipo_reloj, operacion, mensaje, fecha_baja) VALUES
	(1, 'inicializarRegistradorA', 'RNA', NULL),
	(1, 'inicializarRegistradorB', 'RNB', NULL),
	(1, 'inicializarRegistradorD', 'RND', NULL),
	(1, 'leerRegistraciones', 'RN60', NULL),
	(1, 'borrarRegistraciones', 'RN61', NULL),
	(1, 'modificarFechaHora', 'RN10AAMMDDWHHII', NULL),
	(1, 'habilitacionTotal', 'RN41', NULL),
	(1, 'inhabilitacionTotal', 'RN40', NULL),
	(1, 'altaTarjeta', 'RN32TTTTT', NULL),
	(1, 'bajaTarjeta', 'RN33TTTTT', NULL),
	(1, 'altaTarjetaPerfil', 'RN34TTTTTPP', NULL),
	(1, 'porcentajeCacheo', 'RN64%%', NULL),
	(1, 'apagadoRegistrador', 'RN20', NULL),
	(1, 'resetearRegistrador', 'RN21', NULL),
	(1, 'modoPorAccesos', 'RN22', NULL),
	(1, 'programarSirenas', 'RN71SAHHMMDD', NULL),
	(1, 'leerSirenas', 'RN89', NULL),
	(1, 'borrarSirenas', 'RN70', NULL),
	(1, 'altaPerfiles', 'RN50CC', NULL),
	(1, 'altaUnPerfil', 'RN51DPH1M1H2M2', NULL),
	(1, 'numerarRugby', 'RN90J', NULL),
	(1, 'setearAcceso', 'RN91MTDDD', NULL),
	(1, 'setearLecturaSimultanea', 'RN92SIVVVFFFTTT', NULL),
	(1, 'encenderAlarma', 'R*80', NULL),
	(1, 'apagarAlarma', 'R*81', NULL),
	(1, 'habilitarAlarma', 'R*82', NULL),
	(1, 'inhabilitarAlarma', 'R*83', NULL),
	(1, 'modoTarjeta', 'RN93M', NULL);

-- Una persona con la tarjeta 12345, para ver la busqueda de persona en registracion.id_persona
INSERT INTO persona (id_persona, id_empresa, id_perfil_acceso, id_tipo_persona, tarjeta, fecha_baja) VALUES (1, 1, NULL, NULL, '12345', NULL);
