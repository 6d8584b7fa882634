/*
 * Shows a Swing window for editing the agent's database and runtime settings and writes them back
 * to the configuration file. Fields are prefilled from the properties held by the shared
 * ConexionDB, and all visible texts come from the dictionary diccio. Button clicks reach
 * actionPerformed, which tells them apart by caption. The test button opens a one-off connection
 * with the typed values. The save button validates the fields, requires the agent to be stopped,
 * rewrites the file through a temporary copy, stops the service and reloads the server. The close
 * button disposes the window.
 */
package com.zenbevo.agente;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ConfiguracionDB extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Window size in pixels; armarVentana also uses it to center the window.
	 */
	final int HEIGHT 									= 250;
	final int WIDTH 									= 500;

	private GridBagLayout gbl;
	private GridBagConstraints gbc;
	private FlowLayout flowLayout1;

	private JPanel panBot;

	private JButton cerrar;
	private JButton testDb;
	private JButton grabar;
	private JLabel lDriver;
	private JLabel lUsuario;
	private JLabel lClave;
	private JLabel lUrl;
	private JLabel lEstacion;
	private JLabel lProcesoBatch;
	private JLabel lLogAgente;
	private JLabel lEsperaEntreComandos;

	private JTextField tDriver;
	private JTextField tUsuario;
	private JPasswordField pClave;
	private JTextField tUrl;
	private JTextField tEstacion;
	private JTextField tProcesoBatch;
	private JTextField tLogAgente;
	private JTextField tEsperaEntreComandos;

	/**
	 * Localized texts keyed by property name, supplying labels, button captions and alert
	 * messages.
	 */
	private Properties diccio = null;
	private AgenteManager agente = null;
	private static final Font font  = new Font("Arial",Font.PLAIN,12);

	public ConfiguracionDB(Properties d, AgenteManager agente) {
		diccio = d;
		this.agente = agente;
		// diccio must be assigned before this call, because armarVentana reads every label and
		// caption from it.
		armarVentana();
		setTitle(diccio.getProperty("CONFIGURAR_DB.TITULO_VENTANA"));		
		setVisible(true);
	}

	public void armarVentana() {
		// Registered first; the handler's constructor switches the close operation so that closing
		// the window always goes through salir.
		addWindowListener(new CloseHandler(this));
		//******** Posicionar la ventana en el centro *********
		//Get the current screen size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		//Center the window
		setLocation(screenSize.width/2 - WIDTH/2, screenSize.height/2  - HEIGHT/2);
		//**************************************************
		
		setSize(WIDTH,HEIGHT);
		// The centering above uses the fixed WIDTH and HEIGHT, e.g. on a 1920x1080 screen the
		// top-left corner lands at 710,415.
		gbl=new GridBagLayout();
		gbc=new GridBagConstraints();
		flowLayout1 = new FlowLayout();

		// Components are created before the layout, because the add calls below cannot take null
		// fields.
		setLabels();
		setTexts();
		getContentPane().setLayout(gbl);
		gbc.fill=GridBagConstraints.HORIZONTAL;
		gbc.anchor=GridBagConstraints.WEST;
		gbc.gridwidth=1; gbc.insets=new Insets(0,0,0,0);

		//************************** Panel de campos **************************
		getContentPane().add(lDriver, gbc);
		// Each label takes one cell and its field ends the row with REMAINDER, so gridwidth must
		// be reset to 1 before the next label.
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tDriver, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lUsuario, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tUsuario, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lClave, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(pClave, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lUrl, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tUrl, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lEstacion, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tEstacion, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lProcesoBatch, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tProcesoBatch, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lLogAgente, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tLogAgente, gbc);
		gbc.gridwidth=1;
		getContentPane().add(lEsperaEntreComandos, gbc);
		gbc.gridwidth=GridBagConstraints.REMAINDER; 
		getContentPane().add(tEsperaEntreComandos, gbc);
		
		//************************** Panel de botones **************************
		panBot = new JPanel();
		panBot.setLayout(flowLayout1);
		setButtons();
		panBot.add(testDb);
		panBot.add(grabar);
		panBot.add(cerrar);
		// gridwidth is still REMAINDER from the last field, so the button panel sits alone on a
		// final row, 15 pixels below the fields.
		gbc.anchor=GridBagConstraints.SOUTH; 
		gbc.insets=new Insets(15,0,0,0);
		getContentPane().add(panBot, gbc);
	}
	
	
	
	private void setLabels(){
		lDriver = new JLabel(diccio.getProperty("VENTANA_CONF_DB.DRIVER"));
		lUsuario = new JLabel(diccio.getProperty("VENTANA_CONF_DB.USUARIO"));
		lClave = new JLabel(diccio.getProperty("VENTANA_CONF_DB.CLAVE"));
		lUrl = new JLabel(diccio.getProperty("VENTANA_CONF_DB.URL"));
		lEstacion = new JLabel(diccio.getProperty("VENTANA_CONF_ESTACION"));
		lProcesoBatch = new JLabel(diccio.getProperty("VENTANA_CONF_PROCESO_BATCH"));
		lLogAgente = new JLabel(diccio.getProperty("VENTANA_CONF_LOG_AGENTE"));
		lEsperaEntreComandos = new JLabel(diccio.getProperty("VENTANA_CONF_ESPERA_ENTRE_COMANDOS"));

		lDriver.setFont(font);
		lUsuario.setFont(font);
		lClave.setFont(font);
		lUrl.setFont(font);
		lEstacion.setFont(font);
		lProcesoBatch.setFont(font);
		lLogAgente.setFont(font);
		lEsperaEntreComandos.setFont(font);
	}

	
	private void setTexts(){
		// These are the properties as the shared ConexionDB last loaded them, not a fresh read of
		// the file.
		Properties prop = AgenteServer.getConexionDB().getDBVar();
		if(prop!=null){
			// A missing key gives an empty field instead of null text.
			tDriver = new JTextField((prop.getProperty("DB.DRIVER")==null ? "" : prop.getProperty("DB.DRIVER")));
			tUsuario = new JTextField((prop.getProperty("DB.USER")==null ? "" : prop.getProperty("DB.USER")));
			pClave = new JPasswordField((prop.getProperty("DB.PASS")==null ? "" : prop.getProperty("DB.PASS")));
			tUrl = new JTextField((prop.getProperty("DB.URL")==null ? "" : prop.getProperty("DB.URL")));
			tEstacion = new JTextField((prop.getProperty("ESTACION")==null ? "" : prop.getProperty("ESTACION")));
			tProcesoBatch = new JTextField((prop.getProperty("PROCESO_BATCH")==null ? "" : prop.getProperty("PROCESO_BATCH")));
			tLogAgente = new JTextField((prop.getProperty("LOG_AGENTE")==null ? "" : prop.getProperty("LOG_AGENTE")));
			tEsperaEntreComandos = new JTextField((prop.getProperty("ESPERA_ENTRE_COMANDOS")==null ? "" : prop.getProperty("ESPERA_ENTRE_COMANDOS")));
		}else{
			tDriver = new JTextField();
			tUsuario = new JTextField();
			pClave = new JPasswordField();
			tUrl = new JTextField();
			tEstacion = new JTextField();
			tProcesoBatch = new JTextField();
			tLogAgente = new JTextField();
			tEsperaEntreComandos = new JTextField();
		}
		tDriver.setFont(font);
		tUsuario.setFont(font);
		pClave.setFont(font);
		tUrl.setFont(font);
		tEstacion.setFont(font);
		tProcesoBatch.setFont(font);
		tLogAgente.setFont(font);
		tEsperaEntreComandos.setFont(font);
		
		tDriver.setColumns(25);
		tUsuario.setColumns(25);
		pClave.setColumns(25);
		tUrl.setColumns(25);
		tEstacion.setColumns(25);
		tProcesoBatch.setColumns(25);
		tLogAgente.setColumns(25);
		tEsperaEntreComandos.setColumns(25);
	}
	
	private void setButtons(){
		cerrar = confButton(diccio.getProperty("VENTANA_CONF_DB.BOTON_CERRAR"));		
		testDb = confButton(diccio.getProperty("VENTANA_CONF_DB.BOTON_TESTDB"));		
		grabar = confButton(diccio.getProperty("VENTANA_CONF_DB.BOTON_GRABAR"));		
	}
	
	private JButton confButton(String label){
		JButton jb = new JButton(label);
		jb.setBackground(Color.GRAY);
	    jb.setFont(new Font("Arial", Font.PLAIN, 12));
	    // The frame handles every button itself; with no explicit action command, the command is
	    // the caption, which actionPerformed compares with the dictionary values.
	    jb.addActionListener(this);
	    return jb;
	}


	private void alert(String title, String msg) {
		// Si no es una ejecucion de tipo BATCH, muestro mensajes
		if(!AgenteServer.procesoBatch){
			new AlertDialog(this, title , msg, true);
		}
	}

	// ***************** Implementacion Interfaz Action *********************
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		Log.outlog.debug(cmd);
		if (cmd.equals(diccio.getProperty("VENTANA_CONF_DB.BOTON_CERRAR",""))) {
			salir();
		}
		if (cmd.equals(diccio.getProperty("VENTANA_CONF_DB.BOTON_TESTDB",""))) {
			testDB();
		}
		if (cmd.equals(diccio.getProperty("VENTANA_CONF_DB.BOTON_GRABAR",""))) {
			grabar();
		}
	}

	// ***************** Metodos High-Level *********************

	private void salir() {
		this.dispose();
		this.setVisible(false);
	}

	private void testDB(){
		String clave = null;
		try{
			clave = new String(pClave.getPassword());
		}catch(Exception e){} 
		// Driver, URL, user and password are required; a blank or whitespace-only value stops the
		// test with a missing-parameters alert.
		if((tDriver.getText()==null || tDriver.getText().trim().equals("")) ||
		   (tUrl.getText()==null || tUrl.getText().trim().equals("")) ||
		   (tUsuario.getText()==null || tUsuario.getText().trim().equals("")) ||
		   (clave==null || clave.trim().equals(""))){
			clave = null;
			alert("INFO", diccio.getProperty("VENTANA_CONF_DB.ERROR_FALTAN_PARAMETROS"));
			return;
		}
		// The typed values are used directly, not the saved file, so settings can be checked
		// before they are saved.
		boolean conectOk = ConexionDB.testConexion(tDriver.getText(), tUrl.getText(), tUsuario.getText(), clave);
		if(conectOk){
			alert("INFO", diccio.getProperty("MSG.TEST_DB_OK",""));
		}else{
			alert("INFO", diccio.getProperty("MSG.TEST_DB_KO",""));
		}
	}
	
	private void grabar(){
		String clave = null;
		try{
			clave = new String(pClave.getPassword());
		}catch(Exception e){} 
		// Saving also requires the station, batch, log and wait fields, which the connection test
		// ignores.
		if((tDriver.getText()==null || tDriver.getText().trim().equals("")) ||
		   (tUrl.getText()==null || tUrl.getText().trim().equals("")) ||
		   (tUsuario.getText()==null || tUsuario.getText().trim().equals("")) ||
		   (tEstacion.getText()==null || tEstacion.getText().trim().equals("")) ||
		   (tProcesoBatch.getText()==null || tProcesoBatch.getText().trim().equals("")) ||
		   (tLogAgente.getText()==null || tLogAgente.getText().trim().equals("")) ||
		   (tEsperaEntreComandos.getText()==null || tEsperaEntreComandos.getText().trim().equals("")) ||
		   (clave==null || clave.trim().equals(""))){
			clave = null;
			alert("INFO", diccio.getProperty("VENTANA_CONF_DB.ERROR_FALTAN_PARAMETROS"));
			return;
		}
		
		// Chequeo que el agente este Detenido
		try{
			// The file is rewritten only while the agent is stopped; an exception while querying
			// its state also aborts the save.
			if(agente.getIniciado()){
				alert("INFO", diccio.getProperty("VENTANA_CONF_DB.ERROR_DETENER_AGENTE"));
				return;
			}
		}catch(Exception e){
			alert("INFO", diccio.getProperty("VENTANA_CONF_DB.ERROR_EN_EL_AGENTE"));
			return;
		} 
			
		// Leo el archivo .dat y grabo los nuevos valores
		try{
			
			String fileName = ConexionDB.getPathFileConf();
			FileInputStream	fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader (fis);
			BufferedReader br = new BufferedReader (isr);
			// Output goes to a sibling file with a _tmp suffix, which replaces the original only
			// after the whole loop has run.
			BufferedWriter bw = new BufferedWriter(new FileWriter(fileName + "_tmp")); 
		
			while (br.ready()) {
				String linea = br.readLine();
				// Each line is matched by substring and rewritten as its text up to and including
				// the first '=' plus the new value, e.g. DB.USER=old becomes DB.USER= followed by
				// the typed user. A line without '=' gives indexOf -1, so the prefix is empty and
				// only the value is written. Lines containing none of the keys are not copied, and
				// a line containing several keys is written once per match.
				if(linea!=null && linea.indexOf("DRIVER")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tDriver.getText() + "\n");
				}
				if(linea!=null && linea.indexOf("URL")>=0){
					// parseBarraInvertida doubles backslashes because Properties.load treats a
					// single backslash as an escape.
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + parseBarraInvertida(tUrl.getText()) + "\n");
				}
				if(linea!=null && linea.indexOf("USER")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tUsuario.getText() + "\n");
				}
				if(linea!=null && linea.indexOf("PASS")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + clave + "\n");
				}
				if(linea!=null && linea.indexOf("ESTACION")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tEstacion.getText() + "\n");
				}
				if(linea!=null && linea.indexOf("PROCESO_BATCH")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tProcesoBatch.getText() + "\n");
				}
				if(linea!=null && linea.indexOf("LOG_AGENTE")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tLogAgente.getText() + "\n");
				}
				if(linea!=null && linea.indexOf("ESPERA_ENTRE_COMANDOS")>=0){
					bw.write(linea.substring(0, (linea.indexOf('=')+1)) + tEsperaEntreComandos.getText() + "\n");
				}
			}
			bw.close();
			br.close();
			isr.close();
			fis.close();
			
			File origen = new File(fileName);
			// The original is deleted first so that renameTo can give the temporary file its name.
			origen.delete();
			File destino = new File(fileName + "_tmp");
			destino.renameTo(origen);

			// This runs only after the file swap: first the service is stopped, then success is
			// reported, then the server is reloaded.
			agente.detenerServicio();
			
			alert("INFO", diccio.getProperty("VENTANA_CONF_DB.OK_GRABANDO"));
			
			AgenteServer.reloadAgenteServer();
		
		}catch(Exception e){
			// Any exception from reading, writing, swapping, stopping or reloading ends here with
			// one generic alert.
			alert("INFO", diccio.getProperty("VENTANA_CONF_DB.ERROR_GRABANDO_ARCHIVO_CONF"));
		}
	}

	private String parseBarraInvertida(String url){
		String urlAux = "";
		// Rewriting starts only when a backslash occurs after the first character. Each run of
		// backslashes becomes exactly two, because StringTokenizer skips empty tokens: host\inst
		// becomes host\\inst, and an already doubled host\\inst stays host\\inst.
		if(url.indexOf("\\")>0){
			StringTokenizer stk = new StringTokenizer(url,"\\");
			while(stk.hasMoreTokens()){
				String tk = stk.nextToken();
				if(urlAux==null || urlAux.equals("")){
					urlAux = tk;
				}else{
					urlAux += "\\\\" + tk;
				}
			}
		}else{
			urlAux = url;
		}
		return urlAux;
	}

	// ********************* Clases internas **************************
	class CloseHandler extends WindowAdapter {
		ConfiguracionDB cdb;
		public CloseHandler(ConfiguracionDB c){
			cdb = c;
			// JFrame hides itself on close by default; with DO_NOTHING_ON_CLOSE, windowClosing
			// below routes the close through salir instead.
			cdb.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
		public void windowClosing (WindowEvent e) {
			cdb.salir();
		}
	} 

}
