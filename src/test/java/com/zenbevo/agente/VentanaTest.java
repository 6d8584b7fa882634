/*
 * Drives the agent's Swing window end to end. Each test builds AgenteServer from the configuration
 * written by escribirConf, checks the agent through an RMI lookup of AgenteService, and answers
 * dialogs by finding them among Window.getWindows() and clicking their buttons on the Swing
 * thread. clic finds a button through boton and buscar, then queues the click; ingresar and
 * cerrarAlerta wait in esperar until mostrada returns the modal dialog. cerrar stops the service,
 * disposes every window and rewrites the configuration after each test, so every test starts from
 * the same state.
 */
package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Naming;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * La ventana del agente con las clases reales: los dialogos se contestan desde la prueba
 * buscandolos entre Window.getWindows() y pulsando sus botones en el hilo de Swing.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class VentanaTest extends PruebaBase {
	private AgenteServer ventana;

	@BeforeAll
	static void preparar() throws Exception {
		crearBase();
		// un reloj inactivo: iniciarAuto necesita al menos un reloj de la estacion
		ejecutar("insert into reloj (id_reloj, id_agente, id_empresa, activo) select 1, 1, 1, 'N' where not exists (select 1 from reloj where id_agente = 1)");
	}

	@AfterEach
	void cerrar() throws Exception {
		// The lookup or the calls can fail when the service is already unbound or unreachable;
		// those RMI errors are swallowed so cleanup still disposes the windows and restores the
		// configuration.
		try {
			AgenteManager r = remoto();
			r.detenerAuto();
			esperar(() -> !r.getIniciado());
			r.detenerServicio();
		} catch (java.rmi.NotBoundException | java.rmi.RemoteException e) {
		}
		// Disposing on the Swing thread, and waiting for it, keeps leftover dialogs from being
		// matched by mostrada in the next test.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		escribirConf("ESTACION1", "S", "N");
	}

	@Test
	void detenerYSalirPidenClaveYDetenerSoloConLaCorrecta() throws Exception {
		abrirVentana();
		// While the cycle runs, Salir only shows an alert, and Detener asks for credentials; an
		// empty or wrong password gets its own message and leaves the agent running.
		clic(ventana, "Salir");
		assertEquals(diccio.getProperty("ERROR.SALIR_SIN_DETENER"), cerrarAlerta());
		clic(ventana, "Detener");
		ingresar("admin", "");
		assertEquals(diccio.getProperty("LOGIN_FALTAN_DATOS"), cerrarAlerta());
		clic(ventana, "Detener");
		ingresar("admin", "otra");
		assertEquals(diccio.getProperty("LOGIN_DATOS_INVALIDOS"), cerrarAlerta());
		assertTrue(remoto().getIniciado());

		detenerConClave();
		clic(ventana, "Iniciar");
		esperar(() -> remoto().getIniciado());
	}

	@Test
	void enInglesRenombraLaVentanaYSusItemsSiguenAndando() throws Exception {
		Properties en = new Properties();
		try (FileInputStream fis = new FileInputStream("conf/dic_en.dat")) {
			en.load(fis);
		}
		abrirVentana();
		// After the switch, buttons carry the dic_en.dat texts, so the next click uses the English
		// label.
		clic(ventana, "English");
		clic(ventana, "Test DB");
		assertEquals(en.getProperty("MSG.TEST_DB_OK"), cerrarAlerta());
		for (String k : new String[] { "ACCION", "LOOK", "IDIOMA", "CONFIGURAR_DB", "SALIR", "DETENER", "INICIAR" })
			assertNotNull(boton(ventana, en.getProperty(k)), k);
		assertEquals(en.getProperty("TABLA.RELOJ"), buscar(ventana, javax.swing.JTable.class, t -> true).getColumnName(1));
	}

	@Test
	void grabarLaConfiguracionReescribeDbconfYIniciarLevantaLaEstacionNueva() throws Exception {
		// jsonb_populate_record copies agent 1 overriding only id_agente and estacion; reloj 2
		// gives the new station the clock that iniciarAuto requires.
		ejecutar("insert into agente select (jsonb_populate_record(a, '{\"id_agente\": 2, \"estacion\": \"ESTACION2\"}')).* from agente a where id_agente = 1");
		ejecutar("insert into reloj (id_reloj, id_agente, id_empresa, activo) values (2, 2, 1, 'N')");
		abrirVentana();
		clic(ventana, "Configurar DB");
		ConfiguracionDB conf = esperar(() -> mostrada(ConfiguracionDB.class));
		clic(conf, "Grabar");
		// Grabar is refused while the agent runs, so the agent is stopped with the password before
		// saving again.
		assertEquals(diccio.getProperty("VENTANA_CONF_DB.ERROR_DETENER_AGENTE"), cerrarAlerta());

		detenerConClave();
		// The station field is located by its current text rather than by position.
		SwingUtilities.invokeAndWait(() -> buscar(conf, JTextField.class, t -> "ESTACION1".equals(t.getText())).setText("ESTACION2"));
		clic(conf, "Grabar");
		assertEquals(diccio.getProperty("VENTANA_CONF_DB.OK_GRABANDO"), cerrarAlerta());
		assertTrue(Files.readAllLines(Paths.get("conf", "dbconf.dat")).contains("ESTACION=ESTACION2"));

		clic(ventana, "Iniciar");
		// Iniciar rereads dbconf.dat, so the title and the remote id move to the new station,
		// agent 2.
		esperar(() -> "ESTACION2".equals(ventana.getTitle()));
		assertEquals(2, remoto().getIdAgente());
		assertTrue(remoto().getIniciado());
	}

	@Test
	void enLoteNoMuestraVentanaYCorreElCiclo() throws Exception {
		ventana = new AgenteServer(AgenteServer.reloadAgenteServer());
		assertTrue(remoto().getIniciado());
		for (Window w : Window.getWindows())
			assertFalse(w.isShowing(), w.toString());
	}

	@Test
	void enLoteUnErrorAlIniciarTerminaElProcesoConEstadoUno() throws Exception {
		escribirConf("OTRA_ESTACION", "S", "N");
		// The child's output goes to a file so every assertion message can show it;
		// destroyForcibly after a 30 s waitFor leaves no process behind if it hung.
		File log = new File("lote_salida.txt");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), AgenteServer.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		boolean termino = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();
		String salida = Files.readString(log.toPath());
		assertTrue(termino, salida);
		assertEquals(1, p.exitValue(), salida);
		assertFalse(salida.contains("Exception in thread"), salida);
	}

	private void abrirVentana() throws Exception {
		escribirConf("ESTACION1", "N", "N");
		ventana = new AgenteServer(AgenteServer.reloadAgenteServer());
		assertTrue(remoto().getIniciado());
	}

	private void detenerConClave() throws Exception {
		clic(ventana, "Detener");
		ingresar("admin", "admin");
		// Stopping ends asynchronously; Iniciar becomes enabled once it has finished, and only
		// then is the remote state checked.
		esperar(() -> boton(ventana, "Iniciar").isEnabled());
		assertFalse(remoto().getIniciado());
	}

	static AgenteManager remoto() throws Exception {
		return (AgenteManager) Naming.lookup("rmi://127.0.0.1:" + RMI_PUERTO + "/AgenteService");
	}

	static void ingresar(String usuario, String clave) throws Exception {
		LoginDialog ld = esperar(() -> mostrada(LoginDialog.class));
		SwingUtilities.invokeAndWait(() -> {
			// JPasswordField extends JTextField, so it is excluded here or it could be returned as
			// the user field.
			buscar(ld, JTextField.class, t -> !(t instanceof JPasswordField)).setText(usuario);
			buscar(ld, JPasswordField.class, t -> true).setText(clave);
		});
		clic(ld, diccio.getProperty("LOGIN_ACEPTAR"));
	}

	static String cerrarAlerta() throws Exception {
		AlertDialog a = esperar(() -> mostrada(AlertDialog.class));
		String texto = buscar(a, JLabel.class, l -> true).getText();
		clic(a, "OK");
		esperar(() -> !a.isShowing());
		return texto;
	}

	static void clic(Container c, String texto) {
		AbstractButton b = boton(c, texto);
		assertNotNull(b, texto);
		// invokeLater instead of invokeAndWait, because the click may open a modal dialog that
		// holds the Swing thread until the test answers it.
		SwingUtilities.invokeLater(b::doClick);
	}

	static AbstractButton boton(Container c, String texto) {
		return buscar(c, AbstractButton.class, b -> texto.equals(b.getText()));
	}

	/** Ventana visible de la clase; los dialogos no modales (el aviso "deteniendo") no cuentan. */
	static <T extends Window> T mostrada(Class<T> clase) {
		for (Window w : Window.getWindows())
			if (clase.isInstance(w) && w.isShowing() && !(w instanceof Dialog && !((Dialog) w).isModal()))
				return clase.cast(w);
		return null;
	}

	static <T extends Component> T buscar(Container c, Class<T> clase, Predicate<T> cond) {
		// A JMenu holds its items in a popup, not as child components, so getMenuComponents is
		// needed to reach menu items.
		for (Component h : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (clase.isInstance(h) && cond.test(clase.cast(h)))
				return clase.cast(h);
			if (h instanceof Container) {
				T t = buscar((Container) h, clase, cond);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** Espera hasta 10 s a que la condicion devuelva algo que no sea null ni false. */
	static <T> T esperar(Callable<T> c) throws Exception {
		// 200 tries with 50 ms sleeps give about 10 s; null or Boolean.FALSE keeps polling, and
		// any other value, such as a found dialog, is returned.
		for (int i = 0; i < 200; i++) {
			T t = c.call();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		throw new AssertionError("tiempo agotado");
	}
}
