package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.RelojSimulado;

/**
 * El servicio remoto AgenteService como lo usa la consola remota: cada llamada por un Naming.lookup del
 * servicio que publica iniciarServicio, contra el reloj de ejemplo, que es el stand-in stubs/RelojSimulado en
 * este mismo proceso (por TCP, o detras de un socat pty para la deteccion).
 */
public class ServicioRemotoTest extends PruebaBase {
	static final String ECO = "/tmp/ttyRemotoEco", MUDO = "/tmp/ttyRemotoMudo", SERIE_RELOJ = "/tmp/ttyRemotoReloj";
	static final LocalDateTime FECHA = LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);
	static int puerto;

	private RelojSimulado reloj;
	private AgenteManagerImpl agente;
	private AgenteManager remoto;
	private final List<Process> socats = new ArrayList<Process>();

	@BeforeAll
	static void preparar() throws Exception {
		crearBase();
		puerto = puertoLibre();
	}

	@BeforeEach
	void iniciar() throws Exception {
		ejecutar("delete from registracion; delete from lote_agente; delete from error_tecnico; update reloj set id_fabrica = '1', puerto_tcp = " + puerto
				+ "; update parametro_general set error_tecnico_comunicacion = '1000'");
		reloj = new RelojSimulado(puerto, "1", 5);
		reloj.iniciar();
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		remoto = (AgenteManager) Naming.lookup("rmi://127.0.0.1:" + RMI_PUERTO + "/AgenteService");
	}

	@AfterEach
	void detener() throws Exception {
		for (Process p : socats)
			p.destroy();
		if (agente.getIniciado()) {
			agente.detenerAuto();
			esperar(() -> !agente.getIniciado());
		}
		reloj.detener();
		agente.detenerServicio();
	}

	static int puertoLibre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void esperar(Callable<Boolean> hasta) throws Exception {
		long fin = System.currentTimeMillis() + 30000;
		while (!hasta.call()) {
			assertTrue(System.currentTimeMillis() < fin, "no se cumplio a tiempo");
			Thread.sleep(200);
		}
	}

	private void socat(String destino, String enlace) throws Exception {
		socats.add(new ProcessBuilder("socat", "pty,link=" + enlace + ",raw,echo=0", destino).redirectError(ProcessBuilder.Redirect.INHERIT).start());
		esperar(() -> Files.exists(Paths.get(enlace)));
	}

	@Test
	void comandosAlRelojDeLaConsola() throws Exception {
		assertEquals(14, remoto.enviarComando(1, "altaTarjeta", "12345"));
		assertTrue(reloj.tarjetaHabilitada("12345"));

		assertEquals(14, remoto.enviarComando(1, "programarSirenas", "1;1;ALTA;08;30;05"));
		Vector<String> sirenas = remoto.enviarSirenas(1);
		assertEquals(33, sirenas.size());
		assertEquals("0", sirenas.get(0));
		assertTrue(sirenas.get(1).startsWith("\u000211083005"), sirenas.get(1));

		reloj.agregarRegistracion("11", "12345", FECHA);
		Vector<String> inicializacion = remoto.enviarInicializacion(1);
		assertEquals("0", inicializacion.get(0));
		assertEquals("1", inicializacion.get(1).substring(15, 16));		// A: el id del reloj
		assertEquals("00001", inicializacion.get(2).substring(11, 16));	// B: las registraciones guardadas

		assertEquals(0, remoto.enviarPerfiles(1, new Vector<String>(List.of("1111100*1*0*0800*1700"))));
		assertEquals(List.of("<FC>108001700"), reloj.getPerfiles());

		// Un reloj numerado A, como el del ejemplo del protocolo: la A de la sirena no toma su id
		assertEquals(14, remoto.enviarComando(1, "numerarRugby", "A"));
		ejecutar("update reloj set id_fabrica = 'A'");
		assertEquals(14, remoto.enviarComando(1, "programarSirenas", "1;2;ALTA;09;00;05"));
		assertTrue(remoto.enviarSirenas(1).get(2).startsWith("\u000212090005"));
	}

	@Test
	void registracionesLeidasPorLaConsolaSeGuardanYDevuelvenSusCifras() throws Exception {
		// Ya guardada, pero la consola pide no eliminar duplicadas
		ejecutar("insert into registracion (id_reloj, comando, fecha, tarjeta, id_persona) values (1, '11', '" + Timestamp.valueOf(FECHA) + "', '12345', 1)");
		reloj.agregarRegistracion("11", "12345", FECHA);
		reloj.agregarRegistracion("21", "54321", FECHA);

		Vector<String> r = remoto.procesarRegistracionRemoto(1, 2, false, false, "", "", "", "N", "", "0", "", "0", "registraciones_reloj1.txt", "", "", "");

		// resultado, leidas / informadas, correctas, erroneas, grabadas, duplicadas
		assertEquals(List.of("0", "2 / 2", "2", "0", "2", "0"), r);
		assertEquals(2, contar("select count(*) from registracion where id_reloj = 1 and comando = '11' and tarjeta = '12345' and id_persona = 1"));
		assertEquals(1, contar("select count(*) from registracion where id_reloj = 1 and comando = '21' and tarjeta = '54321' and id_persona = -1"));
	}

	@Test
	void puertosSerieYDeteccionDelReloj() throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", ECO + ":" + MUDO + ":" + SERIE_RELOJ);
		socat("exec:cat", ECO);							// un conector que devuelve lo que recibe
		socat("stdio", MUDO);							// detras, la prueba, que no contesta
		socat("tcp:127.0.0.1:" + puerto, SERIE_RELOJ);	// el reloj

		assertEquals(62, remoto.testearPuerto(ECO, 9600, "S"));
		assertEquals(64, remoto.testearPuerto(MUDO, 9600, "N"));
		assertEquals(List.of("0", "9600;1;" + SERIE_RELOJ + ";1"), remoto.detectarReloj("1", "Linux", SERIE_RELOJ, "9600", "1", "1"));
	}

	@Test
	void procesoAutomaticoDesdeLaConsolaYSuRechazoALosComandos() throws Exception {
		// El reloj en un puerto sin nada: el proceso no lo alcanza hasta refrescar los relojes
		ejecutar("update reloj set puerto_tcp = " + puertoLibre());
		reloj.agregarRegistracion("11", "12345", FECHA);

		assertEquals(0, remoto.iniciarAuto());
		assertTrue(remoto.getIniciado());
		assertEquals(56, remoto.enviarComando(1, "altaTarjeta", "12345"));
		assertEquals(56, remoto.testearPuerto(ECO, 9600, "S"));
		assertEquals(List.of("56"), remoto.detectarReloj("1", "Linux", SERIE_RELOJ, "9600", "1", "1"));

		// Con los parametros releidos, cada vuelta sin reloj llega al umbral de error tecnico
		ejecutar("update parametro_general set error_tecnico_comunicacion = '1'");
		remoto.setActParametrosGenerales(true);
		esperar(() -> contar("select count(*) from error_tecnico where id_reloj = 1 and id_tipo_error_tecnico = 3") > 0);

		ejecutar("update reloj set puerto_tcp = " + puerto);
		remoto.setRefrescar(true);
		esperar(() -> contar("select count(*) from registracion where id_reloj = 1 and comando = '11' and tarjeta = '12345'") == 1);
		esperar(() -> Map.of("1", 0).equals(remoto.getHashRelojes()));

		assertEquals(0, remoto.agregarComandoAlLote(1, "altaTarjeta", "54321"));
		esperar(() -> reloj.tarjetaHabilitada("54321"));

		assertEquals(0, remoto.detenerAuto());
		esperar(() -> !remoto.getIniciado());
		assertEquals(Map.of(), remoto.getHashRelojes());
	}
}
