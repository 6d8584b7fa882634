package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import stubs.RelojSimulado;

/** Envio por mail/FTP, importacion de archivos, reinsercion, depuracion de logs y LOG_AGENTE, desde el ciclo automatico. */
public class ExtrasTest extends PruebaBase {
	private AgenteManagerImpl agente;
	private GreenMail smtp;
	private FakeFtpServer ftp;

	interface Condicion {
		boolean ok() throws Exception;
	}

	static void esperar(Condicion c) throws Exception {
		for (int i = 0; i < 150 && !c.ok(); i++)
			Thread.sleep(100);
		assertTrue(c.ok());
	}

	@BeforeEach
	void preparar() throws Exception {
		crearBase();
	}

	@AfterEach
	void cerrar() throws Exception {
		if (agente != null) {
			agente.detenerAuto();
			esperar(() -> !agente.getIniciado());
			agente.detenerServicio();
		}
		if (smtp != null)
			smtp.stop();
		if (ftp != null)
			ftp.stop();
		escribirConf("ESTACION1", "S", "N");
	}

	// el reloj de ejemplo (id 1, id_fabrica 1)
	static void reloj(String set) throws Exception {
		ejecutar("update reloj set " + set);
	}

	UnixFakeFileSystem servirFtp() {
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("agente", "clave", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		ftp.setFileSystem(fs);
		ftp.start();
		return fs;
	}

	void iniciar() throws Exception {
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		assertEquals(0, agente.iniciarAuto());
	}

	@Test
	void errorTecnicoTrasLosReintentosEnviaElMailDeAlerta() throws Exception {
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		ejecutar("update agente set envia_alertas_mail = 'S', mail_destino_tareas = 'alertas@localhost', mail_remitente = 'agente@localhost';"
				+ "update parametro_general set smtp_host = '127.0.0.1', smtp_puerto = " + smtp.getSmtp().getPort());
		reloj("puerto_tcp = 1");
		iniciar();
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		String asunto = smtp.getReceivedMessages()[0].getSubject();
		assertTrue(asunto.matches("Alerta de error t\u00e9cnico - \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), asunto);
		esperar(() -> contar("select count(*) from error_tecnico where id_reloj = 1 and id_tipo_error_tecnico = 3") > 0);
	}

	@Test
	void registracionesDescargadasVanAdjuntasPorMailYPorFtp() throws Exception {
		RelojSimulado rs = new RelojSimulado(3021, "1", 5);
		rs.iniciar();
		try {
			rs.agregarRegistracion("11", "12345", LocalDateTime.now().minusHours(1));
			smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
			smtp.start();
			UnixFakeFileSystem fs = servirFtp();
			ejecutar("update agente set envia_reg_mail = 'S', envia_reg_ftp = 'S', mail_remitente = 'agente@localhost';"
					+ "update parametro_general set smtp_host = '127.0.0.1', smtp_puerto = " + smtp.getSmtp().getPort()
					+ ", ftp_host = '127.0.0.1', ftp_puerto = " + ftp.getServerControlPort() + ";");
			reloj("puerto_tcp = 3021, envia_reg_mail = 'S', envia_reg_ftp = 'S', mail_destino = 'registros@localhost', ftp_login = 'agente', ftp_clave = 'clave'");
			iniciar();
			assertTrue(smtp.waitForIncomingEmail(15000, 1));
			MimeMessage m = smtp.getReceivedMessages()[0];
			assertTrue(m.getSubject().matches("Registraciones descargadas - \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"), m.getSubject());
			BodyPart adjunto = ((MimeMultipart) m.getContent()).getBodyPart(1);
			String regs = GreenMailUtil.getBody(adjunto).trim();
			assertTrue(regs.startsWith("12345 ") && regs.endsWith(" 01 11"), regs);
			esperar(() -> fs.listFiles("/").size() == 1);
			FileEntry f = (FileEntry) fs.listFiles("/").get(0);
			assertTrue(f.getName().startsWith("R1_"));
			assertEquals(f.getName(), adjunto.getFileName());
			assertEquals(regs, new String(f.createInputStream().readAllBytes()).trim());
		} finally {
			rs.detener();
		}
	}

	@Test
	void ftpConLoginErroneoDevuelveFalse() throws Exception {
		servirFtp();
		Files.write(Paths.get("regs.txt"), "x".getBytes());
		assertFalse(new AgenteManagerImpl(diccio).enviarPorFTP("127.0.0.1", ftp.getServerControlPort(), "agente", "otra", "regs.txt", "regs.txt"));
	}

	@Test
	void estacionSinRelojesImportaArchivosFijoYDelimitado() throws Exception {
		Path dir = Files.createDirectories(Paths.get("impo").toAbsolutePath());
		for (File f : dir.toFile().listFiles())
			f.delete();
		reloj("id_agente = 2");
		// fijo: DDMMAAAAHHMI, reloj (1), tarjeta (5), comando (2); delimitado: DD/MM/AAAA;HH:MI AM;reloj;tarjeta;comando
		ejecutar("insert into parametro_impo values (1, 'F', null, '1', null, '3', null, '5', null, '4', '9', null, '11', null,"
				+ " '0', null, '14', null, '5', '13', '1', '19', '2', '0', '0', 'N');"
				+ "insert into parametro_impo values (2, 'D', ';', '1', '1', '1', '4', '1', '7', '4', '2', '1', '2', '4',"
				+ " '2', '7', '4', 'D', '5', '3', '1', '5', '2', null, null, 'N');"
				+ "insert into lectura_automatica values (1, 1, '" + dir.resolve("fijo.txt") + "', null), (1, 2, '" + dir.resolve("delim.txt") + "', null)");
		Files.write(dir.resolve("fijo.txt"), "13052024083011234511\n13052024083091234511\n13052024083011234511\n".getBytes());
		Files.write(dir.resolve("delim.txt"), "13/05/2024;09:15 AM;1;54321;21\n13/05/2024;01:20 PM;1;4321;21\n".getBytes());
		iniciar();
		esperar(() -> dir.toFile().list().length == 6);
		// con el anio del archivo, la hora de la tarde en 24 horas y la tarjeta corta completada con ceros
		assertEquals(1, contar("select count(*) from registracion where id_reloj = 1 and tarjeta = '12345' and comando = '11' and data = 'OK_ARCHIVO' and fecha = '2024-05-13 08:30'"));
		assertEquals(1, contar("select count(*) from registracion where id_reloj = 1 and tarjeta = '54321' and comando = '21' and fecha = '2024-05-13 09:15'"));
		assertEquals(1, contar("select count(*) from registracion where id_reloj = 1 and tarjeta = '04321' and comando = '21' and fecha = '2024-05-13 13:20'"));
		String error = "", ok = "";
		for (File f : dir.toFile().listFiles()) {
			String txt = new String(Files.readAllBytes(f.toPath()));
			if (f.getName().startsWith("fijo_") && f.getName().endsWith("_ERROR.txt"))
				error = txt;
			if (f.getName().startsWith("delim_") && f.getName().endsWith("_OK.txt"))
				ok = txt;
			if (f.getName().startsWith("fijo_") && f.getName().endsWith("_ORIGINAL.txt"))
				assertEquals(3, txt.split("\n").length);
		}
		assertTrue(error.contains("ID_FABRICA: 9") && error.contains("Registracion duplicada"), error);
		assertTrue(ok.contains("TARJETA: 54321"), ok);
	}

	@Test
	void elCicloInsertaLasRegistracionesDelLogDeNoInsertadasYLoBorra() throws Exception {
		reloj("activo = 'N'");
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		// como lo escribe procesarRegistraciones cuando falla el insert
		Log.fichadasNoInsertadas.error("-------------------------------------------------------");
		Log.fichadasNoInsertadas.error("Registracion");
		Log.fichadasNoInsertadas.error("Reloj: 1");
		Log.fichadasNoInsertadas.error("Registro original: OK_RELOJ\u0002210513083012345\u0003A");
		Log.fichadasNoInsertadas.error("Datos del registro que no se inserto: 12345 13/05/2024 08:30 01 21");
		Log.fichadasNoInsertadas.error("-------------------------------------------------------");
		File log = new File("fichadasNoInsertadas_log.txt");
		assertTrue(log.exists());
		assertEquals(0, agente.iniciarAuto());
		esperar(() -> contar("select count(*) from registracion where id_reloj = 1 and comando = '21' and tarjeta = '12345'") == 1);
		assertFalse(log.exists());
	}

	@Test
	void depuraLosLogsMasViejosQueLosDiasFijados() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar viejo = Calendar.getInstance();
		viejo.add(Calendar.DATE, -40);
		Calendar nuevo = Calendar.getInstance();
		nuevo.add(Calendar.DATE, -5);
		File v = new File("tareas_log.txt." + f.format(viejo.getTime()));
		File n = new File("tareas_log.txt." + f.format(nuevo.getTime()));
		v.createNewFile();
		n.createNewFile();
		reloj("activo = 'N'");
		ejecutar("update agente set depurar = 'S', depurar_log_tareas = 'S', cantidad_dias_depuracion = 30, hora_depuracion = '00:00'");
		// otra estacion, que no depuro
		ejecutar("insert into agente select (jsonb_populate_record(a, '{\"id_agente\": 2, \"estacion\": \"ESTACION2\"}')).* from agente a where id_agente = 1");
		iniciar();
		esperar(() -> contar("select count(*) from agente where fecha_ultima_depuracion = current_date") == 1);
		assertEquals(0, contar("select count(*) from agente where id_agente = 2 and fecha_ultima_depuracion is not null"));
		assertFalse(v.exists());
		assertTrue(n.exists());
	}

	@Test
	void conLogAgenteLasTareasVanALaTablaHastaConsolaFilas() throws Exception {
		reloj("activo = 'N'");
		ejecutar("update agente set consola_filas = 3");
		escribirConf("ESTACION1", "S", "S");
		AgenteServer server = new AgenteServer("ESTACION1");
		AgenteManager remoto = (AgenteManager) Naming.lookup("rmi://127.0.0.1:" + RMI_PUERTO + "/AgenteService");
		try {
			assertTrue(remoto.getIniciado());
			esperar(() -> contar("select count(*) from log_agente where id_agente = 1 and descripcion = '"
					+ diccio.getProperty("MSG.BUSCANDO_ARCHIVOS_REGISTRACIONES") + "'") > 0);
			Thread.sleep(1000);
			assertEquals(3, contar("select count(*) from log_agente where id_agente = 1"));
		} finally {
			remoto.detenerAuto();
			esperar(() -> !remoto.getIniciado());
			remoto.detenerServicio();
			server.dispose();
		}
	}
}
