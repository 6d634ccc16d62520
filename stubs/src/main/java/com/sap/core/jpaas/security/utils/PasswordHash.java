// Stand-in for the server's utility classes: holds only what this code calls. A stored hash is
// the hex SHA-256 of the password's UTF-8 bytes.
package com.sap.core.jpaas.security.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHash {

	private final char[] password;

	public PasswordHash(char[] password) {
		this.password = password;
	}

	public boolean checkHash(String hash) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
				new String(password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equalsIgnoreCase(hash);
	}
}
