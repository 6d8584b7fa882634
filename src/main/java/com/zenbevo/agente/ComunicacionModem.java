/*
 * Opens a serial port to a modem, dials a phone number and later hangs up, so the base class
 * streams reach the remote device through the call. abrir() sets up the port as for a direct
 * serial link, then sends the dial command, logs whatever the modem answers until read() returns
 * -1, waits 45 seconds for the line and logs again. Dial and read errors are only logged, so it
 * still returns 0. cerrar() escapes to command mode, hangs up and resets the modem before closing
 * the streams and the port.
 */
package com.zenbevo.agente;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;



public class ComunicacionModem extends Comunicacion {

	private CommPortIdentifier portId;
    private SerialPort serialPort;

    private String port;
    private int velocidad;
    private String telefono;
	
	/**
	 * Timeouts are in milliseconds; reintentos feeds the base class retry loops.
	 */
	public ComunicacionModem(String telefono,String port,int velocidad,int timeout_read,int timeout_conn,int reintentos){
		this.telefono = telefono;
		this.port = port;
		this.timeout_read = timeout_read;
		this.timeout_conn = timeout_conn;
		this.maxreintentos = reintentos;
		this.velocidad = velocidad;
	}
	
	public int abrir(){
		try{
			// An unknown port name throws here and is reported as a Mensajes code instead of 0.
			portId = CommPortIdentifier.getPortIdentifier(port);
		}catch(Exception  e1){
            Log.outlog.error("'ComunicacionModem - abrir' - No se encontro el puerto, o ya esta en uso: " + e1);
            return Mensajes.PUERTO_EN_USO_O_NO_ENCONTRADO;
        }
		
        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
            try{
            	// open() waits up to timeout_conn milliseconds for another owner to release the
            	// port.
            	serialPort = (SerialPort) portId.open("R", timeout_conn);
            }catch (PortInUseException e) {
            	Log.outlog.error("'ComunicacionModem - abrir' - El puerto esta en uso: "+e);
            	return Mensajes.PUERTO_EN_USO;
            }catch (Exception e) {
            	Log.outlog.error("'ComunicacionModem - abrir' - Error conectando al puerto: "+e);
            	return Mensajes.ERROR_CONECTANDO_AL_PUERTO;
            }
            
            try{
            	outputStream = serialPort.getOutputStream();
            }catch(Exception e){
            	Log.outlog.error("'ComunicacionModem - abrir' - Error obteniendo el outputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_OUTPUT_STREAM;
            }
       
            try {
            	inputStream = serialPort.getInputStream();
            } catch(Exception e){
            	Log.outlog.error("'ComunicacionModem - abrir' - Error obteniendo el inputStream: "+e);
            	return Mensajes.ERROR_OBTENIENDO_INPUT_STREAM;
            }
            
            try{
            	// Reads give up after timeout_read milliseconds; the echo loops below end only
            	// when read() returns -1.
            	serialPort.enableReceiveTimeout(timeout_read);
            }
            catch(Exception e){
            	Log.outlog.error("'ComunicacionModem - abrir' - Error estableciendo timeout: "+e);
            	return Mensajes.ERROR_ESTABLECIENDO_TIMEOUT;
            }
            
            try{
            	// Framing is fixed at 8 data bits, 1 stop bit and no parity; only the speed is
            	// configurable.
            	serialPort.setSerialPortParams(velocidad,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
            }catch(UnsupportedCommOperationException e){
            	Log.outlog.error("'ComunicacionModem - abrir' - Comm Operation NO SOPORTADA: "+e);
            	return Mensajes.ERROR_COMM_OPERATION;
            }
           	


          	int leido = 0;

       		Log.outlog.info("Telefono="+telefono);
          	// Hayes dial command: ATDT, then the number, ended by a carriage return.
          	String command = "ATDT" + telefono + "\r";
            try{
            	outputStream.write(command.getBytes());

            	 Log.outlog.info("ANTES DEL WHILE.............:" + this.timeout_read + "/" + this.timeout_conn);
            	// Echo the modem's answer to the dial command until the read times out
            	while ((leido = inputStream.read()) != -1){
            		Log.outlog.info((char)leido+ "-" +leido);
            	}
            	
            	// Give the modem time to establish the connection
            	Thread.sleep(45000);
            	Log.outlog.info("Salio del SLEEP..............");
            	
                while ((leido = inputStream.read()) != -1){
                	Log.outlog.info((char)leido+ "-" + leido);                		
                }
            	
            }catch(Exception e){
            	e.printStackTrace();
            	Log.outlog.error("Excepcion:" +e);
            }

        } else {
            Log.outlog.error("'ComunicacionModem - abrir' - No es un puerto serie!");
            return Mensajes.NO_ES_PUERTO_SERIE;
        }
		
		return 0;
	}
	
	public int cerrar()
	{
		try{
			
			Log.outlog.error("Cierro la comunicacion..................");
			try{
				int leido = 0;
				
				String mas= "+++";
				// Five-second pauses come before +++ so the modem takes it as a guarded escape to
				// command mode, then before ATH, which hangs up, and ATZ, which resets it.
				Thread.sleep(5000);
				outputStream.write(mas.getBytes());
				Log.outlog.error("CERRADA 0000..................");
				

				String hangup= "ATH\r"; 
				Thread.sleep(5000);
				outputStream.write(hangup.getBytes());
				Log.outlog.error("CERRADA 1111..................");
				
				
                String reset= "ATZ\r";  
				Thread.sleep(5000);
                outputStream.write(reset.getBytes());
				Log.outlog.error("CERRADA 2222..................");
				
			}catch(Exception e){
            	e.printStackTrace();
            	Log.outlog.error("Excepcion al colgar:" +e);
            }

			// Closing runs even if the hang-up sequence failed; the fields are nulled so a later
			// abrir() starts fresh.
			if(outputStream!=null)
			outputStream.close();
			
			if(inputStream!=null)
			inputStream.close();
			
			if(serialPort!=null)
			serialPort.close();
			
			serialPort = null;
			outputStream = null;
			inputStream = null;
			
			Log.outlog.error("CERRADA..................");
			return 0;
		}catch(Exception e){
			Log.outlog.error("'Comunicacion Modem - cerrar' - Error finalizando:"+e);
			return Mensajes.ERROR_FINALIZANDO;
		}
	}

}
