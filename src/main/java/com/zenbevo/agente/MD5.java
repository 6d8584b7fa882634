/*
 * Hashes text with the named MessageDigest algorithm into lowercase hex, two digits per byte, from
 * its default-charset bytes. Null or empty text comes back unchanged, and any failure is logged
 * and returns null.
 */
package com.zenbevo.agente;

import java.security.MessageDigest;

public class MD5 {

	public static String getEncoded(String texto, String algoritmo) {
		if (texto == null || texto.equals(""))
			return texto;
		try {
			MessageDigest md = MessageDigest.getInstance(algoritmo);
			byte[] digest = md.digest(texto.getBytes());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; i++)
				sb.append(String.format("%02x", digest[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Log.outlog.error("Error codificando clave: "+e);
			return null;
		}
	}
}
