/*
 * Plain mutable record for one command: a command string, its parameter string, an order number
 * and two numeric ids, exposed both as public fields and through getters and setters.
 */
package com.zenbevo.agente;

public class ComandoLote {
	
	public long idReloj;
	public long idLote;
	public long orden;
	public String cmd;
	public String params;
	
	
	public String getCmd() {
		return cmd;
	}
	public long getIdLote() {
		return idLote;
	}
	public long getIdReloj() {
		return idReloj;
	}
	public long getOrden() {
		return orden;
	}
	public String getParams() {
		return params;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public void setIdLote(long idLote) {
		this.idLote = idLote;
	}
	public void setIdReloj(long idReloj) {
		this.idReloj = idReloj;
	}
	public void setOrden(long orden) {
		this.orden = orden;
	}
	public void setParams(String params) {
		this.params = params;
	}
	
	

}
