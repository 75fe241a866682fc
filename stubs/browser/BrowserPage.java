/*
 * STAND-IN for the browser page (with the Java plug-in) that embeds the applet: the host's part
 * and no more. It shows com.talvira.mfwa.Applet in a window with a codebase (the vault server),
 * a document base and params, is the JavaScript window that JSObject.getWindow returns, answers
 * the page functions the applet calls (MFWA.*, Actions.newDragDocument, Window.closeWindow) and
 * reads typed page calls, "<method> <JSON array of arguments>", on standard input.
 *
 * Usage: java browser.BrowserPage SERVER_URL QUERY VAULT_GUID [ASP.NET_SessionId]
 *   e.g. java browser.BrowserPage http://127.0.0.1:8080/ "username=alice&password=x" {GUID}
 */
package browser;

import com.talvira.jsinterop.JavaScriptCallbacks;
import com.talvira.jsinterop.MFWAError;
import com.talvira.mfwa.Applet;
import com.talvira.mfwa.RESTHandler;
import com.talvira.mfwa.RESTOperations;
import com.talvira.mfwa.structs.BooleanValue;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.NewObjectStatus;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectWindowResults;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.TypedValue;
import com.talvira.mfwa.structs.WindowInfo;

import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings({ "removal", "deprecation" })
public class BrowserPage extends JSObject implements AppletStub, java.applet.AppletContext
{
	/** The callback id of the page's own initFileDownload call. */
	private static final String DOWNLOAD_KEY_CALL = "downloadKey";

	protected final ObjectMapper om = new ObjectMapper();
	private final URL codebase;
	private final URL documentBase;
	private final Map<String, String> params;
	private final List<String> printed = new ArrayList<String>();
	protected Applet applet;
	protected JFrame frame;
	private boolean active;
	private int nextCall = 1;

	public static void main(String[] args) throws Exception
	{
		URL codebase = new URL(args[0]);
		String query = args[1].startsWith("?") || args[1].isEmpty() ? args[1] : "?" + args[1];
		Map<String, String> params = new HashMap<String, String>();
		params.put("vaultGUID", args[2]);
		if (args.length > 3)
			params.put("ASP.NET_SessionId", args[3]);
		BrowserPage page = new BrowserPage(codebase, new URL(codebase, "vault.html" + query), params);
		page.open();
		page.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		page.readCalls(System.in);
	}

	public BrowserPage(URL codebase, URL documentBase, Map<String, String> params)
	{
		this.codebase = codebase;
		this.documentBase = documentBase;
		this.params = params;
		om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Shows the applet in a window and starts it, as the browser does; closing the window stops it.
	 */
	public Applet open() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				applet = new Applet();
				applet.setStub(BrowserPage.this);
				frame = new JFrame("Vault page");
				frame.add(applet);
				frame.setSize(480, 320);
				frame.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						active = false;
						applet.stop();
						applet.destroy();
					}
				});
			}
		});
		// As in the browser, the applet is shown once init has run.
		applet.init();
		SwingUtilities.invokeAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				frame.setVisible(true);
			}
		});
		active = true;
		applet.start();
		return applet;
	}

	/**
	 * Sends each line, "&lt;method&gt; &lt;JSON array of arguments&gt;", to the applet.
	 */
	public void readCalls(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.isEmpty())
				continue;
			int space = line.indexOf(' ');
			try
			{
				callJava(space < 0 ? line : line.substring(0, space), space < 0 ? "[]" : line.substring(space + 1));
			}
			catch (Exception e)
			{
				print("bad call: " + e);
			}
		}
	}

	/**
	 * Calls a public method of the applet with the given JSON values as its parameters; the answer
	 * is printed. Returns the call's callback id.
	 */
	public String callJava(String method, String jsonArray) throws IOException
	{
		List<String> args = new ArrayList<String>();
		for (Iterator<JsonNode> it = om.readTree(jsonArray).getElements(); it.hasNext();)
			args.add(om.writeValueAsString(it.next()));
		String id = String.valueOf(nextCall++);
		print("call " + id + ": " + method + " " + jsonArray);
		applet.callJavaMethod(method, id, om.writeValueAsString(args));
		return id;
	}

	/** Prints a line and keeps it for await. */
	protected void print(String line)
	{
		System.out.println("[page] " + line);
		synchronized (printed)
		{
			printed.add(line);
			printed.notifyAll();
		}
	}

	/**
	 * Waits for a printed line that starts with prefix, and returns it.
	 */
	public String await(String prefix, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (printed)
		{
			for (int seen = 0;;)
			{
				for (; seen < printed.size(); seen++)
					if (printed.get(seen).startsWith(prefix))
						return printed.remove(seen);
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new IllegalStateException("The page never printed '" + prefix + "'.");
				printed.wait(left);
			}
		}
	}

	/**
	 * The page's functions, as JSInterop calls them: the name of the function, its arguments as a
	 * JSON array, and for calls with callbacks their index and whether they are defined.
	 */
	@Override
	public Object call(String endpoint, Object... args)
	{
		// Unlike JSObject.call, which calls the function named by its first argument, this ignores
		// endpoint and takes the function name from args[0] and its JSON arguments from args[1].
		// Functions it does not list throw IllegalArgumentException, and handled calls always
		// return null.
		String method = (String) args[0];
		try
		{
			JsonNode params = om.readTree((String) args[1]);
			if (method.equals("MFWAInteropCBEndpoint") || method.equals("MFWAInteropCBErrorEndpoint"))
				answered(params.get(0).getTextValue(), params.get(1).getTextValue(), method.equals("MFWAInteropCBErrorEndpoint"));
			else if (method.equals("MFWA.setAppletInitialized"))
			{
				print("setAppletInitialized " + params.get(0) + " " + params.get(1).getTextValue());
				if (params.get(0).getBooleanValue())
					applet.callJavaMethod("initFileDownload", DOWNLOAD_KEY_CALL, "[\"false\"]");
			}
			else if (method.equals("MFWA.addItem"))
				print("addItem " + params.get(0));
			else if (method.equals("Window.closeWindow"))
				print("closeWindow " + params.get(0).getTextValue());
			else if (method.equals("Actions.newDragDocument"))
				showCard((String) args[2], params.get(0).getTextValue(), om.readValue(params.get(1), FileUpload[].class),
						om.readValue(params.get(2), PropertyValue[].class));
			else
				throw new IllegalArgumentException("The page has no function " + method);
			return null;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * An answer to a page call. The answer to initFileDownload goes to the server, which checks
	 * downloads with that key from then on.
	 */
	private void answered(String id, String json, boolean error)
	{
		print("answer " + id + ": " + (error ? "error: " : "") + json);
		if (id.equals(DOWNLOAD_KEY_CALL) && !error)
		{
			try
			{
				new RESTHandler().doMethod("/REST/session/downloadkey.aspx", RESTHandler.HTTPMethod.PUT, om.readValue(json, String.class), BooleanValue.class);
				print("download key set");
			}
			catch (Exception e)
			{
				print("download key not set: " + e);
			}
		}
	}

	/**
	 * The metadata card for new documents: title, Check in, Open. OK creates the object and answers
	 * the call's success callback; Cancel answers its error callback.
	 */
	private void showCard(final String callbackIndex, final String defaultName, final FileUpload[] files, final PropertyValue[] properties)
	{
		print("newDragDocument " + defaultName + " " + files.length);
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final JDialog card = new JDialog(frame, "Metadata card");
				card.setLayout(new FlowLayout());
				final JTextField title = new JTextField(defaultName, 24);
				final JCheckBox checkIn = new JCheckBox("Check in");
				final JCheckBox open = new JCheckBox("Open");
				JButton ok = new JButton("OK");
				JButton cancel = new JButton("Cancel");
				card.add(new JLabel("Name or title"));
				card.add(title);
				card.add(checkIn);
				card.add(open);
				card.add(ok);
				card.add(cancel);
				ok.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						card.dispose();
						answerCard(callbackIndex, title.getText(), checkIn.isSelected(), open.isSelected(), files, properties);
					}
				});
				cancel.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						card.dispose();
						answerCard(callbackIndex, null, false, false, files, properties);
					}
				});
				card.pack();
				card.setVisible(true);
			}
		});
	}

	private void answerCard(final String callbackIndex, final String title, final boolean checkIn, final boolean open, final FileUpload[] files,
			final PropertyValue[] properties)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (title == null)
						throw new IllegalStateException("The card was cancelled.");
					TypedValue name = new TypedValue();
					name.setDataType(1);
					name.setValue(title);
					name.setDisplayValue(title);
					PropertyValue nameProperty = new PropertyValue();
					nameProperty.setPropertyDef(0);
					nameProperty.setTypedValue(name);
					List<PropertyValue> all = new ArrayList<PropertyValue>();
					all.add(nameProperty);
					if (properties != null)
						all.addAll(Arrays.asList(properties));
					ObjectCreationInfo creation = new ObjectCreationInfo();
					creation.PropertyValues = all.toArray(new PropertyValue[0]);
					creation.Files = files;
					DragDropCreationInfo info = new DragDropCreationInfo();
					info.objectVersion = new RESTOperations().createObject(0, creation, false);
					info.args = new NewObjectStatus();
					info.args.result = new ObjectWindowResults();
					info.args.result.Properties = creation.PropertyValues;
					info.args.result.Class = new ObjectWindowResults.ObjectClass();
					info.args.result.CheckIn = checkIn;
					info.args.result.Open = open;
					info.args.window = new WindowInfo();
					info.args.window.id = "card" + callbackIndex;
					print("card created " + info.objectVersion.Title);
					applet.callJavaCallback(callbackIndex, String.valueOf(JavaScriptCallbacks.SUCCESS), om.writeValueAsString(info));
				}
				catch (Exception e)
				{
					print("card error " + e.getMessage());
					try
					{
						applet.callJavaCallback(callbackIndex, String.valueOf(JavaScriptCallbacks.ERROR), om.writeValueAsString(new MFWAError(e)));
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}

	// AppletStub

	public boolean isActive()
	{
		return active;
	}

	public URL getDocumentBase()
	{
		return documentBase;
	}

	public URL getCodeBase()
	{
		return codebase;
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public java.applet.AppletContext getAppletContext()
	{
		return this;
	}

	// Ignores the request, where a browser would resize the applet's area.
	public void appletResize(int width, int height)
	{
	}

	// AppletContext: the page holds this applet alone.

	public AudioClip getAudioClip(URL url)
	{
		// Always null here, where a browser's AppletContext returns a clip for the URL.
		return null;
	}

	public Image getImage(URL url)
	{
		return java.awt.Toolkit.getDefaultToolkit().getImage(url);
	}

	public java.applet.Applet getApplet(String name)
	{
		// Returns the one applet whatever the name, where AppletContext returns null for a name
		// that no applet has.
		return applet;
	}

	public Enumeration<java.applet.Applet> getApplets()
	{
		return Collections.enumeration(Collections.<java.applet.Applet> singletonList(applet));
	}

	public void showDocument(URL url)
	{
		print("showDocument " + url);
	}

	public void showDocument(URL url, String target)
	{
		print("showDocument " + url + " " + target);
	}

	public void showStatus(String status)
	{
		print("status " + status);
	}

	// Keeps nothing, unlike AppletContext, which maps the key to the stream; getStream therefore
	// always gives null and getStreamKeys nothing.
	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return Collections.<String> emptyList().iterator();
	}
}
