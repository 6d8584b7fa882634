/*
 * Declares the operations a client invokes on the agent through Java RMI. Extending Remote and
 * having every method throw RemoteException lets an RMI stub implement this interface. A network
 * or server failure reaches the caller as that exception. Arguments and results that are not
 * remote objects are serialized, so the Vector, Map and Properties passed in or returned are
 * copies on the other side.
 */
package com.zenbevo.agente;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public interface AgenteManager extends Remote {

	public int iniciarServicio() throws RemoteException;

	public void detenerServicio() throws RemoteException;

	public int iniciarAuto() throws RemoteException;

	public int detenerAuto() throws RemoteException;

	public int cargarRelojes() throws RemoteException;

	public int descargarRelojes() throws RemoteException;

	public int agregarComandoAlLote(long id_rj, String cmd, String params) throws RemoteException;

	public int enviarComando(long id_rj, String cmd, String params) throws RemoteException;

	/**
	 * Speed is an int here but a String in detectarReloj, so callers pass it differently to each.
	 */
	public int testearPuerto(String port, int velocidad, String tieneConector) throws RemoteException;

	public Vector<String> detectarReloj(String idFabrica, String SO, String port, String velocidad, String tipoReloj, String cantBuscar) throws RemoteException;

	public Vector<String> enviarInicializacion(long id_rj) throws RemoteException;

	public Vector<String> enviarSirenas(long id_rj) throws RemoteException;

	/**
	 * Twelve of the sixteen arguments are Strings, including the ports, so the compiler can't
	 * catch two of them swapped in a call; keep the declared order.
	 */
	public Vector<String> procesarRegistracionRemoto(long id_rj, int cantidadRegistraciones, boolean rmi_enviarMail, boolean rmi_enviarFtp, String rmi_mailDestino, String rmi_ftpLogin, String rmi_ftpClave, String rmi_eliminarDup, String rmi_ftpHost, String rmi_ftpPuerto, String rmi_smtpHost, String rmi_smtpPuerto, String rmi_archLog, String rmi_usuarioAutenticacion, String rmi_claveAutenticacion, String rmi_smtpSslTls) throws RemoteException;

	public int enviarPerfiles(long id_rj, Vector<String> perfiles) throws RemoteException;

	public void setRefrescar(boolean r) throws RemoteException;

	public void setActParametrosGenerales(boolean r) throws RemoteException;

	public boolean getIniciado() throws RemoteException;

	public void setIniciado(boolean a) throws RemoteException;

	public boolean getVerificarClave() throws RemoteException;

	public int validarUsuarioClave(boolean cerrar, String user, String pass) throws RemoteException;

	/**
	 * The returned Map arrives as a serialized copy, so changing it on the client doesn't alter
	 * the server's.
	 */
	public Map<String, Integer> getHashRelojes() throws RemoteException;

	public long getIdAgente() throws RemoteException;

	public void setDiccionario(Properties d) throws RemoteException;

	public String getStringRmiPuerto() throws RemoteException;
}
