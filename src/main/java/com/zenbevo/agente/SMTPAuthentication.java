/*
 * Supplies the stored user name and password to a JavaMail session when it requests
 * authentication, building a new PasswordAuthentication on each call.
 */
package com.zenbevo.agente;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthentication extends Authenticator 
{
	private String usuarioAut;
	private String claveAut;

	public SMTPAuthentication(String usuario, String clave) 
	{
		usuarioAut = usuario;
		claveAut = clave;
	}

	public PasswordAuthentication getPasswordAuthentication() 
	{
		return new PasswordAuthentication(usuarioAut, claveAut);
	}
}
