/*
 * Holds the text fields of one record line, built per line by
 * LevantarArchivoFichadasService.armarImpoBean and handed on to procesarIBAgenteServer; every
 * field is a raw String with no parsing or validation.
 */
package com.zenbevo.agente.levantarArchivoFichadas;

public class ImpoBeanAgenteServer
{

	private String Dia;

	private String Mes;

	private String Anio;

	private String Hora;

	private String Minuto;

	private String Ampm;

	private String Tarjeta;

	private String Reloj;

	private String Comando;

	private String RelojFijo;

	public String getAmpm()
	{
		return Ampm;
	}

	public void setAmpm(String string)
	{
		Ampm = string;
	}

	public String getAnio()
	{
		return Anio;
	}

	public void setAnio(String string)
	{
		Anio = string;
	}

	public String getDia()
	{
		return Dia;
	}

	public void setDia(String string)
	{
		Dia = string;
	}

	public String getHora()
	{
		return Hora;
	}

	public void setHora(String string)
	{
		Hora = string;
	}

	public String getMes()
	{
		return Mes;
	}

	public void setMes(String string)
	{
		Mes = string;
	}

	public String getMinuto()
	{
		return Minuto;
	}

	public void setMinuto(String string)
	{
		Minuto = string;
	}

	public String getReloj()
	{
		return Reloj;
	}

	public void setReloj(String string)
	{
		Reloj = string;
	}

	public String getTarjeta()
	{
		return Tarjeta;
	}

	/**
	 * Unlike every other setter, this one normalises its input: null becomes "" and surrounding
	 * blanks are trimmed, so "  0042 " is stored as "0042". getTarjeta can still return null if
	 * this setter was never called.
	 */
	public void setTarjeta(String string)
	{
		Tarjeta = string!=null?string.trim():"";
	}

	public String getComando()
	{
		return Comando;
	}

	public void setComando(String string)
	{
		Comando = string;
	}

	public String getRelojFijo()
	{
		return RelojFijo;
	}

	public void setRelojFijo(String string)
	{
		RelojFijo = string;
	}
}
