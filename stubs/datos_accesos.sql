-- Datos de ejemplo para las reglas de control de accesos (agente de tipo 2): se cargan despues de stubs/datos_ejemplo.sql
--   psql -v ON_ERROR_STOP=1 -f db/schema.sql -f stubs/datos_ejemplo.sql -f stubs/datos_accesos.sql
-- La estacion pasa a ser de accesos, el reloj 1 a tipo 2 (Chekin) con control de permanencia, y se agrega el reloj 2
-- (otro stand-in: java stubs/RelojSimulado.java 3002 2 5). Los dos forman la zona antipassback 1: el reloj 1 de
-- entrada (modo E), el 2 de salida (modo S).
UPDATE agente SET id_tipo_agente = 2;

-- Tipo de reloj 2: el mismo protocolo que el tipo 1
INSERT INTO tipo_reloj (id_tipo_reloj, digitos_tarjeta, fecha_baja) VALUES (2, 5, NULL);
INSERT INTO protocolo (id_tipo_reloj, operacion, mensaje, fecha_baja) SELECT 2, operacion, mensaje, fecha_baja FROM protocolo WHERE id_tipo_reloj = 1;

UPDATE reloj SET id_tipo_reloj = 2, controla_permanencia = 'S' WHERE id_reloj = 1;
INSERT INTO reloj (id_reloj, id_agente, id_empresa, id_fabrica, descripcion, id_tipo_reloj, id_tipo_comunicacion,
	activo, filtro, actualizar_hora, desactivar_inid, borrar_al_descargar, domingo_uno, controla_permanencia,
	ip_tcp, puerto_tcp, puerto_serie, velocidad, telefono_modem, archivo_reg,
	envia_reg_mail, envia_reg_ftp, mail_destino, ftp_login, ftp_clave, fecha_baja)
VALUES (2, 1, 1, '2', 'Reloj simulado de salida', 2, 2,
	'S', 'S', 'S', 'S', 'S', 'N', 'S',
	'127.0.0.1', 3002, '/tmp/ttyReloj2', 9600, '5551234', 'registraciones_reloj2.txt',
	'N', 'N', NULL, NULL, NULL, NULL);

-- Zona antipassback activa con los dos relojes
INSERT INTO zona_apb (id_zona_apb, activo, fecha_baja) VALUES (1, 'S', NULL);
INSERT INTO rel_reloj_zona_apb (id_zona_apb, id_reloj, modo) VALUES (1, 1, 'E'), (1, 2, 'S');

-- Perfil de acceso 1: horarios (perfiles del reloj) 1 y 2 en los dos relojes; altaTarjetaPerfil los envia como PP = 12
INSERT INTO horario (id_horario, codigo, fecha_baja) VALUES (1, '1', NULL), (2, '2', NULL);
INSERT INTO rel_perfil_reloj_horario (id_perfil_acceso, id_reloj, id_horario) VALUES (1, 1, 1), (1, 1, 2), (1, 2, 1), (1, 2, 2);

-- Tipos de persona: 1 empleado, 2 visita (devuelve la tarjeta al salir)
INSERT INTO tipo_persona (id_tipo_persona, baja_por_salida) VALUES (1, 'N'), (2, 'S');
UPDATE persona SET id_perfil_acceso = 1, id_tipo_persona = 1 WHERE id_persona = 1;
-- Una visita con la tarjeta 67890, entregada y aun no devuelta
INSERT INTO persona (id_persona, id_empresa, id_perfil_acceso, id_tipo_persona, tarjeta, fecha_baja) VALUES (2, 1, 1, 2, '67890', NULL);
INSERT INTO tarjeta_historico (id_empresa, id_persona, tarjeta, fecha_devolucion) VALUES (1, 2, '67890', NULL);
