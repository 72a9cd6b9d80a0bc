/*
 * Turns a password into a directory digest string; hashing is deterministic, so equal passwords
 * always give equal strings.
 */
package com.melvirel.util;

import java.security.MessageDigest;
import java.util.Base64;

public class PasswordHashAndDigest {

	/**
	 * LDAP形式的密码摘要: {SHA} + Base64(SHA-1)
	 */
	public static String generateMelvirelPasswordDigest(String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
		return "{SHA}" + Base64.getEncoder().encodeToString(digest);
	}
}
