/*
 * Sets up, once per test run, a vault server on a free port and a temporary home folder. Tests
 * then get pages that host the applet and helpers that act as other clients. rest sends JSON with
 * the user in X-Username, and create builds on it by uploading the files first and then creating
 * the object. click polls the Swing dialogs from the test thread while a worker waits in them.
 */
package com.talvira.mfwa;

import browser.BrowserPage;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectFile;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.TypedValue;
import vaultserver.VaultServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One vault server stand-in on a free port and a temporary user.home for the whole test run, and
 * pages that host the applet as a browser would.
 */
public class VaultFixture
{
	public static final File HOME;
	public static final File SERVER_DATA;
	public static final URL CODEBASE;
	public static final ObjectMapper OM = new ObjectMapper();

	static
	{
		try
		{
			HOME = Files.createTempDirectory("vault-home").toFile();
			// Set before the server and any applet start, so the files the applet keeps under
			// user.home, such as .MFilesTemp, go to HOME.
			System.setProperty("user.home", HOME.getAbsolutePath());
			SERVER_DATA = Files.createTempDirectory("vault-server").toFile();
			// Port 0 lets the system choose a free port; getPort gives the real one for CODEBASE.
			VaultServer server = new VaultServer(0, SERVER_DATA);
			server.start();
			CODEBASE = new URL("http://127.0.0.1:" + server.getPort() + "/");
			// Unknown JSON fields are skipped, so the structs need not hold every field the server
			// sends.
			OM.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		catch (Exception e)
		{
			// If setup fails the class is unusable: the first use fails with this error and later
			// uses of VaultFixture fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The page, with what the tests need of it. */
	public static class Page extends BrowserPage
	{
		public Page(String query, String... moreParams) throws IOException
		{
			// The query goes into the document base; moreParams become applet parameters next to
			// vaultGUID.
			super(CODEBASE, new URL(CODEBASE, "vault.html?" + query), params(moreParams));
		}

		public Applet applet()
		{
			return applet;
		}

		/** Closes the page's window, which stops the applet. */
		public void close() throws Exception
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// Dispatched on the event thread so that the page's window listener stops and
					// destroys the applet as a browser close would.
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			});
		}

		/**
		 * Calls the applet as the page does and returns its answer: the JSON, after "error: " when
		 * the answer is an error.
		 */
		public String answer(String method, String jsonArgs) throws Exception
		{
			// callJava gives the callback id, e.g. 3; the applet's reply is printed as "answer 3:
			// ...", which is awaited and cut after the prefix.
			String prefix = "answer " + callJava(method, jsonArgs) + ": ";
			return await(prefix, 20000).substring(prefix.length());
		}
	}

	static Map<String, String> params(String... keysAndValues)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("vaultGUID", "GUID");
		// Pairs are key then value: ("ASP.NET_SessionId", "alice") gives {vaultGUID=GUID,
		// ASP.NET_SessionId=alice}; an odd count throws ArrayIndexOutOfBoundsException on the last
		// key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** Opens a page for the user and waits until the page has handed the download key over. */
	public static Page openPage(String user) throws Exception
	{
		Page page = new Page("username=" + user + "&password=secret");
		page.open();
		// The page prints this after PUTting its own initFileDownload answer to the server; tests
		// that download need that key set.
		page.await("download key set", 20000);
		return page;
	}

	/** A REST call of another client, as the user. */
	public static <T> T rest(String user, String method, String path, Object body, Class<T> type) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(CODEBASE, path).openConnection();
		c.setRequestMethod(method);
		// The server takes the user from this header; there is no login step.
		c.setRequestProperty("X-Username", user);
		if (body != null)
		{
			c.setDoOutput(true);
			OM.writeValue(c.getOutputStream(), body);
		}
		// Any status but 200, e.g. 403, becomes an IOException naming the code and the path.
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode() + " for " + path);
		InputStream in = c.getInputStream();
		try
		{
			// Only byte[] is read raw; every other type is parsed from JSON.
			if (type != byte[].class)
				return OM.readValue(in, type);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			return type.cast(bytes.toByteArray());
		}
		finally
		{
			in.close();
		}
	}

	/** Creates an object with files given as name, content pairs. */
	public static ObjectVersion create(String user, String title, boolean checkIn, String... namesAndContents) throws IOException
	{
		// Integer division pairs names with contents: five strings give two files, and the last
		// name is dropped.
		FileUpload[] files = new FileUpload[namesAndContents.length / 2];
		for (int i = 0; i < files.length; i++)
		{
			FileUpload upload = new FileUpload();
			String name = namesAndContents[2 * i];
			// Split at the last dot: "plan.txt" gives Title plan and Extension txt; a name without
			// a dot throws StringIndexOutOfBoundsException.
			upload.Title = name.substring(0, name.lastIndexOf('.'));
			upload.Extension = name.substring(name.lastIndexOf('.') + 1);
			upload.Content = namesAndContents[2 * i + 1].getBytes(StandardCharsets.UTF_8);
			// The server's answer to the upload, not the local object, goes into the creation
			// info.
			files[i] = rest(user, "POST", "/REST/files/upload.aspx", upload, FileUpload.class);
		}
		TypedValue value = new TypedValue();
		value.setDataType(1);
		value.setValue(title);
		PropertyValue name = new PropertyValue();
		name.setTypedValue(value);
		ObjectCreationInfo info = new ObjectCreationInfo();
		info.PropertyValues = new PropertyValue[] { name };
		info.Files = files;
		// checkIn=false leaves the new object checked out to the user.
		return rest(user, "POST", "/REST/objects/0.aspx?checkIn=" + checkIn, info, ObjectVersion.class);
	}

	/** The server's bytes of a file, downloaded by a user with no download key. */
	public static String serverContent(ObjectVersion ov, ObjectFile file) throws IOException
	{
		byte[] bytes = rest("reader", "GET", "/REST/objects/0/" + ov.ObjVer.ID + "/" + ov.ObjVer.Version + "/files/" + file.ID + "/download.aspx", null,
				byte[].class);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Clicks the button or check box with that text in the showing dialog with that title. */
	public static void click(String dialogTitle, String text) throws Exception
	{
		// Polls every 100 ms for up to 20 s, since the dialog is opened by another thread at its
		// own pace.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			for (java.awt.Window w : java.awt.Window.getWindows())
			{
				final AbstractButton button = w.isShowing() && w instanceof Dialog && dialogTitle.equals(((Dialog) w).getTitle()) ? find(w, text) : null;
				if (button != null)
				{
					// The click runs on the event thread; invokeAndWait returns once its listeners
					// have run.
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							button.doClick();
						}
					});
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No dialog '" + dialogTitle + "' with '" + text + "'.");
	}

	private static AbstractButton find(Container container, String text)
	{
		// Searches depth-first through nested containers; the first button with exactly that text
		// wins.
		for (Component c : container.getComponents())
		{
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container)
			{
				AbstractButton found = find((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
