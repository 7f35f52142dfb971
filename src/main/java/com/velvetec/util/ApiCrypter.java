/*
 * Encrypts and decrypts with a key and IV held as final fields of each instance, so decrypt
 * reverses encrypt with the same pair.
 */
package com.velvetec.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) under the SDK's packet key, for geopackets and encrypted server
 * answers.
 */
public class ApiCrypter {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * Sixteen ASCII bytes, giving an AES-128 key. The IV below is also sixteen bytes, one AES
	 * block, as CBC requires.
	 */
	private final SecretKeySpec key = new SecretKeySpec("geopacket-key-16".getBytes(StandardCharsets.US_ASCII), "AES");
	private final IvParameterSpec iv = new IvParameterSpec("geopacket-iv--16".getBytes(StandardCharsets.US_ASCII));

	public byte[] encrypt(String text) throws Exception {
		// A fresh Cipher for each call, so no cipher state is shared between calls.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// PKCS5 padding rounds the output up to the next multiple of 16 bytes. A 20-byte text
		// gives 32 bytes, and a 16-byte text also gives 32.
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// Returns raw bytes, and the caller picks the charset. Input that is not a whole number of
		// blocks, or whose padding is wrong, makes doFinal throw.
		return cipher.doFinal(data);
	}
}
