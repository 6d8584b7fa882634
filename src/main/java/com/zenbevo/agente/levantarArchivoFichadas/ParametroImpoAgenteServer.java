/*
 * Holds one import layout, which armarImpoBean reads to cut a punch line into fields. idivision
 * chooses the mode: "F" cuts at fixed character positions, and any other value splits on isepara.
 * Each field has a 1-based posicion, which is a character position in fixed mode and a token index
 * in split mode. The date and time parts also have a desplaza, a 1-based start inside the token
 * used only in split mode, and the longitud settings give widths. All fields are boxed and start
 * as null, and in split mode a null setting yields an empty field.
 */
package com.zenbevo.agente.levantarArchivoFichadas;

public class ParametroImpoAgenteServer {
	private Long idParametroImpo;
	private String archivoLog;
	/**
	 * "F" selects fixed positions. "D" with no separator yields an empty bean, and any other value
	 * splits the line.
	 */
	private String idivision;
	/**
	 * Only the first character is used, where "T" means tab and "S" means space.
	 */
	private String isepara;
	private Integer iposicionDia;
	/**
	 * A 1-based start inside the day token in split mode. Day, month, hour, minute and am/pm are
	 * always read 2 characters wide.
	 */
	private Integer idesplazaDia;
	private Integer iposicionMes;
	private Integer idesplazaMes;
	private Integer iposicionAnio;
	private Integer idesplazaAnio;
	/**
	 * The year width in both modes. A 2-digit year is later read as 2000 plus its value.
	 */
	private Integer ilongitudAnio;
	private Integer iposicionHora;
	private Integer idesplazaHora;
	private Integer iposicionMinuto;
	private Integer idesplazaMinuto;
	private Integer iposicionAmpm;
	private Integer idesplazaAmpm;
	private Integer iposicionTarjeta;
	/**
	 * "D" keeps the leading card characters and any other value keeps the trailing ones, in split
	 * mode only.
	 */
	private String itruncarTarjeta;
	/**
	 * The maximum card width in split mode, and the exact width in fixed mode.
	 */
	private Integer ilongitudTarjeta;
	private Integer iposicionReloj;
	/**
	 * In split mode a token shorter than this width makes the clock field empty, and the command
	 * and fixed clock widths work the same way.
	 */
	private Integer ilongitudReloj;
	private Integer iposicionComando;
	private Integer ilongitudComando;
	/**
	 * When the field cut here is not blank, it replaces the clock field and must hold a numeric
	 * clock id.
	 */
	private Integer iposicionRelojFijo;
	private Integer ilongitudRelojFijo;
	private String idescripcionReloj;

	
	public String getArchivoLog() {
		return archivoLog;
	}
	public void setArchivoLog(String archivoLog) {
		this.archivoLog = archivoLog;
	}
	public Long getIdParametroImpo() {
		return idParametroImpo;
	}
	
	public String getIdivision() {
		return idivision;
	}
	public String getIsepara() {
		return isepara;
	}
	public Integer getIposicionDia() {
		return iposicionDia;
	}
	public Integer getIdesplazaDia() {
		return idesplazaDia;
	}
	public Integer getIposicionMes() {
		return iposicionMes;
	}
	public Integer getIdesplazaMes() {
		return idesplazaMes;
	}
	public Integer getIposicionAnio() {
		return iposicionAnio;
	}
	public Integer getIdesplazaAnio() {
		return idesplazaAnio;
	}
	public Integer getIlongitudAnio() {
		return ilongitudAnio;
	}
	public Integer getIposicionHora() {
		return iposicionHora;
	}
	public Integer getIdesplazaHora() {
		return idesplazaHora;
	}
	public Integer getIposicionMinuto() {
		return iposicionMinuto;
	}
	public Integer getIdesplazaMinuto() {
		return idesplazaMinuto;
	}
	public Integer getIposicionAmpm() {
		return iposicionAmpm;
	}
	public Integer getIdesplazaAmpm() {
		return idesplazaAmpm;
	}
	public Integer getIposicionTarjeta() {
		return iposicionTarjeta;
	}
	public String getItruncarTarjeta() {
		return itruncarTarjeta;
	}
	public Integer getIlongitudTarjeta() {
		return ilongitudTarjeta;
	}
	public Integer getIposicionReloj() {
		return iposicionReloj;
	}
	public Integer getIlongitudReloj() {
		return ilongitudReloj;
	}
	public Integer getIposicionComando() {
		return iposicionComando;
	}
	public Integer getIlongitudComando() {
		return ilongitudComando;
	}
	public void setIdParametroImpo(Long idParametroImpo) {
		this.idParametroImpo = idParametroImpo;
	}
	public void setIdivision(String idivision) {
		this.idivision = idivision;
	}
	public void setIsepara(String isepara) {
		this.isepara = isepara;
	}
	public void setIposicionDia(Integer iposicionDia) {
		this.iposicionDia = iposicionDia;
	}
	public void setIdesplazaDia(Integer idesplazaDia) {
		this.idesplazaDia = idesplazaDia;
	}
	public void setIposicionMes(Integer iposicionMes) {
		this.iposicionMes = iposicionMes;
	}
	public void setIdesplazaMes(Integer idesplazaMes) {
		this.idesplazaMes = idesplazaMes;
	}
	public void setIposicionAnio(Integer iposicionAnio) {
		this.iposicionAnio = iposicionAnio;
	}
	public void setIdesplazaAnio(Integer idesplazaAnio) {
		this.idesplazaAnio = idesplazaAnio;
	}
	public void setIlongitudAnio(Integer ilongitudAnio) {
		this.ilongitudAnio = ilongitudAnio;
	}
	public void setIposicionHora(Integer iposicionHora) {
		this.iposicionHora = iposicionHora;
	}
	public void setIdesplazaHora(Integer idesplazaHora) {
		this.idesplazaHora = idesplazaHora;
	}
	public void setIposicionMinuto(Integer iposicionMinuto) {
		this.iposicionMinuto = iposicionMinuto;
	}
	public void setIdesplazaMinuto(Integer idesplazaMinuto) {
		this.idesplazaMinuto = idesplazaMinuto;
	}
	public void setIposicionAmpm(Integer iposicionAmpm) {
		this.iposicionAmpm = iposicionAmpm;
	}
	public void setIdesplazaAmpm(Integer idesplazaAmpm) {
		this.idesplazaAmpm = idesplazaAmpm;
	}
	public void setIposicionTarjeta(Integer iposicionTarjeta) {
		this.iposicionTarjeta = iposicionTarjeta;
	}
	public void setItruncarTarjeta(String itruncarTarjeta) {
		this.itruncarTarjeta = itruncarTarjeta;
	}
	public void setIlongitudTarjeta(Integer ilongitudTarjeta) {
		this.ilongitudTarjeta = ilongitudTarjeta;
	}
	public void setIposicionReloj(Integer iposicionReloj) {
		this.iposicionReloj = iposicionReloj;
	}
	public void setIlongitudReloj(Integer ilongitudReloj) {
		this.ilongitudReloj = ilongitudReloj;
	}
	public void setIposicionComando(Integer iposicionComando) {
		this.iposicionComando = iposicionComando;
	}
	public void setIlongitudComando(Integer ilongitudComando) {
		this.ilongitudComando = ilongitudComando;
	}
	public Integer getIposicionRelojFijo() {
		return iposicionRelojFijo;
	}
	public Integer getIlongitudRelojFijo() {
		return ilongitudRelojFijo;
	}
	public void setIposicionRelojFijo(Integer iposicionRelojFijo) {
		this.iposicionRelojFijo = iposicionRelojFijo;
	}
	public void setIlongitudRelojFijo(Integer ilongitudRelojFijo) {
		this.ilongitudRelojFijo = ilongitudRelojFijo;
	}
	public String getIdescripcionReloj() {
		return idescripcionReloj;
	}
	public void setIdescripcionReloj(String idescripcionReloj) {
		this.idescripcionReloj = idescripcionReloj;
	}
	
	
	
}
