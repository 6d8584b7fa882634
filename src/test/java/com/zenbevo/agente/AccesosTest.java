/*
 * Tests the access-control rules by running the agent's automatic process against two
 * RelojSimulado clocks on local ports, over a database built by crearBase plus datos_accesos.sql.
 * Each test seeds registrations on a clock or rows in lote_agente and starts the agent with
 * iniciarAuto. It then polls the database or the clocks with esperar until a condition holds, and
 * calls detenerAuto before asserting, so the assertions see a finished cycle. BeforeEach clears
 * the per-test tables and reactivates zona_apb, and AfterEach stops both clocks and the agent, so
 * no test depends on rows another test left behind.
 */
package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.RelojSimulado;

/**
 * Reglas de control de accesos (agente de tipo 2, relojes de tipo 2) con stubs/datos_accesos.sql: permanencia,
 * zona antipassback (reloj 1 de entrada, reloj 2 de salida) y baja de la tarjeta de una visita al salir, contra dos
 * stand-ins del reloj en este mismo proceso.
 */
public class AccesosTest extends PruebaBase {
	/**
	 * These ports must agree with the puerto_tcp values written in preparar: clock row 1 listens
	 * on PUERTO and clock row 2 on PUERTO2.
	 */
	static final int PUERTO = 3071, PUERTO2 = 3072;
	/**
	 * Computed once when the class loads, so every test shares it. Seconds and nanos are zeroed so
	 * that equality checks on fecha_ingreso and fecha_egreso through ts() match exactly.
	 */
	static final LocalDateTime FECHA = LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);

	private RelojSimulado reloj, reloj2;
	private AgenteManagerImpl agente;

	@BeforeAll
	static void preparar() throws Exception {
		crearBase();
		// This has to run after crearBase, which drops and recreates the database, and it adds the
		// access data on top of the example data.
		ejecutar(new String(Files.readAllBytes(RAIZ.resolve("stubs/datos_accesos.sql")), "UTF-8"));
		ejecutar("update reloj set puerto_tcp = " + PUERTO + " where id_reloj = 1; update reloj set puerto_tcp = " + PUERTO2 + " where id_reloj = 2;"
				+ " update parametro_general set timeout_lectura = '5', reintentos = '3'");
	}

	@BeforeEach
	void iniciarRelojes() throws Exception {
		// Deletes run before the clocks start so a test never sees rows from an earlier one;
		// zona_apb is set back to 'S' because the visit test switches it off.
		ejecutar("delete from registracion; delete from lote_agente; delete from error_tecnico; delete from dato_permanencia;"
				+ " update zona_apb set activo = 'S'");
		reloj = new RelojSimulado(PUERTO, "1", 5);
		reloj.iniciar();
		reloj2 = new RelojSimulado(PUERTO2, "2", 5);
		reloj2.iniciar();
	}

	@AfterEach
	void detener() throws Exception {
		// reloj2 may have been replaced by a new instance during the antipassback test; the field
		// always holds the latest instance, so this stops the one that is actually listening.
		reloj.detener();
		reloj2.detener();
		// JUnit creates a new instance for each test, so agente is null unless iniciarAuto ran in
		// this test.
		if (agente != null)
			agente.detenerServicio();
	}

	/**
	 * Both calls must return 0, and the service has to be started before the automatic process.
	 */
	private void iniciarAuto() throws Exception {
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		assertEquals(0, agente.iniciarAuto());
	}

	/**
	 * Polls every 200 ms and returns silently when the deadline passes; the assertions that follow
	 * decide pass or fail. With 30 seconds that is at most about 150 checks.
	 */
	private static void esperar(int segundos, Callable<Boolean> hasta) throws Exception {
		long fin = System.currentTimeMillis() + segundos * 1000L;
		while (!hasta.call() && System.currentTimeMillis() < fin)
			Thread.sleep(200);
	}

	/**
	 * Waits at most 300 × 200 ms = 60 s for getIniciado to turn false.
	 */
	private void detenerAuto() throws Exception {
		agente.detenerAuto();
		for (int i = 0; i < 300 && agente.getIniciado(); i++)
			Thread.sleep(200);
	}

	/**
	 * Wraps Timestamp's text form in single quotes so it can be used as a SQL literal.
	 */
	private static String ts(LocalDateTime f) {
		return "'" + Timestamp.valueOf(f) + "'";
	}

	@Test
	void entradaAbrePermanenciaUnaSegundaNoYLaSalidaLaCierraConSuRelojYHora() throws Exception {
		// Two entries with the same card on entry clock 1, five minutes apart; the test expects
		// only the first to open a dato_permanencia row.
		reloj.agregarRegistracion("11", "12345", FECHA);
		reloj.agregarRegistracion("11", "12345", FECHA.plusMinutes(5));
		iniciarAuto();
		// Waiting until both registrations are stored makes sure the second entry has been
		// processed before the row count is checked.
		esperar(30, () -> contar("select count(*) from registracion") == 2);

		assertEquals(1, contar("select count(*) from dato_permanencia"));
		assertEquals(1, contar("select count(*) from dato_permanencia where id_persona = 1 and id_reloj_ingreso = 1 and fecha_ingreso = "
				+ ts(FECHA) + " and tarjeta = '12345' and presente = 'S' and id_reloj_egreso is null"));

		// This exit is added while the agent is running, so it is picked up by a later cycle.
		reloj2.agregarRegistracion("21", "12345", FECHA.plusMinutes(10));
		esperar(30, () -> contar("select count(*) from dato_permanencia where presente = 'N'") == 1);
		detenerAuto();

		// Still one row, because the exit closes the open row instead of adding a new one.
		assertEquals(1, contar("select count(*) from dato_permanencia"));
		assertEquals(1, contar("select count(*) from dato_permanencia where id_persona = 1 and id_reloj_ingreso = 1 and presente = 'N'"
				+ " and id_reloj_egreso = 2 and fecha_egreso = " + ts(FECHA.plusMinutes(10))));
	}

	@Test
	void entradaYSalidaEnZonaAntipassbackDanDeBajaEnEsteRelojYDeAltaConPerfilEnElOtro() throws Exception {
		// La tarjeta habilitada en el reloj de entrada; el de salida apagado hasta ver su comando en la cola
		ejecutar("insert into lote_agente (id_lote, id_reloj, cmd, params, orden) values (1, 1, 'altaTarjeta', '12345', 1)");
		reloj2.detener();
		reloj.agregarRegistracion("11", "12345", FECHA);
		iniciarAuto();
		// Both parts are needed: the queue for clock 1 empty means the altaTarjeta was sent, and a
		// row for clock 2 means the entry was processed while clock 2 was down.
		esperar(30, () -> contar("select count(*) from lote_agente where id_reloj = 2") > 0 && contar("select count(*) from lote_agente where id_reloj = 1") == 0);

		assertFalse(reloj.tarjetaHabilitada("12345"));
		assertEquals(1, contar("select count(*) from lote_agente where id_reloj = 2 and cmd = 'altaTarjetaPerfil' and params = '12345;1;2'"));

		// El ciclo siguiente lo envia; la salida por el reloj 2 da de baja ahi y de alta en el de entrada
		reloj2 = new RelojSimulado(PUERTO2, "2", 5);
		// A new instance on the same port, assigned to the field so that AfterEach stops this one.
		reloj2.iniciar();
		esperar(30, () -> reloj2.tarjetaHabilitada("12345"));
		assertTrue(reloj2.tarjetaHabilitada("12345"));

		reloj2.agregarRegistracion("21", "12345", FECHA.plusMinutes(5));
		// All three conditions must hold together: the card is revoked on exit clock 2, re-enabled
		// on entry clock 1, and the queue is drained.
		esperar(30, () -> !reloj2.tarjetaHabilitada("12345") && reloj.tarjetaHabilitada("12345") && contar("select count(*) from lote_agente") == 0);
		detenerAuto();

		assertFalse(reloj2.tarjetaHabilitada("12345"));
		assertTrue(reloj.tarjetaHabilitada("12345"));
	}

	@Test
	void visitaQueSalePierdeLaTarjetaEnTodosLosRelojesDeSuPerfil() throws Exception {
		// Sin zona antipassback, para ver solo la baja por salida; la tarjeta habilitada en los dos relojes
		ejecutar("update zona_apb set activo = 'N';"
				+ " insert into lote_agente (id_lote, id_reloj, cmd, params, orden) values (1, 1, 'altaTarjeta', '67890', 1), (1, 2, 'altaTarjeta', '67890', 1)");
		// An exit on clock 2 by card 67890, which the assertions tie to persona 2.
		reloj2.agregarRegistracion("21", "67890", FECHA);
		iniciarAuto();
		// Waiting for the queue to empty as well makes sure the bajas have reached both clocks
		// before tarjetaHabilitada is checked.
		esperar(30, () -> contar("select count(*) from persona where id_persona = 2 and tarjeta is null") == 1
				&& contar("select count(*) from lote_agente") == 0);
		detenerAuto();

		assertEquals(1, contar("select count(*) from persona where id_persona = 2 and tarjeta is null"));
		assertEquals(1, contar("select count(*) from tarjeta_historico where id_persona = 2 and tarjeta = '67890' and fecha_devolucion is not null"));
		// The registration itself is still stored with persona 2 even though the card has been
		// taken away from the persona.
		assertEquals(1, contar("select count(*) from registracion where id_reloj = 2 and tarjeta = '67890' and id_persona = 2"));
		assertFalse(reloj.tarjetaHabilitada("67890"));
		assertFalse(reloj2.tarjetaHabilitada("67890"));
	}

	@Test
	void tarjetaSinPersonaSeGuardaSinPermanenciaNiBajaDeVisitaNiRetenerConexiones() throws Exception {
		// Cada tarjeta sin persona que pasa por la zona antipassback busca la persona para el otro reloj
		for (int i = 0; i < 10; i++)
			reloj.agregarRegistracion("11", "5432" + i, FECHA);
		reloj2.agregarRegistracion("21", "54321", FECHA.plusMinutes(5));
		// Taken before the agent starts. contar's own connection shows up in both this count and
		// the final one, so the two cancel out, and the difference measures only connections the
		// agent keeps open.
		long conexiones = contar("select count(*) from pg_stat_activity where datname = '" + BASE + "'");
		iniciarAuto();
		esperar(30, () -> contar("select count(*) from registracion") == 11 && contar("select count(*) from lote_agente") == 0);
		detenerAuto();

		// id_persona -1 marks a card with no matching persona.
		assertEquals(11, contar("select count(*) from registracion where tarjeta like '5432_' and id_persona = -1"));
		assertEquals(0, contar("select count(*) from dato_permanencia"));
		// The unknown cards leave persona 1's card untouched, so no visit removal happened for
		// them.
		assertEquals(1, contar("select count(*) from persona where id_persona = 1 and tarjeta = '12345'"));
		assertTrue(contar("select count(*) from pg_stat_activity where datname = '" + BASE + "'") - conexiones < 6);
	}
}
