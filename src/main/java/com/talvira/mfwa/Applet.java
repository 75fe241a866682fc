/*
 * Serves as the Java end of a browser bridge and as a drop area that shows a centered background
 * image. The front end calls public methods through the JSInterop object; most object operations
 * call the server through RESTOperations and keep a per-version cache of AppletObject instances in
 * m_mapAppletObjects. init sets up the interop and applet context, reads the version from the jar
 * manifest, registers the computer name, loads the two background images and then reports
 * readiness through the MFWA proxy. stop deletes temporary files under the vault root and reports
 * the applet as no longer initialized. initFileDownload creates and publishes the download MAC
 * key, which getDownloadMAC depends on.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.ErrorReporter;
import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.proxies.MFWA;
import com.talvira.mfwa.structs.AppletObject;
import com.talvira.mfwa.structs.ObjID;
import com.talvira.mfwa.structs.ObjIDAndVer;
import com.talvira.mfwa.structs.ObjSize;
import com.talvira.mfwa.structs.ObjectFile;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.StringValue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.Mac;
import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Runnable is implemented for the daemon worker thread that drains queue, and ErrorReporter for
 * report, which the JSInterop instance receives as this.
 */
public class Applet extends JApplet implements Runnable, ErrorReporter {

	private static final long serialVersionUID = 1L;

	/**
	 * Created once in init and reused on later init calls; callJavaMethod and callJavaCallback
	 * need init to have run first.
	 */
	JSInterop jso;

	/**
	 * The TreeMap orders and matches keys with ObjIDAndVerComparator, so lookups depend on that
	 * comparator rather than on equals or hashCode of ObjIDAndVer.
	 */
	private Map<ObjIDAndVer, AppletObject> m_mapAppletObjects;
	private RSAKeyManager m_rsakm;
	/**
	 * Stays null until initFileDownload succeeds, and getDownloadMAC throws while it is null.
	 */
	private HMACSHA256KeyManager m_mackm;
	/**
	 * Once set, it is returned unchanged by every later initFileDownload call.
	 */
	private String m_encryptedMAC;
	/**
	 * Guards the writes of m_rsakm, m_mackm and m_encryptedMAC in initFileDownload.
	 */
	private final Object m_fileDownloadLock = new Object();
	/**
	 * Stays null when the context is not initialized or the manifest cannot be read.
	 */
	private String m_mfversion;

	private Thread daemon;
	/**
	 * The daemon thread takes tasks from this queue and runs them one at a time, in the order they
	 * were added.
	 */
	private BlockingQueue<Runnable> queue;

	private BufferedImage bgImage;
	private BufferedImage bgImageActive;
	private boolean backgroundActive = false;

	private AppletTextManager m_atm;

	/**
	 * Caps the loop in init that sends the computer name, so at most three attempts are made.
	 */
	private static int MAX_RETRY_SET_COMPUTER_NAME = 3;

	/**
	 * Any failure to set the system look and feel is turned into a fatal error through
	 * JSInterop.fatal. The constructor then installs the painting panel, creates the cache map and
	 * starts the worker thread.
	 */
	public Applet() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException ex) {
			throw JSInterop.fatal(ex);
		} catch (InstantiationException ex) {
			throw JSInterop.fatal(ex);
		} catch (IllegalAccessException ex) {
			throw JSInterop.fatal(ex);
		} catch (UnsupportedLookAndFeelException ex) {
			throw JSInterop.fatal(ex);
		}

		/*
		 * Content pane that paints the centered background image.
		 */
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// Only the clip area is filled with the background color. When no clip is set,
				// nothing is filled before the image is drawn.
				Rectangle clip = g.getClipBounds();
				if (clip != null) {
					g.setColor(getBackground());
					g.fillRect(clip.x, clip.y, clip.width, clip.height);
				}
				final Image image = backgroundActive ? bgImageActive : bgImage;
				// Images that failed to load leave the plain background.
				if (image == null)
					return;
				// The image is centered by splitting the spare space. Example: a panel 400 wide
				// with an image 300 wide gives left = 50. An image wider than the panel gets a
				// negative offset and is cropped equally on both sides.
				int left = (getSize().width - image.getWidth(null)) / 2;
				int top = (getSize().height - image.getHeight(null)) / 2;
				g.drawImage(image, left, top, null);
			}
		};
		panel.setDoubleBuffered(true);
		setContentPane(panel);
		this.getContentPane().setBackground(Color.WHITE);

		// init replaces this map, so the cache is emptied each time the applet is initialized.
		m_mapAppletObjects = new TreeMap<ObjIDAndVer, AppletObject>(new ObjIDAndVerComparator());
		queue = new LinkedBlockingQueue<Runnable>();
		daemon = new Thread(this);
		// As a daemon thread, the worker does not keep the JVM alive once other threads have
		// ended.
		daemon.setDaemon(true);
		daemon.start();
		/*
		 * Empty mouse listener; no mouse events are handled here.
		 */
		addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseClicked(MouseEvent e) {
			}
		});
	}

	@Override
	public void init() {
		super.init();

		try {
			// Starts every init with an empty cache, dropping AppletObjects from any earlier run.
			m_mapAppletObjects = new TreeMap<ObjIDAndVer, AppletObject>(new ObjIDAndVerComparator());

			backgroundActive = false;

			if (jso == null) {
				jso = new JSInterop(this, this, this);
			}

			try {
				// An AccessControlException is swallowed so that init carries on. The steps that
				// follow check AppletContext.getInitialized() before they do context work.
				AppletContext.setApplet(this);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			} catch (AccessControlException ace) {
				// ignored.
			}

			if (AppletContext.getInitialized()) {

				// File drops are handled by AppletDropListener, and only when the context is
				// initialized.
				new DropTarget(this, new AppletDropListener());

			}
			// read the manifest to extract version information.
			try {
				if (AppletContext.getInitialized()) {

					String classContainer = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
					// Builds a jar URL pointing inside the code source. Example: a location of
					// file:/opt/mfwa.jar gives jar:file:/opt/mfwa.jar!/META-INF/MANIFEST.MF.
					URL manifestUrl = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");
					InputStream ismanifest = manifestUrl.openStream();
					Manifest manifest = new Manifest(ismanifest);
					Attributes attrs = manifest.getMainAttributes();
					m_mfversion = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

					MFUtilities.println("Version: " + m_mfversion);

					ismanifest.close();
				}
			} catch (MalformedURLException e1) {
				// Manifest errors are only printed, so init continues with m_mfversion left null.
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			/*
			 * Sends the computer name to the server when no authentication
			 * info is present, retrying on REST errors.
			 */
			RESTOperations ops = new RESTOperations();
			// Stays null when the context is not initialized or every attempt fails. It is still
			// passed on to setAppletInitialized.
			String computerName = null;
			int retryCount = 0;
			// A successful attempt sets retryCount to the maximum, which ends the loop. A
			// RESTException leads to another try until three attempts have been made. Other
			// exceptions skip the retries and reach the outer catch.
			while (AppletContext.getInitialized() && retryCount < MAX_RETRY_SET_COMPUTER_NAME) {
				retryCount++;
				try {
					computerName = AppletContext.getComputerID();
					// The name is sent to the server only when no authentication info is present.
					// Otherwise the attempt counts as a success at once.
					if (AppletContext.getAuthenticationInfo().size() <= 0) {
						StringValue name = ops.setComputerName(computerName);
						MFUtilities.println("Real computer name:");
						MFUtilities.println(name.Value);
					}
					retryCount = MAX_RETRY_SET_COMPUTER_NAME;
				} catch (RESTException e) {
					// Only the third failure is reported through Error.report. Earlier failures
					// just wait and try again.
					if (retryCount >= MAX_RETRY_SET_COMPUTER_NAME) {
						Error.report(e);
					}
					else{
						try {
							// The wait grows with each attempt: 100 ms after the first failure and
							// 200 ms after the second.
							Thread.sleep(retryCount * 100);
						} catch (InterruptedException e1) {}
					}
				}
			}

			try {
				// The images load only if one of them is missing, so a later init keeps images
				// that were already loaded.
				if (bgImage == null || bgImageActive == null) {
					String codeSource = getClass().getProtectionDomain().getCodeSource().getLocation().toString();
					// Drops the last path segment to get the code source directory. Example:
					// file:/opt/app/mfwa.jar splits into file:, opt, app and mfwa.jar, and
					// rejoining all but the last gives file:/opt/app/. Each kept segment is
					// trimmed.
					String[] segments = codeSource.split("/");
					String codeSourceDir = "";
					for (int i = 0; i < segments.length - 1; i++) {
						codeSourceDir = codeSourceDir + segments[i].trim() + "/";
					}
					MFUtilities.println(codeSource + "jdoe");
					URL imageUrl = new URL(codeSourceDir + "images/dndBackground.png");
					bgImage = ImageIO.read(imageUrl);
					imageUrl = new URL(codeSourceDir + "images/dndBackgroundActive.png");
					bgImageActive = ImageIO.read(imageUrl);
				}

			} catch (MalformedURLException ex) {
				// A malformed image URL is fatal. A read failure is only reported, which leaves
				// the image null and the panel plain.
				throw JSInterop.fatal(ex);
			} catch (IOException ex) {
				Error.report(ex);
			}
			// When initialized, the front end is told the applet is ready, along with the computer
			// name. When not, the text manager is set up to show the "not available" message
			// instead.
			if (AppletContext.getInitialized()) {
				JSInterop jso = AppletContext.getJSO();
				MFWA mfwa = jso.getProxy(MFWA.class);
				mfwa.setAppletInitialized(true, computerName);
			}
			else {
				m_atm = new AppletTextManager(this, "Applet not available.");
			}
		} catch (Exception e) {

			// Any exception in init is printed and then rethrown unchecked, so the applet's
			// start-up fails.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the queued tasks forever. An interrupt while waiting is swallowed and the loop keeps
	 * going. Only InterruptedException is caught, so a task that throws ends the loop and the
	 * thread.
	 */
	public void run() {
		for (;;) {
			try {
				queue.take().run();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Selects which background image paintComponent draws.
	 * 
	 * @param active
	 *            whether to show the active background image.
	 */
	public void setBackgroundActive(boolean active) {
		this.backgroundActive = active;
		// The field is set before repaint so that the next paint picks the image that matches the
		// new state.
		repaint();
		MFUtilities.println("setBackgroundActive: " + active);
	}

	public void setTextInClipboard(String text) {

		StringSelection ss = new StringSelection(text);
		// Passing null as the owner means no notice is given when another program replaces the
		// clipboard contents.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
		MFUtilities.println("setTextInClipboard: " + text);
	}

	/**
	 * methods for file transfer
	 */
	public Mac getDownloadMAC() throws Exception {

		// initFileDownload must have created the MAC key manager first. After that, each call gets
		// a fresh Mac from it.
		if (m_mackm == null) {
			throw new IllegalAccessError("MAC key for file transfer unavailable.");
		}
		return m_mackm.getNewMAC();
	}

	/**
	 * Caches a new AppletObject for the object version and opens the given
	 * file of it.
	 * 
	 * @param objectVersion
	 * @param objectFile
	 * @throws Exception
	 */
	public void openFile(final ObjectVersion objectVersion, final ObjectFile objectFile) throws Exception {

		// A new AppletObject is always created and stored, replacing any cached one for the same
		// key. A FileNotFoundException is rethrown as a plain Exception.
		AppletObject appletObject = new AppletObject(objectVersion);
		m_mapAppletObjects.put(objectVersion.ObjVer, appletObject);

		try {
			appletObject.openFile(objectFile.ID);
		} catch (FileNotFoundException e) {
			throw new Exception(e);
		}
	}

	public Hashtable getLocalFileSize(ObjSize[] objSize) throws Exception {

		Hashtable returnObject = new Hashtable();

		// Each entry maps ItemId to the file length if the file exists inside the vault root, and
		// to 0 otherwise. The value is a boxed Long for a found file and an Integer for 0. A
		// repeated ItemId keeps the value from the last entry.
		for (int i = 0; i < objSize.length; i++) {

			ObjSize sizeObject = objSize[i];
			File file = null;

			// Backslashes become the platform separator. Example: a root of /vault, a PathInIDView
			// of \ID\7 and a Name of a.txt give /vault/ID/7/a.txt.
			String viewPathInIDView = sizeObject.PathInIDView.replace("\\", File.separator);
			String rootDir = AppletContext.getVaultRootDir().replace("\\", File.separator);
			String strDir = rootDir + viewPathInIDView + File.separator;
			strDir = strDir + sizeObject.Name;

			file = new File(strDir);

			// A path whose canonical form leaves rootDir, such as one whose Name holds .., reports
			// 0 without checking the file.
			if (isInsideDir(new File(rootDir), file) && file.exists()) {
				returnObject.put(sizeObject.ItemId, file.length());
			} else {
				returnObject.put(sizeObject.ItemId, 0);
			}

		}
		return returnObject;
	}

	/**
	 * The base path gets a trailing separator before the prefix test, so /vault2/x is not taken to
	 * be inside /vault. Canonical paths resolve .. and links, and failing to resolve them throws
	 * IOException.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public void makeCopy(final ObjectVersion objectVersion, final ObjectVersion target) throws Exception {

		// Reuses the cached object, or creates and caches one. Only the first file is copied, so
		// Files must hold at least one entry.
		AppletObject appletObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (appletObject == null) {
			appletObject = new AppletObject(objectVersion);
			m_mapAppletObjects.put(objectVersion.ObjVer, appletObject);
		}

		try {
			appletObject.MakeCopy(objectVersion.Files[0].ID, target);
		} catch (FileNotFoundException e) {
			throw new Exception(e);
		}
	}

	/**
	 * 
	 * @param objectVersion
	 *            , the object to be checked out.
	 * @return the checked out object version
	 */
	public ObjectVersion checkOut(ObjectVersion objectVersion) throws Exception {

		ObjectVersion returnObjectVersion = null;
		try {
			RESTOperations operations = new RESTOperations();
			returnObjectVersion = operations.CheckOut(objectVersion.ObjVer);
		} catch (RESTException e) {
			throw new RuntimeException(e);
		}

		// The entry removed is keyed by the ObjVer that the server returned, not by the one passed
		// in.
		m_mapAppletObjects.remove(returnObjectVersion.ObjVer);
		return returnObjectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            , the object to be checked in.
	 * @return the checked in object version
	 */
	public ObjectVersion checkIn(ObjectVersion objectVersion) throws Exception {
		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;

		// Check-in is allowed only for an object checked out to this user. Any other case throws.
		if (objectVersion.ObjectCheckedOutToThisUser) {

			thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

			if (thisObject == null) {
				// A newly made object here is not cached, and the final remove leaves the cache
				// without an entry either way.
				thisObject = new AppletObject(objectVersion);
			}

			// The lock covers both the upload of modified files and the check-in, and finally
			// releases it even on failure. An exception skips the temp-file cleanup and the cache
			// removal below.
			thisObject.acquireLock();
			try {
				thisObject.uploadModifiedFiles();
				RESTOperations operations = new RESTOperations();
				returnObjectVersion = operations.CheckIn(objectVersion.ObjVer);
			} catch (RESTException e) {
				throw new RuntimeException(e);
			} finally {
				thisObject.removeLock();
			}

			thisObject.removeTempFiles();
			thisObject.cleanCheckedoutDirs();

			m_mapAppletObjects.remove(objectVersion.ObjVer);
		}

		else {
			throw new Exception("Object is not checked out to current user.");
		}

		return returnObjectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            The object whose checkout is to be undone; its temporary
	 *            files are removed if it was checked out to this user.
	 * @return returnObjectVersion
	 */
	public ObjectVersion undoCheckout(ObjectVersion objectVersion) throws Exception {
		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;
		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		// Read from the cached object's version when one exists, which may differ from the flag on
		// the parameter.
		boolean checkedOutToUs = thisObject.getObjectVersion().ObjectCheckedOutToThisUser;

		thisObject.acquireLock();
		try {
			RESTOperations operations = new RESTOperations();
			returnObjectVersion = operations.UndoCheckout(objectVersion.ObjVer);
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}

		// Temporary files and checked-out folders are removed only if the object was checked out
		// to this user before the undo.
		if (checkedOutToUs) {
			thisObject.removeTempFiles();
			thisObject.cleanCheckedoutDirs();
		}

		m_mapAppletObjects.remove(objectVersion.ObjVer);

		return returnObjectVersion;
	}

	/**
	 * Removes local temporary files without a server call or any change to the cache, and hands
	 * back its argument.
	 */
	public ObjectVersion removeTemporaryFile(ObjectVersion objectVersion) throws Exception {
		AppletObject thisObject = null;
		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		thisObject.removeTempFiles();
		return objectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            The object for which the checkout object is to be removed,
	 * @return returnObjectVersion
	 */
	public ObjectVersion forceUndoCheckout(ObjectVersion objectVersion) throws Exception {
		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;
		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		// Follows the same steps as undoCheckout, but calls ForceUndoCheckout on the server.
		boolean checkedOutToUs = thisObject.getObjectVersion().ObjectCheckedOutToThisUser;

		thisObject.acquireLock();
		try {
			RESTOperations operations = new RESTOperations();
			returnObjectVersion = operations.ForceUndoCheckout(objectVersion.ObjVer);
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}

		if (checkedOutToUs) {
			thisObject.removeTempFiles();
			thisObject.cleanCheckedoutDirs();
		}

		m_mapAppletObjects.remove(objectVersion.ObjVer);

		return returnObjectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            The object to be deleted,
	 * @return returnObjectVersion
	 */
	public ObjectVersion deleteObject(ObjectVersion objectVersion) throws Exception {

		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;

		// Refuses only an object checked out to someone else. Objects that are not checked out, or
		// are checked out to this user, go ahead.
		if (!objectVersion.ObjectCheckedOutToThisUser && objectVersion.ObjectCheckedOut) {
			throw new Exception("Object is checked out to another user.");
		}

		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		thisObject.acquireLock();
		try {
			RESTOperations operations = new RESTOperations();
			// The object is deleted by its ObjID, built from the ObjVer.
			returnObjectVersion = operations.DeleteObject(new ObjID(objectVersion.ObjVer));
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}

		// After a delete only the temporary files are removed. Unlike checkIn, cleanCheckedoutDirs
		// is not called.
		thisObject.removeTempFiles();

		m_mapAppletObjects.remove(objectVersion.ObjVer);

		return returnObjectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            , the respective object from which the file is deleted
	 * @param objectFile
	 *            the file to be deleted,
	 * @return ObjectVersion
	 */

	public ObjectVersion deleteFile(ObjectVersion objectVersion, ObjectFile objectFile) throws Exception {

		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;

		if (!objectVersion.ObjectCheckedOutToThisUser && objectVersion.ObjectCheckedOut) {
			throw new Exception("Object is checked out to another user.");
		}

		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		thisObject.acquireLock();
		try {

			RESTOperations operations = new RESTOperations();
			returnObjectVersion = operations.DeleteFile(objectVersion.ObjVer, objectFile.ID, objectFile.Version);
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}

		// Drops the cache entry without removing any local files.
		m_mapAppletObjects.remove(objectVersion.ObjVer);

		return returnObjectVersion;
	}

	/**
	 * 
	 * @param objectVersion
	 *            , the respective object to be updated (converted to SFD / MFD)
	 * @param convertToSFD
	 *            , indicates whether the object is to be converted into SFD or
	 *            MFD,
	 * @return ObjectVersion.
	 */
	public ObjectVersion setSingleFileObject(ObjectVersion objectVersion, boolean convertToSFD) throws Exception {
		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;

		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);
		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		thisObject.acquireLock();
		try {
			RESTOperations operations = new RESTOperations();
			// true converts the object to a single-file object, and false to a multi-file object.
			// Either way the cache is then refreshed with the returned version.
			if (convertToSFD) {
				returnObjectVersion = operations.SetSingleFileObject(objectVersion.ObjVer);
			} else {
				returnObjectVersion = operations.SetMultiFileObject(objectVersion.ObjVer);
			}
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}
		updateAppletObject(returnObjectVersion);
		return returnObjectVersion;
	}

	public ObjectVersion renameFile(ObjectVersion objectVersion, ObjectFile objectFile, String newName) throws Exception {

		// If any argument is null, a NullPointerException is thrown before any lock or server
		// call.
		if (objectVersion != null && objectFile != null && newName != null) {
			AppletObject thisObject = null;
			ObjectVersion returnObjectVersion = null;
			thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

			if (thisObject == null) {
				thisObject = new AppletObject(objectVersion);
			}

			thisObject.acquireLock();
			try {
				RESTOperations operations = new RESTOperations();
				returnObjectVersion = operations.RenameFile(objectVersion.ObjVer, objectFile.ID, objectFile.Version, newName);
			} catch (RESTException e) {
				throw new RuntimeException(e);
			} finally {
				thisObject.removeLock();
			}
			updateAppletObject(returnObjectVersion);
			return returnObjectVersion;
		}
		throw new NullPointerException();
	}

	public ObjectVersion renameObject(ObjectVersion objectVersion, String newTitle) throws Exception {

		AppletObject thisObject = null;
		ObjectVersion returnObjectVersion = null;
		thisObject = m_mapAppletObjects.get(objectVersion.ObjVer);

		if (thisObject == null) {
			thisObject = new AppletObject(objectVersion);
		}

		thisObject.acquireLock();
		try {
			RESTOperations operations = new RESTOperations();
			returnObjectVersion = operations.RenameObject(objectVersion.ObjVer, newTitle);
		} catch (RESTException e) {
			throw new RuntimeException(e);
		} finally {
			thisObject.removeLock();
		}
		updateAppletObject(returnObjectVersion);
		return returnObjectVersion;
	}

	/**
	 * Method can be used to add a new object as AppletObject.
	 * 
	 * @param appletObject
	 */
	public void addNewApplectObject(final AppletObject appletObject) {
		// An existing entry with the same key is overwritten.
		m_mapAppletObjects.put(appletObject.getObjectVersion().ObjVer, appletObject);
	}

	/**
	 * Replaces the object cached in m_mapAppletObjects with a new AppletObject
	 * for the given object version, taking over the location of the old one
	 * if present.
	 * 
	 * @param objectVersion
	 * @throws IOException
	 */
	public void updateAppletObject(final ObjectVersion objectVersion) throws IOException {

		AppletObject appletObjectNew = new AppletObject(objectVersion);
		AppletObject appletObjectOld = m_mapAppletObjects.get(objectVersion.ObjVer);

		// The new object is cached first. It then takes over the location of the old object only
		// if one was cached under the same key.
		m_mapAppletObjects.put(objectVersion.ObjVer, appletObjectNew);
		if (appletObjectOld != null) {
			appletObjectNew.updateLocationFrom(appletObjectOld);
		}
	}

	/**
	 * Deletes the temporary files below the vault root directory, except files
	 * in checked-out (C) folders, and tells the front end the applet is no
	 * longer initialized.
	 */
	@Override
	public void stop() {
		super.stop();
		MFUtilities.println("Stop");
		File rootDir = new File(AppletContext.getVaultRootDir());
		try {
			// Passing -1 marks the root as not yet below an ID folder.
			deleteDir(rootDir, -1, false);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		JSInterop jso = AppletContext.getJSO();
		MFWA mfwa = jso.getProxy(MFWA.class);
		// The front end is told the applet is no longer initialized, with no computer name.
		mfwa.setAppletInitialized(false, null);
	}

	/**
	 * Depth is counted from the nearest folder named ID: its children are at distance 1, and each
	 * level below adds one. Example: root/ID/a/b/c/C puts C at distance 4, so every file under
	 * that C folder is kept. Folders are still deleted, but one that holds a kept file stays,
	 * because File.delete does not remove a non-empty folder.
	 */
	private void deleteDir(File dir, int distanceFromIDPart, boolean inCheckedOutFolder) throws FileNotFoundException {
		if (dir.isDirectory()) {
			if (distanceFromIDPart == 4) {
				if (dir.getName().equalsIgnoreCase("C")) {
					inCheckedOutFolder = true;
				}
			}
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				int curDistance = distanceFromIDPart;
				// A folder named ID at any depth starts the count again at 1 for its children.
				if (dir.getName().equalsIgnoreCase("ID")) {
					curDistance = 1;
				} else if (curDistance >= 0) {
					curDistance = curDistance + 1;
				}
				deleteDir(new File(dir, children[i]), curDistance, inCheckedOutFolder);
			}
			dir.delete();
		} else if (inCheckedOutFolder) {
			// files in checked-out folders are kept.
		} else {
			MFUtilities.println("Deleting file: " + dir.getAbsolutePath());
			dir.delete();
		}
	}

	/**
	 * Test exception for error path.
	 */
	public void errorful() throws FileNotFoundException {
		throw new FileNotFoundException("Test exception");
	}

	/**
	 * Invokes a Java method from the front end.
	 */
	public void callJavaMethod(final String method, String callbackId, String args) {
		MFUtilities.println("Invoking void method through JavaInterop");
		// Passes the method name, callback id and argument string straight to the JSInterop
		// instance set up in init.
		jso.invoke(method, callbackId, args);
	}

	/**
	 * Attempting a callback from the front end.
	 */
	public Object callJavaCallback(String callbackIndex, String callbackType, String args) {
		MFUtilities.println("Invoking callback through JavaInterop");
		// Returns whatever the interop object gives back for the callback.
		return jso.invokeCallback(callbackIndex, callbackType, args);
	}

	/**
	 * Receives and reports exceptions from the front end.
	 */
	public void report(Exception e) {
		// Exceptions that come in from the front end go through the same Error.report path as
		// exceptions raised here.
		Error.report(e);
	}

	/**
	 * Initializes download MAC.
	 */
	public String initFileDownload(boolean ignoreErrors) {
		try {
			RESTOperations ops = new RESTOperations();
			// A cached RSA manager is reused while its key is valid. Otherwise the server's public
			// key is fetched and a new manager is built. This happens outside the lock, so callers
			// running at the same time may each fetch the key, but only the first to set m_mackm
			// stores its manager.
			RSAKeyManager rsakm = m_rsakm;
			if (rsakm == null || !rsakm.hasValidKey()) {
				StringValue publicKeyXML = ops.getPublicKey();
				rsakm = new RSAKeyManager(publicKeyXML.Value);
			}
			if (rsakm.hasUserDeniedProgress()) {
				// null means the user declined. The empty strings returned further down mean no
				// key could be set up.
				return null;
			}
			synchronized (m_fileDownloadLock) {
				if (m_encryptedMAC != null) {
					// The encrypted key is published once, and every later call returns that same
					// string.
					return m_encryptedMAC;
				}
				if (!rsakm.hasValidKey() || m_mackm != null) {
					return "";
				}
				m_rsakm = rsakm;
				HMACSHA256KeyManager mackm = new HMACSHA256KeyManager();
				byte[] plainSHA256keyBytes = mackm.getMACKey();
				// The plain MAC key bytes are encrypted with the server's RSA public key, so only
				// the encrypted form is returned to the caller.
				String encryptedSHA256keyBase64 = m_rsakm.encrypt(plainSHA256keyBytes);
				// m_mackm is set before m_encryptedMAC; a call that arrives between the two waits for
				// the lock and then gets the published value.
				m_mackm = mackm;
				try {
					// short pause before the encrypted key is published.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				m_encryptedMAC = encryptedSHA256keyBase64;
				return encryptedSHA256keyBase64;
			}
		} catch (RESTException e) {
			// With ignoreErrors set, any failure returns an empty string. Without it, the failure
			// is rethrown unchecked.
			if (!ignoreErrors) {
				throw new RuntimeException(e);
			}
			return "";
		} catch (Exception e) {
			if (!ignoreErrors) {
				throw new RuntimeException(e);
			}
			return "";
		}

	}

}
