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
            return 2;
        }
		
        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
            try{
            	if (!portId.isCurrentlyOwned()){
            		serialPort = (SerialPort) portId.open("R", timeout_conn);
            	}
            	else{
            		Log.outlog.error("..........Puerto con due\u00f1o: " + portId.getCurrentOwner());
            		return 3;
            	}
            }catch (PortInUseException e) {
            	Log.outlog.error("'ComunicacionSerial - abrir' - El puerto esta en uso: "+e);
            	return 3;
            }catch (Exception e) {
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error conectando al puerto: "+e);
            	return 4;
            }
            
            try{
            	outputStream = serialPort.getOutputStream();
            }catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error obteniendo el outputStream: "+e);
            	return 5;
            }
       
            try {
            	inputStream = serialPort.getInputStream();
            } catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error obteniendo el inputStream: "+e);
            	return 6;
            }
          
            
            try{
            	serialPort.enableReceiveTimeout(timeout_read);
            }
            catch(Exception e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Error estableciendo timeout: "+e);
            	return 7;
            }
            
            try{
            	serialPort.setSerialPortParams(velocidad,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            }catch(UnsupportedCommOperationException e){
            	Log.outlog.error("'ComunicacionSerial - abrir' - Comm Operation NO SOPORTADA: "+e);
            	return 8;
            }
        } else {
            Log.outlog.error("'ComunicacionSerial - abrir' - No es un puerto serie!");
            return 9;
        }
		
		
		return 0;
	}
	
	public int cerrar(){
		try{
			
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
			return 10;
		}
	}

}
