/*
 * Tests the agent's automatic cycle against a single RelojSimulado on port 3011, reached directly
 * over TCP, or through a socat pty acting as a serial port or modem. BeforeEach resets the clock
 * row to type 2 with factory id '1' and sets short timeouts, then starts the clock. Each test
 * seeds registrations on the clock or rows in lote_agente and calls ciclo, which starts the agent,
 * polls until its condition holds or the time runs out, and waits for the cycle to stop.
 * Assertions then read the database and the clock. The database is created once for the class, and
 * its tables are cleared before each test.
 */
package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.RelojSimulado;

/**
 * El proceso automatico del agente (iniciarAuto) contra el reloj de ejemplo, que es el stand-in
 * stubs/RelojSimulado en este mismo proceso: por TCP, por un puerto serie y por modem (socat pty).
 */
public class CicloRelojTest extends PruebaBase {
	static final int PUERTO = 3011;
	/**
	 * socat creates this link to its pty. The same path goes into gnu.io.rxtx.SerialPorts so the
	 * serial library lists it as a port.
	 */
	static final String PUERTO_SERIE = "/tmp/ttyPruebaReloj";
	// Una hora atras: el reloj no guarda el anio y el agente lo deduce del mes
	static final LocalDateTime FECHA = LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);

	private RelojSimulado reloj;
	private AgenteManagerImpl agente;
	/**
	 * Stays null unless lineaSocat ran, which AfterEach checks before destroying it.
	 */
	private Process socat;

	@BeforeAll
	static void preparar() throws Exception {
		crearBase();
	}

	@BeforeEach
	void iniciarReloj() throws Exception {
		// The clock row and parametro_general are reset here because some tests change id_fabrica,
		// the timeouts and error_tecnico_registros.
		ejecutar("delete from registracion; delete from lote_agente; delete from error_tecnico;"
				+ " update reloj set id_tipo_comunicacion = 2, id_fabrica = '1', puerto_tcp = " + PUERTO + ";"
				+ " update parametro_general set timeout_lectura = '5', reintentos = '3', timeout_modem = '10', error_tecnico_registros = '3'");
		reloj = new RelojSimulado(PUERTO, "1", 5);
		reloj.iniciar();
	}

	@AfterEach
	void detener() throws Exception {
		// The socat bridge is torn down first, and the clock it connects to is stopped after it.
		if (socat != null)
			socat.destroy();
		reloj.detener();
		if (agente != null)
			agente.detenerServicio();
	}

	// Inicia el proceso automatico como el programa, espera la condicion y lo detiene al terminar su ciclo
	private void ciclo(int segundos, Callable<Boolean> hasta) throws Exception {
		iniciarAuto();
		detenerAl(segundos, hasta);
	}

	private void iniciarAuto() throws Exception {
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		assertEquals(0, agente.iniciarAuto());
	}

	/**
	 * Gives the condition up to segundos to hold and then asks the agent to stop. It waits up to
	 * 60 more seconds for getIniciado to turn false, so with 30 seconds the whole wait can last
	 * about 90 s.
	 */
	private void detenerAl(int segundos, Callable<Boolean> hasta) throws Exception {
		long fin = System.currentTimeMillis() + segundos * 1000L;
		while (!hasta.call() && System.currentTimeMillis() < fin)
			Thread.sleep(200);
		agente.detenerAuto();
		while (agente.getIniciado() && System.currentTimeMillis() < fin + 60000)
			Thread.sleep(200);
	}

	/**
	 * Matches a row on clock 1 by command, card, FECHA and id_persona; callers pass -1 for a card
	 * that has no persona.
	 */
	private long registraciones(String comando, String tarjeta, long idPersona) throws Exception {
		return contar("select count(*) from registracion where id_reloj = 1 and comando = '" + comando + "' and tarjeta = '"
				+ tarjeta + "' and fecha = '" + Timestamp.valueOf(FECHA) + "' and id_persona = " + idPersona);
	}

	/**
	 * Bridges the pty to the clock's TCP port, so serial traffic reaches the same RelojSimulado.
	 * It waits up to 50 × 100 ms for the link to appear. It must run before ciclo, because the
	 * system property and the row's communication type and puerto_serie have to be set before the
	 * agent opens the port.
	 */
	private void lineaSocat(int tipoComunicacion) throws Exception {
		socat = new ProcessBuilder("socat", "pty,link=" + PUERTO_SERIE + ",raw,echo=0", "tcp:127.0.0.1:" + PUERTO).inheritIO().start();
		for (int i = 0; i < 50 && !Files.exists(Paths.get(PUERTO_SERIE)); i++)
			Thread.sleep(100);
		System.setProperty("gnu.io.rxtx.SerialPorts", PUERTO_SERIE);
		ejecutar("update reloj set id_tipo_comunicacion = " + tipoComunicacion + ", puerto_serie = '" + PUERTO_SERIE + "'");
	}

	@Test
	void cicloPorTcpGuardaLasRegistracionesConSuPersonaYVaciaElReloj() throws Exception {
		reloj.agregarRegistracion("11", "12345", FECHA);
		// 54321 has no persona, so it is expected to be stored with id_persona -1.
		reloj.agregarRegistracion("21", "54321", FECHA);

		ciclo(30, () -> contar("select count(*) from registracion") == 2);

		assertEquals(1, registraciones("11", "12345", 1));
		assertEquals(1, registraciones("21", "54321", -1));
		// Zero left on the clock shows that the cycle emptied it after saving.
		assertEquals(0, reloj.getCantidadRegistraciones());
	}

	@Test
	void registracionYaGuardadaDentroDeLaVentanaDeDuplicadasNoSeGuardaOtraVez() throws Exception {
		// A matching row is stored beforehand. Of the two clock entries only 54321 should be
		// added, which brings the total to the 2 that ciclo waits for.
		ejecutar("insert into registracion (id_reloj, comando, fecha, tarjeta, id_persona) values (1, '11', '"
				+ Timestamp.valueOf(FECHA) + "', '12345', 1)");
		reloj.agregarRegistracion("11", "12345", FECHA);
		reloj.agregarRegistracion("11", "54321", FECHA);

		ciclo(30, () -> contar("select count(*) from registracion") == 2);

		assertEquals(1, registraciones("11", "12345", 1));
		assertEquals(1, registraciones("11", "54321", -1));
		assertEquals(0, reloj.getCantidadRegistraciones());
	}

	@Test
	void relojConLaHoraCorridaRecibeModificarFechaHora() throws Exception {
		reloj.desfasar(-90);

		// The condition holds once the clock is within 2 minutes of the host time.
		ciclo(30, () -> Math.abs(Duration.between(LocalDateTime.now(), reloj.getFechaHora()).toMinutes()) < 2);

		assertTrue(Math.abs(Duration.between(LocalDateTime.now(), reloj.getFechaHora()).toMinutes()) < 2);
	}

	@Test
	void comandoEncoladoLlegaAlRelojYSaleDeLaTabla() throws Exception {
		ejecutar("insert into lote_agente (id_lote, id_reloj, cmd, params, orden) values (1, 1, 'altaTarjeta', '12345', 1)");

		ciclo(30, () -> reloj.tarjetaHabilitada("12345") && contar("select count(*) from lote_agente") == 0);

		assertTrue(reloj.tarjetaHabilitada("12345"));
		assertEquals(0, contar("select count(*) from lote_agente"));
	}

	@Test
	void comandoQueElRelojRechazaVuelveALaCola() throws Exception {
		// Una sirena a las 25 horas: el reloj contesta NAK
		ejecutar("insert into lote_agente (id_lote, id_reloj, cmd, params, orden) values (1, 1, 'programarSirenas', '1;1;ALTA;25;00;05', 1)");

		// A rejected command comes back with a higher orden, which is why the wait is for orden >
		// 1.
		ciclo(30, () -> contar("select count(*) from lote_agente where orden > 1") > 0);

		assertEquals(1, contar("select count(*) from lote_agente where id_reloj = 1 and cmd = 'programarSirenas' and params = '1;1;ALTA;25;00;05'"));
	}

	@Test
	void comandoAgregadoAlLoteQueElRelojRechazaVuelveALaColaDeSuReloj() throws Exception {
		iniciarAuto();
		// The command is added while the automatic process is running. detenerAl then waits for it
		// to reappear in lote_agente after the clock rejects it.
		assertEquals(0, agente.agregarComandoAlLote(1, "programarSirenas", "1;1;ALTA;25;00;05"));

		detenerAl(30, () -> contar("select count(*) from lote_agente") > 0);

		assertEquals(1, contar("select count(*) from lote_agente where id_reloj = 1 and cmd = 'programarSirenas' and params = '1;1;ALTA;25;00;05'"));
	}

	@Test
	void relojQueNoContestaDejaUnErrorTecnicoAlLlegarAlUmbral() throws Exception {
		// Otro id de fabrica: el reloj no contesta; error_tecnico_comunicacion es 3
		ejecutar("update reloj set id_fabrica = '9'; update parametro_general set timeout_lectura = '1', reintentos = '1'");

		// This wait is longer because the error row appears only after repeated failed reads reach
		// the threshold.
		ciclo(60, () -> contar("select count(*) from error_tecnico") > 0);

		assertTrue(contar("select count(*) from error_tecnico where id_reloj = 1 and id_tipo_error_tecnico = 3") > 0);
	}

	@Test
	void registracionIlegibleDejaUnErrorTecnicoDeRegistracion() throws Exception {
		// Una tarjeta que no es numerica: la lectura da error 22; error_tecnico_registros en 1
		ejecutar("update parametro_general set error_tecnico_registros = '1'");
		reloj.agregarRegistracion("11", "1234X", FECHA);

		// Waits until the clock has dropped even the unreadable record.
		ciclo(30, () -> reloj.getCantidadRegistraciones() == 0);

		assertTrue(contar("select count(*) from error_tecnico where id_reloj = 1 and id_tipo_error_tecnico = 1") > 0);
		// Only registration-type errors are expected; the clock answered, so no communication
		// error should appear.
		assertEquals(0, contar("select count(*) from error_tecnico where id_tipo_error_tecnico <> 1"));
	}

	@Test
	void cicloPorPuertoSerie() throws Exception {
		// Type 1 makes the agent use the pty as a serial line instead of TCP.
		lineaSocat(1);
		reloj.agregarRegistracion("11", "12345", FECHA);

		ciclo(60, () -> contar("select count(*) from registracion") == 1);

		assertEquals(1, registraciones("11", "12345", 1));
		assertEquals(0, reloj.getCantidadRegistraciones());
	}

	@Test
	void cicloPorModem() throws Exception {
		// El agente marca, espera la conexion 45 segundos, y cuelga con +++ y ATH
		lineaSocat(3);
		ejecutar("update parametro_general set timeout_modem = '2'");
		reloj.agregarRegistracion("11", "12345", FECHA);

		// This allows 180 s because dialing, waiting for the connection and hanging up add to each
		// cycle.
		ciclo(180, () -> contar("select count(*) from registracion") == 1);

		assertEquals(1, registraciones("11", "12345", 1));
		assertEquals(0, reloj.getCantidadRegistraciones());
	}
}
