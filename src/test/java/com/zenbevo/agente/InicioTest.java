/*
 * Tests agent startup on the example station. A successful iniciarServicio returns 0, publishes
 * AgenteService over RMI and lets the task and error logs be written. A station with no agent row
 * returns -7, and validarUsuarioClave returns distinct codes for a bad user or password and for
 * missing permissions.
 */
package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.rmi.Naming;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class InicioTest extends PruebaBase {
	private AgenteManagerImpl agente;

	@BeforeAll
	static void preparar() throws Exception {
		crearBase();
	}

	@AfterEach
	void cerrar() throws Exception {
		if (agente != null)
			agente.detenerServicio();
		// The station-mismatch test rewrites the configuration, so it is restored after every
		// test.
		escribirConf("ESTACION1", "S", "N");
	}

	@Test
	void inicioConLaEstacionDeEjemploPublicaElServicioYAbreLosLogs() throws Exception {
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());

		// The lookup goes through the RMI registry on RMI_PUERTO. getIniciado is false because
		// iniciarAuto was never called.
		AgenteManager remoto = (AgenteManager) Naming.lookup("rmi://127.0.0.1:" + RMI_PUERTO + "/AgenteService");
		assertEquals(agente.getIdAgente(), remoto.getIdAgente());
		assertFalse(remoto.getIniciado());

		Log.tasklog.info("prueba");
		Log.errlog.info("prueba");
		assertTrue(new File("tareas_log.txt").exists());
		assertTrue(new File("reg_error.txt").exists());
	}

	@Test
	void sinFilaDeAgenteParaLaEstacionDevuelveMenosSiete() throws Exception {
		escribirConf("OTRA_ESTACION", "S", "N");
		agente = new AgenteManagerImpl(diccio);
		assertEquals(-7, agente.iniciarServicio());
	}

	@Test
	void validarUsuarioClaveSegunUsuarioClaveYPermiso() throws Exception {
		agente = new AgenteManagerImpl(diccio);
		assertEquals(0, agente.iniciarServicio());
		// The password is passed as its MD5 encoding. -2 is expected both for an unknown user and
		// for a wrong password, and -3 once the permission rows are deleted.
		String clave = MD5.getEncoded("admin", "MD5");
		assertEquals(-2, agente.validarUsuarioClave(false, "nadie", clave));
		assertEquals(-2, agente.validarUsuarioClave(false, "admin", MD5.getEncoded("otra", "MD5")));
		assertEquals(0, agente.validarUsuarioClave(false, "admin", clave));
		ejecutar("delete from rel_perfil_opcion_operacion");
		assertEquals(-3, agente.validarUsuarioClave(false, "admin", clave));
	}
}
