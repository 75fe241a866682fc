/*
 * Drives the applet's object jobs (check-out, undo of a check-out, deletion of objects and files)
 * and its download key against the fixture's server. All of it goes through one page opened for
 * alice before the first test. VaultFixture.create and rest act as separate clients, so each test
 * builds its own objects and only the page and applet are shared.
 */
package com.talvira.mfwa;

import static com.talvira.mfwa.VaultFixture.create;
import static com.talvira.mfwa.VaultFixture.rest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.structs.ObjectVersion;
import vaultserver.VaultServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerJobsTest
{
	/**
	 * Set once by openPage and used by every test, so all calls go through one applet session for
	 * alice.
	 */
	static VaultFixture.Page page;
	static Applet applet;

	@BeforeClass
	public static void openPage() throws Exception
	{
		page = VaultFixture.openPage("alice");
		applet = page.applet();
	}

	/** The object as alice sees it while bob has it checked out. */
	static ObjectVersion checkedOutByBob() throws Exception
	{
		ObjectVersion ov = create("bob", "Bob's", true, "b.txt", "bob");
		ov = rest("bob", "GET", "/REST/objects/0/" + ov.ObjVer.ID + "/checkout.aspx", null, ObjectVersion.class);
		// The version came back as bob's answer, so this flag is cleared to give the object as
		// alice's applet would hold it.
		ov.ObjectCheckedOutToThisUser = false;
		return ov;
	}

	@Test
	public void checkOut() throws Exception
	{
		ObjectVersion ov = create("alice", "Plan", true, "plan.txt", "v1");
		ObjectVersion out = applet.checkOut(ov);
		assertTrue(out.ObjectCheckedOutToThisUser);
		// Checking out adds a version: a version-1 object comes back as version 2, with a path
		// ending in /C/2.
		assertEquals(ov.ObjVer.Version + 1, out.ObjVer.Version);
		assertTrue(out.PathInIDView, out.PathInIDView.endsWith("/C/" + out.ObjVer.Version));
	}

	@Test
	public void undoCheckoutOfAnotherUsersCheckoutNeedsForce() throws Exception
	{
		ObjectVersion ov = checkedOutByBob();
		try
		{
			applet.undoCheckout(ov);
			fail("bob's checkout must not be undone without force");
		}
		catch (RuntimeException e)
		{
			// The applet wraps the server's refusal in a RuntimeException whose cause carries the
			// REST error with its HTTP status.
			assertEquals(403, ((RESTException) e.getCause()).getMFWAError().Status);
		}
		ObjectVersion undone = applet.forceUndoCheckout(ov);
		assertFalse(undone.ObjectCheckedOut);
		// Undoing drops the checkout version, so version 2 from bob's checkout goes back to 1.
		assertEquals(ov.ObjVer.Version - 1, undone.ObjVer.Version);
	}

	@Test
	public void deleteObjectCheckedOutToAnotherUserIsRefused() throws Exception
	{
		ObjectVersion ov = checkedOutByBob();
		try
		{
			applet.deleteObject(ov);
			fail("an object checked out to bob must not be deleted");
		}
		catch (Exception e)
		{
			assertEquals("Object is checked out to another user.", e.getMessage());
		}
		// Deleting alice's own object still works, so the refusal above is about bob's checkout.
		ObjectVersion mine = create("alice", "Mine", true, "m.txt", "m");
		assertTrue(applet.deleteObject(mine).Deleted);
	}

	@Test
	public void deleteFileRemovesItFromTheVersion() throws Exception
	{
		ObjectVersion ov = create("alice", "Two files", false, "a.txt", "a", "b.txt", "b");
		ObjectVersion left = applet.deleteFile(ov, ov.Files[0]);
		assertEquals(1, left.Files.length);
		assertEquals("b", VaultFixture.serverContent(left, left.Files[0]));
	}

	@Test
	public void initFileDownloadGivesTheMACKeyEncryptedForTheServer() throws Exception
	{
		String encrypted = applet.initFileDownload(false);
		// RSA with PKCS#1 padding is randomized, so equal strings show that the encrypted key is
		// kept and returned again, not encrypted anew.
		assertEquals(encrypted, applet.initFileDownload(false));

		// The server keeps its key pair serialized in its data folder; its private key recovers
		// the MAC key the applet encrypted.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(VaultFixture.SERVER_DATA, VaultServer.KEY_FILE)));
		java.security.KeyPair keys = (java.security.KeyPair) in.readObject();
		in.close();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		byte[] key = rsa.doFinal(Base64.getDecoder().decode(encrypted));

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		// Equal HMACs over the same sample path show that the decrypted key is the one behind the
		// applet's download MAC.
		assertArrayEquals(mac.doFinal("0/1/2/3".getBytes("UTF-8")), applet.getDownloadMAC().doFinal("0/1/2/3".getBytes("UTF-8")));

		// A call that comes while the page's own first call makes the key gets that key too.
		VaultFixture.Page fresh = new VaultFixture.Page("username=alice&password=secret");
		fresh.open();
		String direct = fresh.applet().initFileDownload(false);
		// The page's own call, made on setAppletInitialized with callback id downloadKey, must
		// answer with the same key the direct call got.
		assertEquals("answer downloadKey: \"" + direct + "\"", fresh.await("answer downloadKey", 20000));
		assertFalse(direct.isEmpty());
	}
}
