package com.zenbevo.agente;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.RelojSimulado;

/**
 * ModemPort y Dialup, cada uno en su proceso como en el README: el lado AT del reloj simulado detras de un pty de
 * socat, montado en /dev/ttyS0 en un espacio de montajes propio (unshare -m, como root).
 */
public class ModemTest {
	private final PrintStream salida = System.out;
	private final ByteArrayOutputStream reloj = new ByteArrayOutputStream();	// lo que el reloj simulado muestra
	private final Path tty = Paths.get("ttyModem").toAbsolutePath();
	private RelojSimulado simulado;
	private Process socat, programa;

	@BeforeEach
	void preparar() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && hay("socat") && hay("unshare")
				&& new File("/dev/ttyS0").exists(), "hace falta root, socat, unshare y /dev/ttyS0");
		// Copies stdout into reloj as well, since recibio checks the lines the RelojSimulado
		// prints.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) { salida.write(b); reloj.write(b); }
		}, true));
		int puerto;
		// Port 0 picks a free port, which is closed again before the RelojSimulado binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			puerto = s.getLocalPort();
		}
		simulado = new RelojSimulado(puerto, "1", 5);
		simulado.iniciar();
		socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0", "tcp:127.0.0.1:" + puerto)
				.redirectErrorStream(true).redirectOutput(new File("socat.txt")).start();
		// Waits up to 5 s for socat to create the link.
		for (int i = 0; i < 50 && !Files.exists(tty); i++)
			Thread.sleep(100);
	}

	@AfterEach
	void cerrar() throws Exception {
		// The program is stopped first and given 10 s to release the tty before socat goes.
		if (programa != null) {
			programa.destroy();
			programa.waitFor(10, TimeUnit.SECONDS);
		}
		if (socat != null)
			socat.destroy();
		if (simulado != null)
			simulado.detener();
		System.setOut(salida);
	}

	@Test
	void modemPortMarcaYCuelga() throws Exception {
		programa = correr("ModemPort");
		assertTrue(programa.waitFor(90, TimeUnit.SECONDS), "ModemPort no termino");
		assertTrue(Files.readString(Paths.get("ModemPort.txt")).contains("END PROGRAM"));
		// The lines must match exactly, in the form "< " followed by the command.
		assertTrue(recibio("< ATE1") && recibio("< ATZ") && recibio("< ATDT9,55501234") && recibio("< ATH0"), reloj.toString());
	}

	// En este proceso, con el puerto con el que se crea: el pty, y uno que no existe
	@Test
	void modemPortAbreElPuertoConElQueSeCrea() throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", tty.toString());
		// A port that does not exist makes openPort return false.
		assertFalse(new ModemPort("/tmp/ttyNoExiste", "").openPort());
		ModemPort mp = new ModemPort(tty.toString(), "");
		mp.dialToPhone("5550123");
		mp.hangUp();
		assertTrue(recibio("< ATDT5550123") && recibio("< ATH0"), reloj.toString());
	}

	@Test
	void dialupMarcaEscribeLaRespuestaYCuelga() throws Exception {
		Files.deleteIfExists(Paths.get("dem.txt"));
		Files.deleteIfExists(Paths.get("abc.txt"));
		programa = correr("Dialup", "5550123");
		// Up to 900 x 100 ms = 90 s for the hangup.
		for (int i = 0; i < 900 && !recibio("< ATH"); i++)
			Thread.sleep(100);
		// lo que dice el modem desde la conexion va a abc.txt, una vez y en orden
		String conectado = "CONNECT 9600\r\n\r\nOK\r\nATH\r\r\nOK\r\n";
		// abc.txt may still be written after the ATH, so the test waits up to 5 s more.
		for (int i = 0; i < 50 && !Files.readString(Paths.get("abc.txt")).contains(conectado); i++)
			Thread.sleep(100);
		programa.destroy();
		assertTrue(recibio("< ATDT5550123") && recibio("< +++") && recibio("< ATH"), reloj.toString());
		assertTrue(Files.readString(Paths.get("dem.txt")).contains("CONNECT 9600"));
		assertTrue(Files.readString(Paths.get("abc.txt")).contains(conectado), Files.readString(Paths.get("abc.txt")));
	}

	// Como en el README, con /run/lock propio: el bloqueo de /dev/ttyS0 no choca con otra corrida ni queda despues
	private Process correr(String clase, String... args) throws Exception {
		// The tmpfs on /run/lock keeps lock files private. The bind mount shows the pty as
		// /dev/ttyS0 only inside this namespace, and exec lets destroy reach java rather than sh.
		ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount -t tmpfs tmpfs /run/lock && "
				+ "mount --bind $(readlink -f \"$TTY\") /dev/ttyS0 && exec \"$JAVA\" -cp \"$CP\" com.zenbevo.agente." + clase
				+ " " + String.join(" ", args)).redirectErrorStream(true).redirectOutput(new File(clase + ".txt"));
		// The paths go in through the environment and are quoted in the script, so spaces in them
		// do not split arguments.
		pb.environment().put("TTY", tty.toString());
		pb.environment().put("JAVA", Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		pb.environment().put("CP", System.getProperty("java.class.path"));
		return pb.start();
	}

	private boolean recibio(String linea) {
		// Whole-line match, so a prefix of a longer line does not count.
		return reloj.toString().lines().anyMatch(linea::equals);
	}

	private static boolean hay(String programa) {
		for (String d : System.getenv("PATH").split(File.pathSeparator))
			if (new File(d, programa).canExecute())
				return true;
		return false;
	}
}
