/*
 * Runs a Swing window that starts and stops an automatic agent service and lists its task messages
 * in a table; it can also run without any window when the database says so. main first calls
 * reloadAgenteServer, which rebuilds the shared static ConexionDB and reads the station name and
 * the batch, logging and delay settings into static fields. Those fields then decide whether the
 * constructor builds the window at all. The constructor loads a language dictionary from conf and
 * creates the AgenteManagerImpl. It turns each negative start code into a localized alert and
 * possibly a call to salir, and calls iniciar only when the first start returned 0. Clicks reach
 * actionPerformed, and stopping or exiting may first ask for a user and password through
 * validarClave.
 */
package com.zenbevo.agente;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * The frame listens to every menu item and button it creates and routes them through
 * actionPerformed.
 */
public class AgenteServer extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Shown at the right end of the menu bar.
	 */
	private static final String versionAgente = "Agente Server V. 4.25.0923";
	
	/**
	 * Shared database access; created lazily by getConexionDB and replaced each time
	 * reloadAgenteServer runs.
	 */
	private static ConexionDB conexionDB = null;
	/**
	 * Non-modal dialog shown while the agent is being stopped; only created when a window exists.
	 */
	private static AlertDialog alertaDeteniendo = null;
	
	/**
	 * When true, no window, table rows or alert dialogs are created, and salir exits at once. It
	 * is read from PROCESO_BATCH: any value other than "N" (any case) turns it on.
	 */
	public static boolean procesoBatch=false;
	public static boolean logAgente=false;
	/**
	 * Starts at 50 but is overwritten by reloadAgenteServer from ESPERA_ENTRE_COMANDOS, or set to
	 * 5 when that value does not parse.
	 */
	public static int esperaEntreComandos = 50;
	
	/**
	 * Look-and-feel class names offered in the menu; a class missing from the classpath makes
	 * setLookAndFeel throw, which actionPerformed reports as an alert.
	 */
	static final String lMotif = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
	static final String lMac = "com.sun.java.swing.plaf.mac.MacLookAndFeel";
	static final String lWin = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	static final String lMetal = "javax.swing.plaf.metal.MetalLookAndFeel";
	static final String lPlastic = "com.jgoodies.looks.plastic.Plastic3DLookAndFeel";
	static final String lXP = "com.jgoodies.looks.plastic.PlasticXPLookAndFeel";

	/**
	 * Window size; armarVentana centers it with the matching half sizes 400 and 300.
	 */
	final int HEIGHT = 600;
	final int WIDTH = 800;
	
	private JMenuBar mb;
	private JMenu fileMenu, langMenu, lookMenu;
	private JLabel jLabelVersion;
	private JMenuItem configDbItem, exitItem, langESItem, langENItem,
	lookMotif, lookMetal, lookMac, lookWin, lookPlastic, lookXP;
	private JPanel buttonPanel;
	private JButton openButton, closeButton, testDbButton;
	private String SEP = File.separator;
	private String CONFIG="conf";
	private String title_ERROR="ERROR";
	private AgenteManager agente;
	private DefaultTableModel dtm;
	
	/**
	 * Current language dictionary. It supplies both the labels and the command strings compared in
	 * actionPerformed, so labels and handlers match only while both come from the same dictionary.
	 */
	private Properties diccio = null;	


	public static void main(String[] args){
		// ventana dentro de la que se ejecutará nuestro AgenteServer
		new AgenteServer( reloadAgenteServer() );		
	}

	
	/**
	 * Closes any existing pool, ignoring errors, then builds a new ConexionDB and reads the
	 * settings from it. The return value is the station name, or "AgenteServer" if ESTACION is
	 * null or an exception occurs before it is read. Any exception is printed, and the flags not
	 * yet reached keep their previous values.
	 */
	static public  String reloadAgenteServer(){
		String estacion = "AgenteServer"; 
		
		if (conexionDB != null){
			try {
				conexionDB.closePool();
			} catch (Exception e) {} 
		}
		
		try {
			// Cleared first so getConexionDB builds a fresh instance instead of returning the pool
			// that was just closed.
			conexionDB = null;
			conexionDB = getConexionDB();
			estacion = conexionDB.getVariableDB("ESTACION");

			// Example: "n" or "N" gives false; "S" or any other text gives true.
			procesoBatch =      ! conexionDB.getVariableDB("PROCESO_BATCH").equalsIgnoreCase("N");
			logAgente = 	    ! conexionDB.getVariableDB("LOG_AGENTE").equalsIgnoreCase("N");
			
			try {
				// Example: " 200 " trims and parses to 200, while "abc" or a null value lands in
				// the catch and gives 5.
				esperaEntreComandos = Integer.valueOf(conexionDB.getVariableDB("ESPERA_ENTRE_COMANDOS").trim()).intValue();
			} catch (Exception e) {
				esperaEntreComandos = 5;
			}	
			
			if (estacion == null) {
				estacion = "AgenteServer";
			}

		} catch (Exception e) {
			System.out.println("EXCEPTION: "+e);
			e.printStackTrace();
		}
		return estacion;
	}
	
	
	/**
	 * Adds the newest message as the top row and drops the bottom row once the table holds more
	 * than maxrows. Example with maxrows 3: the fourth call makes 4 rows, so the oldest is removed
	 * and 3 remain. Logging to file happens in both modes when logAgente is set.
	 */
	public void cargarTarea(long id_agente, int maxrows, String fec, String reg,
			String msg) {
		
		if (!procesoBatch) {
			Vector<String> v = new Vector<String>();
			v.add(fec);
			v.add(reg);
			v.add(msg);
			dtm.insertRow(0, v);
			if (dtm.getRowCount() > maxrows)
				dtm.removeRow(dtm.getRowCount() - 1);
			}
		if (logAgente) 
			Util.saveLogAgente(id_agente, reg, msg, maxrows);	
	}
	
	public void alert(String msg) {
		alert("ERROR", msg);
	}

	public void alert(String title, String msg) {
		alert(title, msg, true);
	}

	/**
	 * In batch mode nothing is shown, so messages there only reach the Log calls placed beside the
	 * alerts.
	 */
	public void alert(String title, String msg, boolean modal) {
		if (!procesoBatch)
			new AlertDialog(this, title, msg, modal);
	}

	/**
	 * Order matters here: the logger must return 1 or the process exits with status 1. The
	 * dictionary is loaded before any widget uses its labels, and the window is built before the
	 * look-and-feel is applied so updateComponentTreeUI restyles it.
	 */
	public AgenteServer(String estacion) {
		super(estacion);
		int rpta=Log.initGeneral();
		if (rpta!=1){
			alert("ERROR","Error inicializando Logger.");
			System.exit(1);
		}		
		// labels is false because the buttons and menus do not exist yet, and relabeling would
		// touch null fields.
		cargarDiccionario("es", false);
		
		if (!procesoBatch){
			armarVentana();
			try {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception e) {
			}
			setVisible(true);
			repaint();
			// Created once here; setVisibleAlertaDeteniendo later shows or hides it.
			alertaDeteniendo = new AlertDialog(this, "Agente Server",
					diccio.getProperty("MSG.DETENIENDO_AGENTE"), false);
		}	
		
		int res = 0;
		try {
			// Built after diccio is loaded so the manager receives the dictionary;
			// cargarDiccionario only pushes later changes once agente is set.
			agente = new AgenteManagerImpl(this, diccio);
			
			res = agente.iniciarServicio();
			Log.outlog.debug("INICIAR SERVICIO: "+res);
			
			// Codes -1, -4, -5 and -6 always call salir. Codes -2, -3 and -7 call it only in batch
			// mode, leaving the window open so the user can retry with the start button. Any other
			// nonzero code shows nothing.
			switch (res) {
				case -1:
					alert(title_ERROR, diccio.getProperty("ERROR.NO_OBTUVO_IP", ""));
					salir();
					break;
				case -2:
					alert(title_ERROR, diccio.getProperty("ERROR.NO_ABRIO_CONEXION", ""));
					if (procesoBatch) {
						salir();
					}
					break;
				case -3:
					alert(title_ERROR, diccio.getProperty("ERROR.OBTENIENDO_DATOS_AGENTE", ""));
					if (procesoBatch) {
						salir();
					}
					break;
				case -4:
					String texto;
					texto = diccio.getProperty("ERROR.INIT_RMI", "");
					// Example: text "RMI error" with port string "1099" becomes "RMI error 1099";
					// a blank text or null port leaves the text unchanged.
					if (texto != null && !texto.trim().equals("") && agente.getStringRmiPuerto() != null )
						texto += " " + agente.getStringRmiPuerto();
					alert(title_ERROR, texto);
					salir();
					break;
				case -5: 
					alert(title_ERROR, diccio.getProperty("ERROR.PARAM_GENERAL", ""));
					salir();
					break;
				case -6:
					alert(title_ERROR, diccio.getProperty("ERROR.GEN_LOG_TAREAS", ""));
					salir();
					break;
				case -7:
					alert(title_ERROR, diccio.getProperty("ERROR.NO_HAY_DATOS_AGENTE", ""));
					if (procesoBatch) {
						salir();
					}
					break;
			}
			
			// Enabled whatever res was, so a failed start can be retried from the window.
			if (!AgenteServer.procesoBatch){
				openButton.setEnabled(true);			
			}
		} catch (Exception e) {
			alert(title_ERROR, diccio.getProperty("ERROR.GRAL_INICIANDO_SERVICIO", ""));
			Log.outlog.error("Error general iniciando servidor: "+e);
			salir();
		}

		// Automatic start only follows a successful service start.
		if (res==0){
			this.iniciar();
		}
	}

	/**
	 * Does nothing but alert when the agent is already started remotely. Otherwise it reruns
	 * iniciarServicio if no agent id is known yet, then calls iniciarAuto only when that gave 0.
	 * Error codes map to the same alerts and exits as in the constructor.
	 */
	public void iniciar(){
		int res=0;
		try {				
			if (agente.getIniciado()) {
				alert(diccio.getProperty("ERROR.AGENTE_INICIO_REMOTO", ""));
				Log.outlog.info("El Agente ya fue iniciado remotamente");
				
			} else {
				
				// An id of 0 means the earlier service start did not load the agent, so it is
				// attempted again; with an id set, res stays 0 and control goes straight to
				// iniciarAuto.
				if (agente.getIdAgente()==0)
				{
					res = agente.iniciarServicio();
					Log.outlog.debug("INICIAR SERVICIO: "+res);
				}
				
				if (res == 0)
				{
					res = agente.iniciarAuto();
					Log.outlog.debug("IniciarAuto="+res );
				}	
				
				switch (res) {
					case -1:
						alert(title_ERROR, diccio.getProperty("ERROR.NO_OBTUVO_IP", ""));
						salir();
						break;
					case -2:
						alert(title_ERROR, diccio.getProperty("ERROR.NO_ABRIO_CONEXION", ""));
						if (procesoBatch) {
							salir();
						}
						break;
					case -3:
						alert(title_ERROR, diccio.getProperty("ERROR.OBTENIENDO_DATOS_AGENTE", ""));
						if (procesoBatch) {
							salir();
						}
						break;
					case -4:
						String texto;
						texto = diccio.getProperty("ERROR.INIT_RMI", "");
						if (texto != null && !texto.trim().equals("") && agente.getStringRmiPuerto() != null )
							texto += " " + agente.getStringRmiPuerto();
						alert(title_ERROR, texto);
						salir();
						break;
					case -5: 
						alert(title_ERROR, diccio.getProperty("ERROR.PARAM_GENERAL", ""));
						salir();
						break;
					case -6:
						alert(title_ERROR, diccio.getProperty("ERROR.GEN_LOG_TAREAS", ""));
						salir();
						break;
					case -7:
						alert(title_ERROR, diccio.getProperty("ERROR.NO_HAY_DATOS_AGENTE", ""));
						if (procesoBatch) {
							salir();
						}
						break;
				}
				
				
			}
			// Refreshes the title from ESTACION after every path that does not throw, including
			// error codes.
			super.setTitle(getConexionDB().getVariableDB("ESTACION"));
			// res is also 0 on the already-started branch, so the buttons switch to the running
			// state there too.
			if (res == 0) {
				if (!procesoBatch){        		
					openButton.setEnabled(false);
					closeButton.setEnabled(true);
				}
			}
		} catch (Exception e) {
			alert(diccio.getProperty("ERROR.INICIO_SERVIDOR", ""));
			Log.outlog.error("Error iniciando servidor: "+e);
		}
	}
	
	/**
	 * Stops only when the agent is running and validarClave accepts the user; the stopping dialog
	 * is shown before detenerAuto runs.
	 */
	public void detener(){			
		int res = -1;
		try {				
			if (!agente.getIniciado()) {
				alert(diccio.getProperty("ERROR.AGENTE_FIN_REMOTO", ""));	
				Log.outlog.info("El servidor ya fue detenido remotamente");
				return;
			}
			if (validarClave(false)) {	
				if (!procesoBatch) {
					this.setVisibleAlertaDeteniendo( true );	
				}
				res = agente.detenerAuto();
				Log.outlog.debug("DetenerAuto=" + res);
			}
		} catch (Exception e) {
			alert(diccio.getProperty("ERROR.DETENIENDO_SERVIDOR", ""));
			Log.outlog.error("Error deteniendo servidor:"+e);
		}		
	}
	
	/**
	 * true disables every control while stopping; false restores the stopped state, with start and
	 * test enabled and stop disabled.
	 */
	public void setVisibleAlertaDeteniendo(boolean estado){
		
		if (!procesoBatch) {
			if (estado) {
				openButton.setEnabled(false);
				closeButton.setEnabled(false);
				testDbButton.setEnabled(false);
				fileMenu.setEnabled(false);
			} else {
				openButton.setEnabled(true);
				closeButton.setEnabled(false);
				testDbButton.setEnabled(true);
				fileMenu.setEnabled(true);
			}
			alertaDeteniendo.setVisible(estado);
		}
	}
	
	/**
	 * Read-only model for the task table, so users cannot edit logged rows.
	 */
	class CronosDefaultTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public CronosDefaultTableModel(Vector<String> cols, int rows) {
			super(cols, rows);
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}
	
	/**
	 * Builds the menu bar, the start, stop and test buttons, and the task table. A glue component
	 * pushes the version label to the right. Start and stop begin disabled until the constructor
	 * or iniciar enables them.
	 */
	public void armarVentana(){
		// CloseHandler also sets DO_NOTHING_ON_CLOSE, so the window's close box only acts through
		// salir.
		addWindowListener(new CloseHandler(this));
		
		mb = new JMenuBar();
		
		// menu de acción
		mb.setFont(new Font("Arial",Font.PLAIN,12));
		fileMenu=new JMenu(diccio.getProperty("ACCION",""));
		mb.add(fileMenu);
		
		// etiqueta de la versión del AgenteServer
		jLabelVersion=new JLabel(versionAgente);
		jLabelVersion.setFont(new Font("Arial",Font.BOLD,12));
		
		mb.add(Box.createHorizontalGlue());
		mb.add(jLabelVersion);
		
		// menu de idioma
		langMenu = new JMenu(diccio.getProperty("IDIOMA",""));
		langMenu.setFont(new Font("Arial",Font.PLAIN,12));
		lookMenu = new JMenu(diccio.getProperty("LOOK",""));
		lookMenu.setFont(new Font("Arial",Font.PLAIN,12));
		langESItem = new JMenuItem(diccio.getProperty("LANG_ES",""));
		langESItem.setFont(new Font("Arial",Font.PLAIN,12));
		langESItem.addActionListener(this);
		langMenu.add(langESItem);
		langENItem = new JMenuItem(diccio.getProperty("LANG_EN",""));
		langENItem.setFont(new Font("Arial",Font.PLAIN,12));
		langENItem.addActionListener(this);
		langMenu.add(langENItem);
		
		lookMetal = new JMenuItem(diccio.getProperty("LOOK_METAL",""));
		lookMetal.setFont(new Font("Arial",Font.PLAIN,12));
		lookMetal.addActionListener(this);
		lookMotif = new JMenuItem(diccio.getProperty("LOOK_MOTIF",""));
		lookMotif.setFont(new Font("Arial",Font.PLAIN,12));
		lookMotif.addActionListener(this);
		lookMac = new JMenuItem(diccio.getProperty("LOOK_MAC",""));
		lookMac.setFont(new Font("Arial",Font.PLAIN,12));
		lookMac.addActionListener(this);
		lookWin = new JMenuItem(diccio.getProperty("LOOK_WIN",""));
		lookWin.setFont(new Font("Arial",Font.PLAIN,12));
		lookWin.addActionListener(this);
		
		lookPlastic = new JMenuItem(diccio.getProperty("LOOK_PLASTIC",""));
		lookPlastic.setFont(new Font("Arial",Font.PLAIN,12));
		lookPlastic.addActionListener(this);
		lookXP = new JMenuItem(diccio.getProperty("LOOK_WXP",""));
		lookXP.setFont(new Font("Arial",Font.PLAIN,12));
		lookXP.addActionListener(this);
		
		lookMenu.add(lookWin);
		lookMenu.add(lookMac);
		lookMenu.add(lookMotif);
		lookMenu.add(lookMetal);
		lookMenu.add(lookPlastic);
		lookMenu.add(lookXP);
		
		fileMenu.add(lookMenu);
		
		fileMenu.add(langMenu);
		
		// item de configuracion de la DB
		configDbItem=new JMenuItem(diccio.getProperty("CONFIGURAR_DB",""));
		configDbItem.setFont(new Font("Arial",Font.PLAIN,12));
		configDbItem.addActionListener(this);
		
		fileMenu.add(configDbItem);	
		
		//Item de salida
		exitItem=new JMenuItem(diccio.getProperty("SALIR",""));
		exitItem.setFont(new Font("Arial",Font.PLAIN,12));
		exitItem.addActionListener(this);
		
		fileMenu.add(exitItem);
		setJMenuBar(mb);
		Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
		
		// Armamos el panel donde se ubican los botones
		buttonPanel=new JPanel();
		openButton=setearBoton(diccio.getProperty("INICIAR",""));
		openButton.setEnabled(false);
		buttonPanel.add(openButton);
		
		closeButton=setearBoton(diccio.getProperty("DETENER",""));
		closeButton.setEnabled(false);
		buttonPanel.add(closeButton);
		
		testDbButton=setearBoton(diccio.getProperty("TEST_DB",""));
		testDbButton.setEnabled(true);
		buttonPanel.add(testDbButton);

		Vector<String> col = new Vector<String>();
		col.add(diccio.getProperty("TABLA.FECHA",""));
		col.add(diccio.getProperty("TABLA.RELOJ",""));
		col.add(diccio.getProperty("TABLA.DESCR",""));
		// Three columns (date, clock, description), starting with no rows; cargarTarea fills it
		// from the top.
		dtm = new CronosDefaultTableModel(col, 0);
		JTable table = new JTable(dtm);
		table.setCellSelectionEnabled(false);
		table.setPreferredScrollableViewportSize(new Dimension(500, 70));
		JScrollPane scrollPane = new JScrollPane(table);
		
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setPreferredWidth(150);
		table.getColumnModel().getColumn(2).setPreferredWidth(500);
		
        JPanel southPanel = new JPanel();
        GridBagLayout gridBag= new GridBagLayout();
        GridBagConstraints cons =new GridBagConstraints();
        southPanel.setLayout(gridBag);
        cons.gridwidth=GridBagConstraints.REMAINDER;
        cons.weightx=1;
        gridBag.setConstraints(buttonPanel,cons);
        southPanel.add(buttonPanel);
        // se ubica al buttonPanel en la posición "Norte"
        getContentPane().add(southPanel,BorderLayout.NORTH);
        getContentPane().add(scrollPane,BorderLayout.CENTER);
        // Centers the frame. Example: a 1920x1080 screen gives location (560, 240).
        setLocation(screenSize.width / 2 - 400, screenSize.height / 2 - 300);
        setSize(WIDTH, HEIGHT);			
	}
	
		
	/**
	 * Action commands are the button and item texts, which come from diccio, so each is compared
	 * with the current dictionary's value. The checks are separate ifs, so two keys with identical
	 * text would run both handlers.
	 */
	public void actionPerformed(ActionEvent e){
		String cmd=e.getActionCommand();
		Log.outlog.debug(cmd);
		
		if (cmd.equals(diccio.getProperty("SALIR",""))) {
			this.salir();
		}
		
		if (cmd.equals(diccio.getProperty("CONFIGURAR_DB",""))) {
			this.configurarDB();
		}
		
		if (cmd.equals(diccio.getProperty("INICIAR",""))) {
			this.iniciar();
		}
		
		if (cmd.equals(diccio.getProperty("DETENER",""))) {
			this.detener();
		}
		
		if (cmd.equals(diccio.getProperty("TEST_DB",""))) {
			this.testDB();
		}
		
		// labels true relabels every widget so the next clicks still match the new dictionary.
		if (cmd.equals(diccio.getProperty("LANG_ES",""))) {
			cargarDiccionario("es", true);
		}
		
		if (cmd.equals(diccio.getProperty("LANG_EN",""))) {
			cargarDiccionario("en", true);
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_METAL",""))) {
			try {
				UIManager.setLookAndFeel(lMetal);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception ela) {
				alert(diccio.getProperty("ERROR.LOOK", ""));	
			}
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_MOTIF",""))) {
			try {
				UIManager.setLookAndFeel(lMotif);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception elo) {
				alert(diccio.getProperty("ERROR.LOOK", ""));	
			}
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_MAC",""))) {
			try {
				UIManager.setLookAndFeel(lMac);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception elo) {
				alert(diccio.getProperty("ERROR.LOOK", ""));		
			}
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_WIN",""))) {
			try {
				UIManager.setLookAndFeel(lWin);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception elw) {
				alert(diccio.getProperty("ERROR.LOOK", ""));			
			}
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_PLASTIC",""))) {
			try {
				UIManager.setLookAndFeel(lPlastic);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception ela) {
				alert(diccio.getProperty("ERROR.LOOK", ""));	
			}
		}
		
		if (cmd.equals(diccio.getProperty("LOOK_WXP",""))) {
			try {
				UIManager.setLookAndFeel(lXP);
				SwingUtilities.updateComponentTreeUI(this);
			} catch (Exception ela) {
				alert(diccio.getProperty("ERROR.LOOK", ""));	
			}
		}		
	}
	
	/**
	 * Shared button styling; the button's command is its text, which actionPerformed matches.
	 */
	private JButton setearBoton(String n){
		JButton b=new JButton(n);
		b.setBackground(Color.GRAY);
		b.setFont(new Font("Arial",Font.PLAIN,12));
		b.addActionListener(this);
		return b;
	}
	
	/**
	 * Reads conf plus the platform separator plus dic_<lang>.dat, for example conf/dic_en.dat on
	 * Unix. When labels is true and a window exists, every label and the table headers are reset
	 * from the new dictionary. A missing or unreadable file alerts and calls salir.
	 */
	private void cargarDiccionario(String lang, boolean labels){
		try {
			diccio = new Properties();
			String s=this.CONFIG  + this.SEP + "dic_" + lang + ".dat";
			try (FileInputStream fis = new FileInputStream(s)) {
				diccio.load(fis);
			}
			if (labels && !procesoBatch) {
				this.closeButton.setText(diccio.getProperty("DETENER"));
				this.openButton.setText(diccio.getProperty("INICIAR"));
				this.testDbButton.setText(diccio.getProperty("TEST_DB"));
				this.exitItem.setText(diccio.getProperty("SALIR"));
				this.configDbItem.setText(diccio.getProperty("CONFIGURAR_DB"));
				this.fileMenu.setText(diccio.getProperty("ACCION"));
				this.langMenu.setText(diccio.getProperty("IDIOMA"));
				this.lookMenu.setText(diccio.getProperty("LOOK"));
				this.langESItem.setText(diccio.getProperty("LANG_ES"));
				this.langENItem.setText(diccio.getProperty("LANG_EN"));
				this.lookMetal.setText(diccio.getProperty("LOOK_METAL"));
				this.lookMotif.setText(diccio.getProperty("LOOK_MOTIF"));
				this.lookMac.setText(diccio.getProperty("LOOK_MAC"));
				this.lookWin.setText(diccio.getProperty("LOOK_WIN"));
				this.lookPlastic.setText(diccio.getProperty("LOOK_PLASTIC"));
				this.lookXP.setText(diccio.getProperty("LOOK_WXP"));
				Vector<String> col = new Vector<String>();
				col.add(diccio.getProperty("TABLA.FECHA",""));
				col.add(diccio.getProperty("TABLA.RELOJ",""));
				col.add(diccio.getProperty("TABLA.DESCR",""));
				// With the same three columns, DefaultTableModel keeps the existing rows and only
				// renames the headers.
				dtm.setColumnIdentifiers(col); 
			}
			// Still null during the constructor's first load, because the manager is created
			// afterwards.
			if (this.agente!=null) {
				this.agente.setDiccionario( this.diccio );
			}			
		} catch (FileNotFoundException e1) {
			alert("No se encontro archivo del diccionario");
			Log.outlog.error("No se encontro archivo del diccionario: "+e1);
			salir();
		} catch (IOException e2) {
			alert("Error cargando archivo del diccionario.");
			Log.outlog.error("Error cargando archivo del diccionario: "+e2);
			salir();			
		}
	}
	
	/**
	 * Batch mode exits with status 1 immediately. In window mode, exit is refused while the agent
	 * is running, and then requires validarClave(true). If any of these checks throws, the window
	 * is disposed and the process exits anyway. Every exit path uses status 1.
	 */
	private void salir() {
		if (procesoBatch) 
			System.exit(1);
		
		try {
			if (this.agente.getIniciado()) {
				alert("INFO", diccio.getProperty("ERROR.SALIR_SIN_DETENER", ""));
				Log.outlog.info("Debe detenerse el proceso automatico antes de cerrar la aplicacion.");
				return;
			}
			if (this.validarClave(true))
			{
				this.dispose();
				System.exit(1);
			}
		} catch (Exception e1) {
			Log.outlog.error("Error cerrando ventana: "+e1);
			this.dispose();
			System.exit(1);
		}
	}
	
	/**
	 * Routes the window's close box through salir, which may refuse to close.
	 */
	class CloseHandler extends WindowAdapter {
		AgenteServer ag;
		
		public CloseHandler(AgenteServer ag){
			this.ag=ag;
			this.ag.setDefaultCloseOperation(
			WindowConstants.DO_NOTHING_ON_CLOSE);
		}
		public void windowClosing(WindowEvent e){
			this.ag.salir();
		}
	}
		
	private void configurarDB(){		
		new ConfiguracionDB( diccio, agente );
	}
	
	/**
	 * Opens a connection from the shared ConexionDB only to test it: null reports failure;
	 * otherwise it is closed at once, close errors ignored, and success is reported.
	 */
	private void testDB() {
		Connection conn = AgenteServer.getConexionDB().getConexion();
		if (conn==null) {
			alert("INFO",diccio.getProperty("MSG.TEST_DB_KO",""));
		} else {
			try {
				conn.close();			
			} catch (Exception e) {
			}
			alert("INFO",diccio.getProperty("MSG.TEST_DB_OK",""));
		}
	}


	/**
	 * Returns true without asking when the manager does not require a password. Otherwise it shows
	 * LoginDialog; cancel gives false and a blank user or hash gives a missing-data alert. Of the
	 * manager's codes, -3 means no permission, -2 bad credentials and -1 no connection, other
	 * nonzero codes fail silently, and only 0 returns true. cerrar is true from salir and false
	 * from detener.
	 */
	private boolean validarClave(boolean cerrar) throws RemoteException {
		boolean ret=false;
		int log;

		if (!this.agente.getVerificarClave())
			return true;

		LoginDialog ld = new LoginDialog( this, diccio );
		// The password is hashed before the OK check, and only the hash is sent to
		// validarUsuarioClave.
		String pass=MD5.getEncoded(ld.getClave(),"MD5");
		String user=ld.getUsuario();
		if (ld.getOkPressed()) {			
			if ((user==null) || (pass==null) || user.trim().equals("")
					|| pass.trim().equals("")) {
				this.alert(diccio.getProperty("LOGIN_FALTAN_DATOS"));
				ret=false;
			} else {
				log=this.agente.validarUsuarioClave( cerrar, user, pass );
				switch (log) {
				case -3:
					this.alert(diccio.getProperty("LOGIN_SIN_PERMISOS"));
					break;
				case -2:
					this.alert(diccio.getProperty("LOGIN_DATOS_INVALIDOS"));
					break;
				case -1:
					this.alert(diccio.getProperty("ERROR.NO_ABRIO_CONEXION"));
					break;
				default:
					break;
				}
				if (log != 0)
					ret = false;
				else
					ret = true;
			}
		} else {
			ret=false;
		}
		return ret;
	}

	/**
	 * Creates the shared ConexionDB on first use and returns the same instance until
	 * reloadAgenteServer replaces it.
	 */
	public static ConexionDB getConexionDB(){
		if (conexionDB == null){
			conexionDB=new ConexionDB();
		}
		return conexionDB;
	}

}
