/*
 * Parses the server's RSA public key from its XML text, encrypts with it, and keeps a copy on disk
 * for each server so that a changed key is noticed. The constructor never throws: a key that fails
 * to parse leaves publicKey null, hasValidKey then reports false, and hasUserDeniedProgress asks
 * nothing. hasUserDeniedProgress may wait on a modal dialog on the Swing event thread, and it
 * caches its result for the life of the instance.
 */
package com.talvira.mfwa;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The server's RSA public key, given in .NET's XML form
 * (&lt;RSAKeyValue&gt;&lt;Modulus&gt;base64&lt;/Modulus&gt;&lt;Exponent&gt;base64&lt;/Exponent&gt;&lt;/RSAKeyValue&gt;).
 * The key is remembered per server under AppletContext.getPublicKeyDir(); a key that differs from
 * the remembered one is used only when the user agrees.
 */
public class RSAKeyManager
{
	private final String publicKeyXML;
	private PublicKey publicKey;
	/**
	 * A Boolean rather than a boolean, so that null can mean the key check has not run yet.
	 */
	private Boolean userDenied;

	public RSAKeyManager(String publicKeyXML)
	{
		this.publicKeyXML = publicKeyXML;
		try
		{
			// Signum 1 reads the big-endian bytes as unsigned, so a leading byte at or above 0x80
			// does not make the modulus negative.
			BigInteger modulus = new BigInteger(1, Base64.getDecoder().decode(element("Modulus")));
			BigInteger exponent = new BigInteger(1, Base64.getDecoder().decode(element("Exponent")));
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			publicKey = null;
		}
	}

	private String element(String name)
	{
		// A reluctant capture between the tags, with the surrounding whitespace trimmed. Only the
		// first occurrence is used, and a missing tag throws, which the constructor turns into an
		// invalid key.
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(publicKeyXML);
		if (!m.find())
			throw new IllegalArgumentException("No " + name + " in the public key.");
		return m.group(1);
	}

	public boolean hasValidKey()
	{
		return publicKey != null;
	}

	/**
	 * RSA with PKCS#1 v1.5 padding, base64.
	 */
	public String encrypt(byte[] data) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// PKCS#1 v1.5 limits the data to the modulus length in bytes minus 11, for example 245
		// bytes for a 2048-bit key; longer input makes doFinal throw.
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data));
	}

	/**
	 * True when the server's key differs from the one remembered for it and the user chose not to
	 * go on. The first key of a server, or one the user accepts, is remembered.
	 */
	public boolean hasUserDeniedProgress() throws IOException, InterruptedException, InvocationTargetException
	{
		// Cached after the first run, so the dialog appears at most once per instance.
		if (userDenied != null)
			return userDenied;
		if (!hasValidKey())
			return false;
		URI server = AppletContext.getCodebase();
		// The file name is built from host and port, with every character outside letters, digits,
		// dot, underscore and hyphen turned into an underscore. For example, host a.b with no port
		// in the URI has port -1, giving a.b_-1.xml.
		File keyFile = new File(AppletContext.getPublicKeyDir(), (server.getHost() + "_" + server.getPort()).replaceAll("[^A-Za-z0-9._-]", "_") + ".xml");
		boolean accepted = true;
		if (keyFile.exists())
		{
			// Compared as exact text, so the same key written with different whitespace counts as
			// a change.
			String remembered = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8);
			if (!remembered.equals(publicKeyXML))
			{
				// A one-element array, because the anonymous Runnable cannot assign to a local
				// variable.
				final int[] answer = new int[1];
				// invokeAndWait blocks until the user answers; called from the event thread itself
				// it throws an Error, so this method must run on another thread.
				SwingUtilities.invokeAndWait(new Runnable()
				{
					@Override
					public void run()
					{
						answer[0] = JOptionPane.showConfirmDialog(AppletContext.getApplet(),
								"The server's security key has changed since the last visit. Do you want to continue?",
								"Security key changed", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					}
				});
				// Closing the dialog counts as No, since only YES_OPTION accepts the key.
				accepted = answer[0] == JOptionPane.YES_OPTION;
			}
		}
		if (accepted)
		{
			// An accepted key replaces the remembered one, so the next visit compares against the
			// new key; a refused key leaves the old file untouched.
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), publicKeyXML.getBytes(StandardCharsets.UTF_8));
		}
		userDenied = !accepted;
		return userDenied;
	}
}
