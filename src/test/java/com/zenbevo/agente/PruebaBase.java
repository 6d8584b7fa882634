/*
 * Shared setup for the agent tests. crearBase drops and recreates the PostgreSQL test database,
 * loads the schema and example data, and points the agent row at RMI_PUERTO. It then writes conf/
 * and loads the Spanish dictionary into diccio, which every subclass passes to AgenteManagerImpl.
 * ejecutar and contar each open their own short-lived connection, so tests can run SQL while the
 * agent holds its own connections.
 */
package com.zenbevo.agente;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Base de las pruebas: crea la base de prueba desde db/schema.sql y stubs/datos_ejemplo.sql,
 * escribe conf/ en el directorio de trabajo de la prueba (target/prueba) y carga el diccionario.
 */
public abstract class PruebaBase {
	/**
	 * Both values can be overridden with system properties; the defaults are agente_prueba and
	 * 1099.
	 */
	static final String BASE = System.getProperty("prueba.db", "agente_prueba");
	static final int RMI_PUERTO = Integer.getInteger("prueba.rmi", 1099);
	/**
	 * schema.sql, the stubs data and the conf dictionaries are all resolved against this root.
	 */
	static final Path RAIZ = Paths.get(System.getProperty("basedir", "../.."));

	static Properties diccio;

	static void crearBase() throws Exception {
		// Connects to the postgres maintenance database because a database cannot be dropped while
		// connected to it. WITH (FORCE) also ends any connections an earlier agent left open.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + BASE + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + BASE);
		}
		ejecutar(new String(Files.readAllBytes(RAIZ.resolve("db/schema.sql")), "UTF-8"));
		ejecutar(new String(Files.readAllBytes(RAIZ.resolve("stubs/datos_ejemplo.sql")), "UTF-8"));
		// Lines up the agent's RMI port with the one the tests look up.
		ejecutar("update agente set rmi_puerto = " + RMI_PUERTO);
		// The order matters here: escribirConf copies dic_es.dat into conf/ before it is loaded a
		// few lines below.
		escribirConf("ESTACION1", "S", "N");
		Log.initGeneral();
		diccio = new Properties();
		try (FileInputStream fis = new FileInputStream("conf/dic_es.dat")) {
			diccio.load(fis);
		}
	}

	/**
	 * Copies both dictionaries, rewrites dbconf.dat with the given station and flags, and then
	 * calls reloadAgenteServer after the file is written.
	 */
	static void escribirConf(String estacion, String procesoBatch, String logAgente) throws Exception {
		Files.createDirectories(Paths.get("conf"));
		for (String d : new String[] { "dic_es.dat", "dic_en.dat" })
			Files.copy(RAIZ.resolve("conf").resolve(d), Paths.get("conf", d), StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get("conf", "dbconf.dat"), ("DB.DRIVER=org.postgresql.Driver\n"
				+ "DB.URL=jdbc:postgresql://127.0.0.1:5432/" + BASE + "\nDB.USER=postgres\nDB.PASS=postgres\n"
				+ "ESTACION=" + estacion + "\nPROCESO_BATCH=" + procesoBatch + "\nLOG_AGENTE=" + logAgente
				+ "\nESPERA_ENTRE_COMANDOS=50\n").getBytes("UTF-8"));
		AgenteServer.reloadAgenteServer();
	}

	static Connection conexion() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + BASE, "postgres", "");
	}

	static void ejecutar(String sql) throws Exception {
		try (Connection c = conexion(); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * Reads the first column of the first row, so it suits single-value queries such as count(*).
	 */
	static long contar(String sql) throws Exception {
		try (Connection c = conexion(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
