/*
 * Exercises local working copies through VaultFixture. Opening downloads only once, and check-in
 * uploads only edited copies, even after a page restart. Undoing a checkout drops local edits, and
 * copies follow renames and changes between single-file and multi-file. makeCopy carries bytes to
 * another object, sizes are reported per item, and temporary copies are removed on request or when
 * the page closes. A copy locked elsewhere blocks check-in. Every test shares one page and applet,
 * opened once for the class, and each test creates its own objects.
 */
package com.talvira.mfwa;

import static com.talvira.mfwa.VaultFixture.create;
import static com.talvira.mfwa.VaultFixture.read;
import static com.talvira.mfwa.VaultFixture.serverContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.ObjSize;
import com.talvira.mfwa.structs.ObjectVersion;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalFilesTest
{
	/**
	 * Shared by every test; opened once in openPage.
	 */
	static VaultFixture.Page page;
	static Applet applet;

	@BeforeClass
	public static void openPage() throws Exception
	{
		page = VaultFixture.openPage("alice");
		applet = page.applet();
	}

	/** A new object, checked out to alice. */
	static ObjectVersion checkedOut(String title, String... namesAndContents) throws IOException
	{
		// Passing false to create gives a checked-out object; tests pass true for objects that
		// stay checked in.
		return create("alice", title, false, namesAndContents);
	}

	static File local(ObjectVersion ov, String name)
	{
		// Follows AppletFile's path rule: the vault root joined directly to PathInIDView, then the
		// given name, which may include a subfolder.
		return new File(AppletContext.getVaultRootDir() + ov.PathInIDView, name);
	}

	static void write(File file, String content) throws IOException
	{
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void openFileDownloadsOnceAndOpensIt() throws Exception
	{
		ObjectVersion ov = checkedOut("Report", "report.txt", "server bytes");
		applet.openFile(ov, ov.Files[0]);
		// A single-file copy is named by the escaped title with its ID plus the file's extension,
		// for example Report (ID 42).txt.
		File copy = local(ov, "Report (ID " + ov.ObjVer.ID + ").txt");
		assertEquals("server bytes", read(copy));
		// OPENED_LOG is an environment variable naming a file in which the opened paths appear.
		// The loop polls it up to 100 times at 100 ms, about 10 seconds, because the opener runs
		// in its own process.
		File opened = new File(System.getenv("OPENED_LOG"));
		for (int i = 0; i < 100 && !(opened.exists() && read(opened).contains(copy.getAbsolutePath())); i++)
			Thread.sleep(100);
		assertTrue(read(opened).contains(copy.getAbsolutePath()));

		write(copy, "local edit");
		// A second open must not download again, or the local edit would be overwritten.
		applet.openFile(ov, ov.Files[0]);
		assertEquals("local edit", read(copy));
	}

	@Test
	public void checkInUploadsEditedFilesOnlyAlsoAfterARestart() throws Exception
	{
		ObjectVersion edited = checkedOut("Edited", "e.txt", "before");
		ObjectVersion untouched = checkedOut("Untouched", "u.txt", "same");
		// A second page for the same user acts as a restart: its copies are opened and edited, and
		// it is closed before check-in goes through yet another page.
		VaultFixture.Page restarted = VaultFixture.openPage("alice");
		restarted.applet().openFile(edited, edited.Files[0]);
		restarted.applet().openFile(untouched, untouched.Files[0]);
		write(local(edited, "Edited (ID " + edited.ObjVer.ID + ").txt"), "after");
		restarted.close();

		// Checking in from a fresh page still finds the edit, because the decision rests on file
		// size and timestamp rather than on anything remembered from the earlier session.
		ObjectVersion in = VaultFixture.openPage("alice").applet().checkIn(edited);
		assertEquals("after", serverContent(in, in.Files[0]));
		assertFalse(in.ObjectCheckedOut);
		in = applet.checkIn(untouched);
		// The untouched file keeps its version, so nothing was uploaded, and its local copy is
		// gone after check-in.
		assertEquals(untouched.Files[0].Version, in.Files[0].Version);
		assertFalse(local(untouched, "Untouched (ID " + untouched.ObjVer.ID + ").txt").exists());
	}

	@Test
	public void undoingOwnCheckoutDropsLocalEdits() throws Exception
	{
		ObjectVersion out = applet.checkOut(create("alice", "Undone", true, "u.txt", "old"));
		applet.openFile(out, out.Files[0]);
		// For a single-file object, the copy's name is EscapedTitleWithID itself.
		File copy = local(out, out.EscapedTitleWithID);
		write(copy, "local edit");
		ObjectVersion undone = applet.undoCheckout(out);
		assertFalse(copy.exists());
		assertEquals("old", serverContent(undone, undone.Files[0]));
	}

	@Test
	public void localCopiesFollowRenamesAndConversions() throws Exception
	{
		ObjectVersion ov = checkedOut("Draft", "a.txt", "content");
		String id = " (ID " + ov.ObjVer.ID + ")";
		applet.openFile(ov, ov.Files[0]);

		// Each step moves the existing copy, so its content survives. The steps are a title
		// rename, a switch to multi-file (a folder named by the title with ID, holding a.txt), a
		// file rename, and a switch back to single-file, which removes the folder.
		ov = applet.renameObject(ov, "Memo");
		assertEquals("content", read(local(ov, "Memo" + id + ".txt")));
		assertFalse(local(ov, "Draft" + id + ".txt").exists());

		ov = applet.setSingleFileObject(ov, false);
		assertEquals("content", read(local(ov, "Memo" + id + "/a.txt")));
		assertFalse(local(ov, "Memo" + id + ".txt").exists());

		ov = applet.renameFile(ov, ov.Files[0], "b");
		assertEquals("content", read(local(ov, "Memo" + id + "/b.txt")));
		assertFalse(local(ov, "Memo" + id + "/a.txt").exists());

		ov = applet.setSingleFileObject(ov, true);
		assertEquals("content", read(local(ov, "Memo" + id + ".txt")));
		assertFalse(local(ov, "Memo" + id).exists());
	}

	@Test
	public void makeCopyGivesTheTargetTheSourcesBytes() throws Exception
	{
		ObjectVersion source = create("alice", "Source", true, "s.txt", "copied bytes");
		ObjectVersion target = checkedOut("Target", "t.txt", "");
		// The source is checked in and never opened, so makeCopy must download it first; the bytes
		// reach the server only when the target is checked in.
		applet.makeCopy(source, target);
		ObjectVersion in = applet.checkIn(target);
		assertEquals("copied bytes", serverContent(in, in.Files[0]));
	}

	static ObjSize size(String path, String name, String itemId)
	{
		ObjSize size = new ObjSize();
		size.PathInIDView = path;
		size.Name = name;
		size.ItemId = itemId;
		return size;
	}

	@Test
	public void localFileSizes() throws Exception
	{
		ObjectVersion ov = checkedOut("Sized", "s.txt", "12345");
		applet.openFile(ov, ov.Files[0]);
		// Three cases: the real copy reports its 5 bytes as a Long, a missing name reports Integer
		// 0, and a name that climbs out of the vault root with ../ also reports 0.
		Map<?, ?> sizes = applet.getLocalFileSize(new ObjSize[] { size(ov.PathInIDView, ov.EscapedTitleWithID, "here"),
				size(ov.PathInIDView, "missing.txt", "missing"), size(ov.PathInIDView, "../../../../../../.computer.id", "outside") });
		assertEquals(5L, sizes.get("here"));
		assertEquals(0, sizes.get("missing"));
		assertEquals(0, sizes.get("outside"));
	}

	@Test
	public void removeTemporaryFileAndStopDeleteCopies() throws Exception
	{
		// A separate page, so closing it later leaves the shared page open.
		VaultFixture.Page own = VaultFixture.openPage("alice");
		ObjectVersion out = checkedOut("Out", "o.txt", "o");
		ObjectVersion in = create("alice", "In", true, "i.txt", "i");
		own.applet().openFile(out, out.Files[0]);
		File outCopy = local(out, out.EscapedTitleWithID);
		// removeTemporaryFile deletes a copy even while its object is checked out.
		own.applet().removeTemporaryFile(out);
		assertFalse(outCopy.exists());

		own.applet().openFile(out, out.Files[0]);
		own.applet().openFile(in, in.Files[0]);
		File inCopy = local(in, in.EscapedTitleWithID);
		assertTrue(inCopy.exists());
		// On close only copies of checked-in objects are deleted, and the checked-out copy stays.
		// The test waits until the page is told that the applet is no longer initialized.
		own.close();
		own.await("setAppletInitialized false", 10000);
		assertFalse(inCopy.exists());
		assertTrue(outCopy.exists());
	}

	@Test
	public void aLockedCopyIsNotCheckedIn() throws Exception
	{
		ObjectVersion ov = checkedOut("Locked", "l.txt", "old");
		applet.openFile(ov, ov.Files[0]);
		File copy = local(ov, ov.EscapedTitleWithID);
		write(copy, "new");
		FileChannel channel = new RandomAccessFile(copy, "rw").getChannel();
		// The lock is held through a separate channel in this JVM, so AppletFile's tryLock meets
		// OverlappingFileLockException and reports the file in use.
		FileLock lock = channel.lock();
		try
		{
			try
			{
				new AppletFile(ov, ov.Files[0]).acquireLock();
				fail("a locked copy must not be locked again");
			}
			catch (IOException e)
			{
			}
			try
			{
				// Check-in has to fail while the copy is locked; any exception counts.
				applet.checkIn(ov);
				fail("a locked copy must not be checked in");
			}
			catch (Exception e)
			{
			}
		}
		finally
		{
			lock.release();
			channel.close();
		}
		// After the release the object can still be checked out to this user, and the server still
		// has "old", so the failed check-in uploaded nothing.
		assertTrue(applet.checkOut(ov).ObjectCheckedOutToThisUser);
		assertEquals("old", serverContent(ov, ov.Files[0]));
	}
}
