/*
 * Opens a local serial port for the base class protocol and closes it again. abrir() looks up the
 * port, refuses it if another owner holds it, opens it, takes both streams, sets the read timeout
 * and fixes 8N1 framing at the given speed. Each failure returns its own Mensajes code, and 0
 * means ready. cerrar() closes the streams and the port and nulls them, so the base methods cannot
 * be used until abrir() runs again.
 */
package com.zenbevo.agente;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;




public class ComunicacionSerial extends Comunicacion {
	private CommPortIdentifier portId;
    private SerialPort serialPort;
    
    private String port;
    private int velocidad;
    
	
	public ComunicacionSerial(String port,int velocidad,int timeout_read,int timeout_conn,int reintentos){
		this.port = port; 
		this.timeout_read = timeout_read;
		this.timeout_conn = timeout_conn;
		this.maxreintentos = reintentos;
		this.velocidad = velocidad;
	}
	
	public int abrir(){
		
		
		try{
			portId = CommPortIdentifier.getPortIdentifier(port);
		}catch(Exception  e1){
            Log.outlog.error("'ComunicacionSerial - abrir' - No se encontro el puerto("+port+"), o ya esta en uso: " + e1);
            return Mensajes.PUERTO_EN_USO_O_NO_ENCONTRADO;
        }
		
        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
            try{
            	// Ownership is checked first, so a held port fails at once with PUERTO_EN_USO
            	// instead of waiting timeout_conn milliseconds in open().
            	if (!portId.isCurrentlyOwned()){
            		serialPort = (SerialPort) portId.open("R", timeout_conn);
            	}
            	else{
            		Log.outlog.error("..........Puerto con due\u00f1o: " + portId.getCurrentOwner());
            		return Mensajes.PUERTO_EN_USO;
            	}
            }catch (PortInUseException e) {
            	Log.outlog.error("'ComunicacionSerial - abrir' - El puerto esta en uso: "+e);
            	return Mensajes.PUERTO_EN_USO;
            }catch (Exception e) {
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error conectando al puerto: "+e);
            	return Mensajes.ERROR_CONECTANDO_AL_PUERTO;
            }
            
            // If a later step fails, serialPort still holds the opened port, so cerrar() can
            // release it.
            try{
            	outputStream = serialPort.getOutputStream();
            }catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error obteniendo el outputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_OUTPUT_STREAM;
            }
       
            try {
            	inputStream = serialPort.getInputStream();
            } catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error obteniendo el inputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_INPUT_STREAM;
            }
          
            
            try{
            	// This receive timeout, in milliseconds, bounds every read in the base class,
            	// which is what lets leerBytes() notice a silent device.
            	serialPort.enableReceiveTimeout(timeout_read);
            }
            catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error estableciendo timeout: "+e);
            	return Mensajes.ERROR_ESTABLECIENDO_TIMEOUT;
            }
            
            try{
            	serialPort.setSerialPortParams(velocidad,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            }catch(UnsupportedCommOperationException e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Comm Operation NO SOPORTADA: "+e);
            	return Mensajes.ERROR_COMM_OPERATION;
            }
        } else {
            Log.outlog.error("'ComunicacionSerial - abrir' - No es un puerto serie!");
            return Mensajes.NO_ES_PUERTO_SERIE;
        }
		
		
		return 0;
	}
	
	public int cerrar(){
		try{
			
			// Streams are closed before the port; an exception from any close skips the rest and
			// returns ERROR_FINALIZANDO.
			if(outputStream!=null)
			outputStream.close();
			if(inputStream!=null)
			inputStream.close();
			if(serialPort!=null)
			serialPort.close();
			
			serialPort = null;
			outputStream = null;
			inputStream = null;
			
			
			return 0;
		}catch(Exception e){
			Log.outlog.error("'Comunicacion Serial - cerrar' - Error finalizando:"+e);
			return Mensajes.ERROR_FINALIZANDO;
		}
	}

}
