/*
 * Connects to the device over a TCP socket and hands its streams to the base protocol. abrir()
 * connects within timeout_conn milliseconds and sets a read timeout, so a silent peer makes reads
 * throw, which the base class turns into -1.
 */
package com.zenbevo.agente;

import java.net.InetSocketAddress;
import java.net.Socket;



public class ComunicacionTcp extends Comunicacion {
	private Socket socket;
    private String host;
    private int port;
    
    private InetSocketAddress sockaddr;
    

	
	public ComunicacionTcp(String host,int port,int timeout_read,int timeout_conn,int reintentos){
		this.host = host;
		this.port = port;
		this.timeout_read = timeout_read;
		this.timeout_conn = timeout_conn;
		this.maxreintentos = reintentos;
	}
	
    public int abrir(){
    	try{
            socket = new Socket();
            sockaddr = new InetSocketAddress(host,port);
            socket.connect(sockaddr,timeout_conn);
            // A timeout_read of 0 means reads block with no limit.
            socket.setSoTimeout(timeout_read);

            try{
            inputStream = socket.getInputStream();
            } catch(Exception e){
            	Log.outlog.error("'ComunicacionTcp - abrir' - Error obteniendo inputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_INPUT_STREAM;
            }
           
            try {
                outputStream = socket.getOutputStream();
            } catch(Exception e){
            	Log.outlog.error("'ComunicacionTcp - abrir' - Error obteniendo outputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_OUTPUT_STREAM;
            }
            
    	}catch(Exception e){
    		Log.outlog.error("'ComunicacionTcp - abrir' - Error abriendo: "+e);
    		return Mensajes.ERROR_ESTABLECIENDO_CONEXION;
    	}
    	return 0;
    }

	@Override
	public int cerrar() {
		try{
			
			if(socket!=null)
			socket.close();
			
			if(outputStream!=null)
			outputStream.close();
			
			if(inputStream!=null)
			inputStream.close();
			
			return 0;
			
		}catch(Exception e){
			Log.outlog.error("'ComunicacionTcp - cerrar' - Error: "+e);
			return Mensajes.ERROR_FINALIZANDO;
		}
	}
        
}
