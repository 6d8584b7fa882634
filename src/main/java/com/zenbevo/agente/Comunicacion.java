/*
 * Shared framing and retry logic for talking to a device over a pair of byte streams. Subclasses
 * open a concrete link in abrir(), filling inputStream and outputStream, and release it in
 * cerrar(); every other method needs abrir() to have succeeded first. Outgoing messages are
 * wrapped as STX, text, ETX and an XOR checksum. leerACK() waits for an ACK byte and resends the
 * message until it comes or the retry limit is hit, and leerRespuesta() collects a reply up to ETX
 * plus its checksum, sending ACK after each failed retry.
 */
package com.zenbevo.agente;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Comunicacion {
  
	public abstract int abrir();
    public abstract int cerrar();
    
    /**
     * Null until a subclass abrir() assigns them.
     */
    public OutputStream outputStream;                                                                                                                                                                     
    public InputStream inputStream;
    

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    public static final byte ACK = 0x06;
    public static final byte NCK = 0x21;
    
    /**
     * Counts attempts, not extra retries: leerACK() and leerRespuesta() count the first read as
     * attempt one.
     */
    protected int maxreintentos;
    
    protected int timeout_read;
    protected int timeout_conn;
    
    /**
     * Default reply buffer sizes for leerRespuesta() and leerRespuestaIniD(); a reply is cut at
     * this many bytes even without ETX.
     */
    public static final int BYTES_ACK = 1;
    public static final int BYTES_RES = 18;
    public static final int BYTES_RES_INID = 6;
    
    public void log(String err){
    	System.out.println(err);
    }
    
    public void setMaxReintentos(int r){
    	maxreintentos=r;
    }
    public int getMaxReintentos(){
    	return maxreintentos;
    }
    
    public void setTimeout(int t){
    	timeout_read = t;
    }
    public int getTimeout(){
    	return timeout_read;
    }
    
    // Checksum: XOR of every byte except the last one
    public byte xor(byte[] arr){
		// For STX 02, 'A' 41, 'B' 42, ETX 03 and a last slot, the result is 02^41^42^03 = 02;
		// skipping the last slot lets the same method both build and check the checksum.
		byte x = arr[0];
		try{
		for(int h = 1; h<arr.length-1;h++)
			x = (byte) (x ^ arr[h]);
		}catch(Exception e){
			Log.comunicacionLog.error("Error 'xor': "+e);

		}
		return x;
	}

    
    public void enviarACK(){
		try{
			// The pause comes from the shared AgenteServer setting, in milliseconds; zero or
			// negative skips it.
			if (AgenteServer.esperaEntreComandos>0) {
				try{
					Thread.sleep(AgenteServer.esperaEntreComandos);
				}catch (Exception e) {}
			}
			
			Log.comunicacionLog.debug ("Enviando ACK.......");
			byte[] arr = new byte[1]; 
			arr[0] = Comunicacion.ACK;
			outputStream.write(arr);
			Log.comunicacionLog.debug("ACK Enviado OK"); 
		}catch(Exception e){
			Log.comunicacionLog.error("Error enviarACK: "+e); 
		}
	}
    
    public void enviarMensaje(String mensaje,String tipoReloj){
    	try {
    		// A tipoReloj that is not a number makes valueOf throw, and the exception is
    		// swallowed, so nothing is sent or logged.
    		Integer tr = Integer.valueOf(tipoReloj);
    		enviarMensaje(mensaje, tr);
    	}
    	catch (Exception e) {
		}
    	
    }
    
    public void enviarMensaje(String mensaje,int tipoReloj){
		try{
			
			if (AgenteServer.esperaEntreComandos>0) {
				try{
					Thread.sleep(AgenteServer.esperaEntreComandos);
				}catch (Exception e) {}
			}
			
			// "S", "E" and "X" reserve the places of STX, ETX and the checksum
			String msg=null;
			msg =   "S" + mensaje + "E" + "X";
			
			// Each char is cast to a byte, keeping only its low 8 bits, so characters above 0xFF
			// do not survive.
			char[] buf = new char[msg.length()];
			msg.getChars(0,msg.length(),buf,0);
			byte[] arr = new byte[buf.length]; 
			
			for (int j=0;j<buf.length;j++){
				arr[j] = (byte) buf[j]; 
			}
			
			arr[0]=Comunicacion.STX;
			arr[arr.length-2]=Comunicacion.ETX;
			
			// The checksum is taken after STX and ETX are in place, so it covers them too.
			byte xor=this.xor(arr);
			
			arr[arr.length-1]=xor;

			
			outputStream.write(arr);
			
			
			if (arr != null) {
				String s = "";
				String cadena = "(";
			for (byte b : arr) {
					String caracter= String.format("%02X", b); 
					s += " " + caracter;

					if(b == Comunicacion.STX){
					cadena += "STX";
				}else{
					
					if(b == Comunicacion.ETX){
						cadena += " ETX";
					}else{
						if(b == xor){
							cadena +=  " XOR";
						}else{
							
							cadena += " " + (char)Integer.parseInt(caracter, 16);
						}
					}
				}
			}
				cadena += ")";
				Log.comunicacionLog.debug(">" + s + " " + cadena);
				

			}
		}catch(Exception e){
			
			Log.comunicacionLog.error("Error 'enviarMensaje': "+e);
		}
	}
    
    
    
    public boolean validarFiltroRegistracion(byte[] data,boolean filtro){
    	byte xor_orig;
    	byte xor_real;
    	
    	if(filtro==false){
    		return true;
    	}
    	// The last byte must equal the XOR of all earlier bytes, as built by enviarMensaje().
    	xor_orig = data[data.length-1];
    	xor_real = this.xor(data);
    	
    	if(xor_orig != xor_real){
    		return false;
    	}
    	return true;
    }
    

    private byte leerByte(){
		byte res = 0;
		try{
			// read() returns -1 at end of stream, which becomes byte -1; exceptions, such as a
			// socket read timeout, are mapped to -1 here as well.
			res = (byte) inputStream.read();
		}catch(Exception e){
			Log.comunicacionLog.error("Error leerByte: "+e);
			res = -1;	
		}
		return res;
	}
    
    public byte leerACK(String msg,int tipoReloj){
    	return leerACK(msg, Integer.valueOf(tipoReloj).toString());
    }

    
    /**
     * Attempts are counted from the first read: with maxreintentos 3 it reads once, then resends
     * and reads up to twice more, and returns the last byte read, ACK or not.
     */
    public byte leerACK(String msg,String tipoReloj){
		byte res = 0;
		int intentos=0;
		int idTipoReloj = 0;
		try{
			idTipoReloj = Integer.valueOf(tipoReloj);
		}
		catch (Exception e) {
		}
		
		try{
			
		 			res = leerByte();
		 			intentos++;
		 			if(res != ACK ){
		 			Log.comunicacionLog.info("Error leer ACK, entra en bucle" +
		 					", cantidad de Reitentos por Parametro General: " + this.maxreintentos );
			   		}
		 			
			   	// Resend the message until the clock answers with ACK
			   	while(res!=ACK &&  intentos < this.maxreintentos ) {
			   		
			   		enviarMensaje(msg,idTipoReloj);
			   		res = leerByte();
			   		String cadena = String.format("%02X ", res); 
			   		Log.comunicacionLog.debug("< " + cadena + " --- Intento: "  + intentos);

			   		
			 			if(res!= ACK )
			 				intentos++;
			   	}
			 		
			 	
			 	
		   	if(res!=ACK && intentos >= this.maxreintentos ){
		 			   	   		
		   		Log.comunicacionLog.error("Error 'leerACK': Supero cantidad de reintentos");
		   		return res;
		   	}
		}catch(Exception e){
			Log.comunicacionLog.error("Error leerACK: "+e);
		}
		String cadena = String.format("%02X ", res); 
		Log.comunicacionLog.debug("< " + cadena) ;
		return res;
	}

    
    private void leerBytes(byte[] readBuffer){
    	leerBytes(readBuffer,BYTES_RES);
    }
    // Reads up to ETX plus the checksum byte; a timeout marks the buffer with -1 in its first byte
    private void leerBytes(byte[] readBuffer,int cantBytes){
    	boolean salir=false;
    	int cont = 0;
    	try{
    		while (!salir && cont < cantBytes)
	    	{
    			try{
    				readBuffer[cont] = (byte) inputStream.read();
    			}catch(Exception e){
    				readBuffer[cont] = -1;
    			}
    			
    			if(readBuffer[cont] == -1){
	    			Log.comunicacionLog.error("Error 'leerBytes - timeout'");
	    			readBuffer[0] = -1;
	    			return;
	    		}
	    		if (readBuffer[cont] == Comunicacion.ETX){
	    			salir=true;
	    		}
	    		cont++;
	    		if (salir && cont < cantBytes) {
	    			try{
	    				readBuffer[cont] = (byte) inputStream.read();
	    			}catch(Exception e){
	    				readBuffer[cont] = -1;
	    			}
				}
	    		
	    	}
    		
    	}catch(Exception e){
    		Log.comunicacionLog.error("ERROR 'leerBytes': "+e);
    	}
    }
    
    
    public byte[] leerRespuesta(){
    	return leerRespuesta(BYTES_RES);
    }
    public byte[] leerRespuestaIniD(){
    	return leerRespuesta(BYTES_RES_INID);
    }
    
    /**
     * With maxreintentos 3 there is one read, then up to two more, each failed retry followed by
     * an ACK; a buffer still starting with -1 is returned as the failure signal, so callers must
     * test readBuffer[0].
     */
    public byte[] leerRespuesta(int cantBytes){
    	byte[] readBuffer = new byte[cantBytes];
    	int intentos=0;
    	try{
	    		
	    		leerBytes(readBuffer,cantBytes);
	    		intentos++;
	    		while(readBuffer[0] == -1 &&  intentos < maxreintentos){
	    			leerBytes(readBuffer,cantBytes);
	    			if(readBuffer[0] == -1){
	    				intentos++;
	    				enviarACK();
	    			}
	    		}
	    		
	    		if(readBuffer[0] == -1){
	    			Log.comunicacionLog.error("Error 'leerRespuesta': Supero reintentos.");
	    			return readBuffer;
	    		}
				
			}catch(Exception e){
				Log.comunicacionLog.error("ERROR 'leerRespuesta': "+e);
			}
			if(readBuffer!=null){ 
				 String s = "";
				 String cadena = "";
			 for (byte b : readBuffer) {
				 	s += " " + String.format("%02X ", b);
				 	if(b == Comunicacion.ACK){
				 		cadena = " (ACK)";
				 	}
			 }
			 Log.comunicacionLog.debug("<" + s + cadena);
			}
	    	return readBuffer;
	}  
    
}
