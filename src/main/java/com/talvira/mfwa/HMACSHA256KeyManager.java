/*
 * Holds one random 32-byte HMAC-SHA256 key per instance, in memory only, and hands out newly
 * initialised Mac objects keyed with it; a new instance has a new key.
 */
package com.talvira.mfwa;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The random key with which file downloads are signed.
 */
public class HMACSHA256KeyManager
{
	private static final String ALGORITHM = "HmacSHA256";

	private final byte[] key;

	public HMACSHA256KeyManager()
	{
		key = new byte[32];
		new SecureRandom().nextBytes(key);
	}

	/**
	 * Returns the key array itself, so writing to it changes the key that later getNewMAC calls
	 * use.
	 */
	public byte[] getMACKey()
	{
		return key;
	}

	/**
	 * A new Mac on every call, so callers never share the state a Mac keeps between update and
	 * doFinal.
	 */
	public Mac getNewMAC() throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key, ALGORITHM));
		return mac;
	}
}
