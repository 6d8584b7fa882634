/*
 * Reads database settings from a properties file, builds one connection pool from them and hands
 * out pooled connections. The constructor loads the file into db_var, derives the vendor flags
 * from the driver name, then closes any earlier pool and replaces it. The pool and the flags are
 * static, so they reflect whichever instance was built last. testConexion checks candidate
 * settings over a direct connection that does not use the pool.
 */
package com.zenbevo.agente;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;

public class ConexionDB{
	private Properties db_var = null;
	
	private static String SEP    = File.separator;
	private static String CONFIG = "conf";
	private static boolean sqlServer  = false;
	private static boolean oracle     = false;
	private static boolean postgreSql = false;
	private static BasicDataSource bds = null;
	private static final int MAX_POOL_INICIAL		= 3;
	/**
	 * Apache Commons DBCP2 treats a negative max total as no limit on open connections.
	 */
	private static final int MAX_POOL_TOTAL			= -1;
	private static final String validationQuery		= "SELECT COUNT(1) FROM TIPO_PROCESO";

	public ConexionDB(){
		cargarVariablesDB();
		String driver = db_var.getProperty("DB.DRIVER", "");
		// Example: com.microsoft.sqlserver.jdbc.SQLServerDriver contains sqlserver at index 14, so
		// sqlServer becomes true and the other two flags stay false.
		sqlServer  = driver != null && driver.indexOf("sqlserver")>0;
		oracle     = driver != null && driver.indexOf("oracle")>0;
		postgreSql = driver != null && driver.indexOf("postgresql")>0;
		try{
			// On the first construction bds is still null; that exception is swallowed so the new
			// pool is still built.
			bds.close();
		}catch(Exception e){
		}
		
		bds = new BasicDataSource();
		bds.setDriverClassName(db_var.getProperty("DB.DRIVER", ""));
		bds.setUrl(db_var.getProperty("DB.URL", ""));
		bds.setUsername(db_var.getProperty("DB.USER", ""));
		bds.setPassword(db_var.getProperty("DB.PASS", ""));

		//*** DATA SOURCE
		bds.setInitialSize(MAX_POOL_INICIAL);
		bds.setMaxTotal(MAX_POOL_TOTAL);
		bds.setValidationQuery(validationQuery);
	}
	
	public void closePool()throws SQLException{
		if(bds!=null){
			bds.close();
		}
	}

	public static boolean testConexion(String driver, String url, String user, String pass){
		boolean conectOk = false;
		try{
			Class.forName(driver);
			Connection connTest = DriverManager.getConnection(url,user,pass);
			PreparedStatement ps = connTest.prepareStatement(validationQuery);
			ps.execute();
			ps.close();
			connTest.close();
			conectOk = true;
		}catch(Exception e){
			Log.outlog.error("Error al abrir conexion: " + e);
			System.out.println("Error al intentar abrir la conexion a la base: " + e);
		}
		return conectOk;
	}
	
	public Connection getConexion(){
		Connection conn = null;
		try{
			// Returns null when the pool cannot supply a connection; closing the returned
			// connection gives it back to the pool.
			conn = bds.getConnection();
		}catch(Exception e){
			System.out.println("Error al intentar abrir la conexion a la base: " + e);
		}
		return conn;
	}

	public static boolean isOracle(){
		return oracle;
	}

	public static boolean isSqlServer(){
		return sqlServer;
	}
	
	public static boolean isPostgreSql(){
		return postgreSql;
	}

	public String getVariableDB(String parametro){
		// Rereads the file on every call, so it sees edits made since construction; returns null
		// if the file cannot be read.
		if (cargarVariablesDB() < 0) return null;
		return (db_var.getProperty(parametro));
	}

	private int cargarVariablesDB(){
		int res = 0;
		// Cargo las var.
		try{
			// db_var is replaced before the file is opened, so after a read failure it is empty
			// rather than null and lookups fall back to their defaults.
			db_var = new Properties();
			String s = getPathFileConf();
			FileInputStream fis = new FileInputStream(s);
			db_var.load(fis);
			fis.close();
		}catch(Exception e1){
			Log.outlog.error("Error al cargar variables del dbconf.dat: " + e1);
			res = -1;
		}
		return res;
	}
	
	public static String getPathFileConf(){
		// Relative path resolved against the working directory, e.g. conf/dbconf.dat on Unix-like
		// systems.
		return (CONFIG + SEP + "dbconf.dat");
	}
	
	public Properties getDBVar(){
		if(db_var==null){
			cargarVariablesDB();
		}
		return db_var;
	}

}
