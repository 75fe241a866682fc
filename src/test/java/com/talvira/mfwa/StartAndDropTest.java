package com.talvira.mfwa;

import static com.talvira.mfwa.VaultFixture.OM;
import static com.talvira.mfwa.VaultFixture.click;
import static com.talvira.mfwa.VaultFixture.read;
import static com.talvira.mfwa.VaultFixture.serverContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvira.mfwa.structs.ObjectVersion;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StartAndDropTest
{
	@Test
	public void startUpTellsThePageItsKeptComputerId() throws Exception
	{
		VaultFixture.Page first = new VaultFixture.Page("username=alice&password=secret");
		first.open();
		String id = first.await("setAppletInitialized true ", 20000).substring(26);
		assertEquals(id, read(new File(VaultFixture.HOME, ".MFilesTemp/.computer.id")));

		// No authentication in the query: the session cookie names the user and the id is sent.
		VaultFixture.Page second = new VaultFixture.Page("vault=GUID", "ASP.NET_SessionId", "alice");
		second.open();
		assertEquals("setAppletInitialized true " + id, second.await("setAppletInitialized", 20000));
	}

	/** Drops the files as the drop listener's worker does, behind the licence check. */
	static Thread drop(final File... files) throws Exception
	{
		final AppletDropListener listener = new AppletDropListener();
		final ArrayList<Object> datas = new ArrayList<Object>();
		datas.add(Arrays.asList(files));
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					listener.dropImpl(datas);
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		worker.start();
		return worker;
	}

	static File file(File dir, String name, String content) throws Exception
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static ObjectVersion added(VaultFixture.Page page) throws Exception
	{
		return OM.readValue(page.await("addItem ", 20000).substring(8), ObjectVersion.class);
	}

	@Test
	public void dropWithoutModificationRightsIsDeniedAndCreatesNothing() throws Exception
	{
		VaultFixture.openPage("alice");
		int before = VaultFixture.create("alice", "Before", true).ObjVer.ID;
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				new AppletDropListener().drop(null);
			}
		});
		worker.start();
		click("Access denied", "OK");
		worker.join(20000);
		assertFalse(worker.isAlive());
		assertEquals(before + 1, VaultFixture.create("alice", "After", true).ObjVer.ID);
	}

	@Test
	public void droppedFileBecomesACheckedInDocument() throws Exception
	{
		VaultFixture.Page page = VaultFixture.openPage("alice");
		File dir = Files.createTempDirectory("drop").toFile();
		Thread worker = drop(file(dir, "Dropped note.txt", "dropped bytes"));
		click("Metadata card", "Check in");
		click("Metadata card", "OK");
		ObjectVersion ov = added(page);
		worker.join(20000);

		assertEquals("Dropped note", ov.Title);
		assertTrue(ov.SingleFile);
		assertFalse(ov.ObjectCheckedOut);
		assertEquals("dropped bytes", serverContent(ov, ov.Files[0]));
	}

	@Test
	public void droppedFolderBecomesMultipleDocumentsFromOneCard() throws Exception
	{
		VaultFixture.Page page = VaultFixture.openPage("alice");
		File dir = Files.createTempDirectory("drop").toFile();
		File folder = new File(dir, "folder");
		folder.mkdir();
		file(folder, "one.txt", "first");
		file(folder, "two.txt", "second");
		Thread worker = drop(folder);
		click("Import Files", "Multiple documents");
		click("Metadata card", "OK");
		ObjectVersion one = added(page);
		ObjectVersion two = added(page);
		worker.join(20000);

		assertEquals("one", one.Title);
		assertEquals("two", two.Title);
		assertTrue(two.ObjectCheckedOutToThisUser);
		assertEquals("second", read(new File(AppletContext.getVaultRootDir() + two.PathInIDView, two.EscapedTitleWithID)));
	}

	@Test
	public void setTextInClipboard() throws Exception
	{
		VaultFixture.openPage("alice").applet().setTextInClipboard("copied text");
		assertEquals("copied text", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
