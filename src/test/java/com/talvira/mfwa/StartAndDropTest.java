/*
 * Checks start-up and drag and drop against the fixture's server: the computer id the applet keeps
 * in the home folder and reports to the page, drops of files, folders and several flavors, and the
 * clipboard. Drops run on a worker thread because they block in modal dialogs. The test thread
 * answers those dialogs with VaultFixture.click and then reads each created object from the page's
 * printed addItem line.
 */
package com.talvira.mfwa;

import static com.talvira.mfwa.VaultFixture.OM;
import static com.talvira.mfwa.VaultFixture.click;
import static com.talvira.mfwa.VaultFixture.read;
import static com.talvira.mfwa.VaultFixture.serverContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvira.mfwa.structs.ObjectVersion;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartAndDropTest
{
	@Test
	public void startUpTellsThePageItsKeptComputerId() throws Exception
	{
		VaultFixture.Page first = new VaultFixture.Page("username=alice&password=secret");
		first.open();
		// The line is "setAppletInitialized true " plus the id; substring(26) cuts those 26
		// characters and leaves the id.
		String id = first.await("setAppletInitialized true ", 20000).substring(26);
		// The fixture pointed user.home at its temporary HOME, so the id file lives there.
		assertEquals(id, read(new File(VaultFixture.HOME, ".MFilesTemp/.computer.id")));

		// No authentication in the query: the session cookie names the user and the id is sent.
		VaultFixture.Page second = new VaultFixture.Page("vault=GUID", "ASP.NET_SessionId", "alice");
		second.open();
		// The second page must send the id already in the file, not a new one.
		assertEquals("setAppletInitialized true " + id, second.await("setAppletInitialized", 20000));

		// Each new ID takes its four characters from the whole random number: 3000 IDs hardly repeat.
		File idFile = new File(VaultFixture.HOME, ".MFilesTemp/.computer.id");
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 3000; i++)
		{
			// The file must exist before each delete; deleting it makes the next getComputerID
			// call produce a fresh id.
			assertTrue(idFile.delete());
			ids.add(AppletContext.getComputerID());
		}
		// More than 2900 distinct values out of 3000 leaves room for a few collisions.
		assertTrue(ids.size() + " different IDs", ids.size() > 2900);
	}

	/** Drops the data of each flavor as the drop listener's worker does, behind the licence check. */
	static Thread drop(final Object... flavors) throws Exception
	{
		// dropImpl gets the flavor data directly, with no DropTargetDropEvent; each argument
		// becomes one flavor's data, in the order given.
		final AppletDropListener listener = new AppletDropListener();
		final ArrayList<Object> datas = new ArrayList<Object>(Arrays.asList(flavors));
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
		// The line is "addItem " plus the object's JSON; substring(8) cuts the prefix.
		return OM.readValue(page.await("addItem ", 20000).substring(8), ObjectVersion.class);
	}

	@Test
	public void dropWithoutModificationRightsIsDeniedAndCreatesNothing() throws Exception
	{
		Applet applet = VaultFixture.openPage("alice").applet();
		// Object ids follow one another here: if Before gets 40, After must get 41, which proves
		// the refused drop created nothing between them.
		int before = VaultFixture.create("alice", "Before", true).ObjVer.ID;
		final AppletDropListener listener = new AppletDropListener();
		// A real DropTarget on the applet gives the event its context; the drop runs on a worker
		// because it waits in the Access denied dialog.
		final DropTargetDropEvent event = new DropTargetDropEvent(new DropTarget(applet, listener).getDropTargetContext(), new Point(),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				listener.drop(event);
			}
		});
		worker.start();
		click("Access denied", "OK");
		worker.join(20000);
		// After OK the worker must end within the 20 s join.
		assertFalse(worker.isAlive());
		assertEquals(before + 1, VaultFixture.create("alice", "After", true).ObjVer.ID);
	}

	@Test
	public void droppedFileBecomesACheckedInDocument() throws Exception
	{
		VaultFixture.Page page = VaultFixture.openPage("alice");
		File dir = Files.createTempDirectory("drop").toFile();
		Thread worker = drop(Arrays.asList(file(dir, "Dropped note.txt", "dropped bytes")));
		// Ticking Check in on the page's card makes the object come back checked in.
		click("Metadata card", "Check in");
		click("Metadata card", "OK");
		ObjectVersion ov = added(page);
		worker.join(20000);

		// The card's default title is the file name without its extension.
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
		Thread worker = drop(Arrays.asList(folder));
		// Choosing Multiple documents makes one card create one object per file in the folder,
		// each titled from its file name.
		click("Import Files", "Multiple documents");
		click("Metadata card", "OK");
		ObjectVersion one = added(page);
		ObjectVersion two = added(page);
		worker.join(20000);

		assertEquals("one", one.Title);
		assertEquals("two", two.Title);
		// Check in was left unticked, so the object stays checked out and its file sits in the
		// local vault folder under PathInIDView.
		assertTrue(two.ObjectCheckedOutToThisUser);
		assertEquals("second", read(new File(AppletContext.getVaultRootDir() + two.PathInIDView, two.EscapedTitleWithID)));
	}

	@Test
	public void eachDroppedFileIsCreatedOnceWhateverItsFlavors() throws Exception
	{
		VaultFixture.Page page = VaultFixture.openPage("alice");
		File dir = Files.createTempDirectory("drop").toFile();
		File spaced = file(dir, "a b.txt", "spaced");
		// The URI list names the file with a host part and escapes; a later flavor adds another file.
		Thread worker = drop("file://localhost" + spaced.toURI().getRawPath() + "\r\n", Arrays.asList(spaced),
				Arrays.asList(file(dir, "other.txt", "other")));
		// Only two cards come: the URI-list and file-list flavors both name a b.txt, so it is
		// created once, and other.txt once.
		click("Metadata card", "OK");
		assertEquals("a b", added(page).Title);
		click("Metadata card", "OK");
		assertEquals("other", added(page).Title);
		worker.join(20000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void setTextInClipboard() throws Exception
	{
		VaultFixture.openPage("alice").applet().setTextInClipboard("copied text");
		// The text is read back from the system clipboard.
		assertEquals("copied text", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
