package com.jalsatec.users.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Seguridad {

	/**
	 * "kk" is hour of day 1-24, so midnight formats as 24, not 00.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss";
	private static JSONObject respJSON = null;

	public Seguridad() {

	}

	/**
	 * Crear un hash MD5
	 */
	public static String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			// UTF-8 is fixed, so non-ASCII input hashes the same on every device.
			digest.update(s.getBytes("UTF-8"));

			byte[] messageDigest = digest.digest();

			// Convertir el hash resultante en hexadecimal
			return bytArrayToHex(messageDigest);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("ehh!, MD5 deber?a ser soportado?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("ehh, UTF-8 deber?a ser soportado?", e);
		}
	}

	/**
	 * Creando un hash HMAC usando SHA256
	 */
	public static String hmac256(String message, String secret) {
		byte[] key = null;
		Mac sha256_HMAC = null;
		try {
			sha256_HMAC = Mac.getInstance("HmacSHA256");
			sha256_HMAC.init(new SecretKeySpec(secret.getBytes(), "HmacSHA256"));
			// Key and message are encoded with the platform default charset.
			key = sha256_HMAC.doFinal(message.getBytes());
		} catch (Exception e) {
			System.out.println("Error");
		}
		return bytArrayToHex(key);
	}

	/**
	 * Convertir un array de bytes en un string HEX
	 */
	public static String bytArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a) {
			int value = b & 0xFF;

			if (value < 16) {
				// si un valor short a un dígito hexadecimal, anteponer un cero
				sb.append('0');
			}

			sb.append(Integer.toHexString(value));
		}
		return sb.toString();
	}

	public static final String md5Hex(String message) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, unlike md5, so results can differ from md5 for
			// non-ASCII input.
			md.update(message.getBytes());

			byte[] array = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				String chunk = Integer.toHexString((int) array[i] & 0xFF);
				// Integer.toHexString produces 1 or 2 char hex resulting in
				// errors
				while (chunk.length() < 2) {
					chunk = "0" + chunk;
				}
				sb.append(chunk);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		// Returns an empty string when MD5 is unavailable.
		return "";
	}

}
