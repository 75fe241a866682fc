/*
 * Turns files dropped onto the applet into new documents. The drop callbacks highlight the applet
 * background and accept copies; drop reads the transfer data in every offered flavor and hands it
 * to a thread pool, where dropImpl collects the files (expanding folders), asks whether to create
 * one document or several, and calls createDocuments. showMetadataCard either opens a metadata
 * card through the script bridge or creates the object over REST with the settings of an earlier
 * card, then copies the files under the vault temp folder, registers or checks in the object and
 * adds it to the page. The license flag read in the constructor decides whether drops are accepted
 * at all.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.JSError;
import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.proxies.Actions;
import com.talvira.mfwa.proxies.MFWA;
import com.talvira.mfwa.proxies.Window;
import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.AppletObject;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.NewObjectStatus;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.ObjectWindowResults;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.SessionInfo;
import com.talvira.mfwa.structs.TypedValue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class AppletDropListener implements DropTargetListener
{
    private ObjectMapper om;
    private Executor exec;
    private Boolean licenseAllowsModifications;

    /**
     * The license is read once over REST here; if that call fails, the listener is not created at
     * all.
     */
    public AppletDropListener(){
    	try
		{
			RESTOperations operations = new RESTOperations();
			SessionInfo sesInfo =  operations.isReadOnlyAccess();
			licenseAllowsModifications  = sesInfo.LicenseAllowsModifications; 
		}
		catch (RESTException e)
		{
			throw new RuntimeException(e);
		}
        // A cached pool starts a thread when none is free, so several drops can run at once.
        exec = Executors.newCachedThreadPool();
        om = new ObjectMapper();
        om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
        om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
	
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		AppletContext.getApplet().setBackgroundActive(true);
	}

	@Override
	public void dragExit(DropTargetEvent dte)
	{
		AppletContext.getApplet().setBackgroundActive(false);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde)
	{
		dtde.acceptDrag(DnDConstants.ACTION_COPY);		
	}

	@Override
	public void drop(DropTargetDropEvent dtde)
	{
		MFUtilities.println("Dropping.");
		// Without modification rights the drop is rejected, and only a message is shown.
		if (licenseAllowsModifications){
			// The transfer data must be read while the drop is still in progress, so it is read
			// here on the calling thread before dropComplete.
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable transferable = dtde.getTransferable();	
			DataFlavor[] flavors = transferable.getTransferDataFlavors();
			ArrayList<Object> datas = new ArrayList<Object>();
			for (int i = 0; i < flavors.length; ++i)
			{
				try
				{
					datas.add(transferable.getTransferData(flavors[i]));
				} 
				catch (UnsupportedFlavorException e)
				{
					// A failure to read any one flavor aborts the whole drop, even if the other
					// flavors could be read.
					throw new RuntimeException(e);
				} 
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}
			
			// The work runs on a pool thread because dropImpl waits on dialogs with
			// SwingUtilities.invokeAndWait, which cannot be called from the event dispatch thread.
			exec.execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						dropImpl(datas);
					}
					catch (Exception e)
					{
						// Exceptions are passed to Error.report because nothing else waits on this
						// pool thread.
						Error.report(e);
					}
				}
			});		
			// Success is reported to the drag source at once, before any document has been
			// created.
			dtde.dropComplete(true);
		}
		else{
			dtde.rejectDrop();
			AppletContext.getApplet().setBackgroundActive(false);
			JOptionPane.showMessageDialog(null,
					"Access denied. Your license type does not allow this operation.",
					"Access denied",
					JOptionPane.ERROR_MESSAGE);	
			MFUtilities.println("Access denied. Your license type does not allow this operation.");
		}
	}

	/**
	 * Decodes %-escapes; a '+' stays a '+'. A leading "//localhost" is removed. Returns "" if UTF-8
	 * is unsupported.
	 */
	private String DecodeFilePath(String path)
	{
		try 
		{
			// URLDecoder turns '+' into a space, so it is escaped first; e.g. "a+b%20c.txt"
			// becomes "a+b c.txt".
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			// E.g. "//localhost/tmp/x.txt" becomes "/tmp/x.txt".
			path = path.replaceFirst("^//localhost", "").trim();
		} 
		catch (UnsupportedEncodingException exp)
		{
			return "";
		}
		return path;
	}
	@Override
	public void dropActionChanged(DropTargetDragEvent dtde)
	{
	}
	
	/**
	 * One drop usually carries the same files in several flavors. filePaths lives across all data,
	 * so a datum with an already seen path is skipped before any document is created for it; files
	 * holds one datum's files only. A cancel returns from the whole method.
	 */
	protected void dropImpl(ArrayList<Object> datas) throws InterruptedException, InvocationTargetException
	{
		AppletContext.getApplet().setBackgroundActive(false);
		Set<String> filePaths = new HashSet<String>();
		for (Object data : datas)
		{
			Set<File> files = new HashSet<File>();
			if ( data instanceof String)
			{	
				// String data is a list of URIs, one per line; carriage returns are stripped so
				// both CRLF and LF endings split the same way.
				String[] fileList = ((String)data).replaceAll("\r", "").split("\n");
				Boolean exitFlag=false;
				for (String file : fileList)
				{	
					// A URI's host part is dropped; the file is found by its decoded path.
					file = file.replaceAll("^file:(//[^/]*)?", "");
	                File fileToAdd = new File(DecodeFilePath(file));
	                String urlPathName = fileToAdd.getPath();
	                // Because the path is recorded only after its files are gathered, a path
	                // repeated within the same datum also skips that datum.
	                if (urlPathName == "" || filePaths.contains(urlPathName))
	                {
						exitFlag = true;
						break;
                    }
	                // A dropped folder contributes all files in its tree; a path that is neither a
	                // file nor a readable folder adds nothing.
	                gatherFiles(fileToAdd, files);
	                filePaths.add(urlPathName);
				}
				if (exitFlag)
					continue;
			}
			else if ( data instanceof List<?>)
			{	
				@SuppressWarnings("rawtypes")
				List list = (List) data;
				Boolean exitFlag=false;
				for(Object item: list)
				{
					// Items that are not File objects are ignored without skipping the list.
					if (! (item instanceof File))
						continue;
					File fileToAdd = (File) item;					
					if( filePaths.contains(fileToAdd.getPath()))
					{
						exitFlag = true;					
						break;
					}
					gatherFiles(fileToAdd, files);
					filePaths.add(fileToAdd.getPath());
				}
				if (exitFlag)
					continue;
			}
			else{
				// Data in any other form is logged and skipped.
				System.err.printf("Got transfer data of type '%s'\n", data.getClass().toString());
				continue;
			}
			
			// A TreeMap keeps the files sorted by path, so the first entry, which names a single
			// document, is the lowest path.
			Map<File, FileUpload> mapFileUploads = new TreeMap<File, FileUpload>();						
			
			for (File file : files)
			{
				System.out.printf("Dragged file '%s'\n", file.getPath());
				FileUpload fileUpload = new FileUpload();
				// The split is at the last dot: "report.final.pdf" gives "report.final" and "pdf",
				// ".bashrc" gives "" and "bashrc", and "README" gives "README" and "".
				int dotPosition = file.getName().lastIndexOf(".");
				if( dotPosition != -1){
					fileUpload.Title = file.getName().substring(0, dotPosition);
					fileUpload.Extension = file.getName().substring(dotPosition+1);
				}else{
					fileUpload.Title = file.getName();
					fileUpload.Extension = "";
				}
				mapFileUploads.put(file, fileUpload);
			}
			// The anonymous Runnable can only write through an array, and the default 0 means
			// "Multiple documents" when no dialog is shown for zero or one file.
			final Integer[] results = new Integer[1];
			results[0] = 0;

			if( mapFileUploads.size() > 1 ){
				// Blocks this pool thread until the user picks an option on the event dispatch
				// thread.
				SwingUtilities.invokeAndWait (new Runnable()
				{
					@Override
					public void run()
					{
						Object[] options = {"Multiple documents", "Single document", "Cancel"};
						String title = "Import Files";
						String message = "Do you want to create multiple documents or a single document with multiple files?";
						results[0] = JOptionPane.showOptionDialog(AppletContext.getApplet(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
					}
				});
			}
			int result = results[0];
			boolean createSingleMFD = false;
			// Closing the dialog gives CLOSED_OPTION and index 2 is Cancel; both return from
			// dropImpl, so later data of the same drop are not processed either.
			if(result == JOptionPane.CLOSED_OPTION || result == 2 ){
				return;
			}else if(result == 0){
				createSingleMFD = false;
			} else if(result == 1){
				createSingleMFD = true;
			}
			createDocuments(createSingleMFD, mapFileUploads);
		}
	}

	protected void writeToStream(String s, OutputStream os) throws IOException
	{
        os.write(s.getBytes());
    }
	
	private static void createDocuments (boolean createSingleMFD, Map<File, FileUpload> mapFileUploads)
	{
		// An empty map, e.g. from a dropped folder with no files, only shows a message, posted
		// with invokeLater so this thread does not wait for it.
		if ( createSingleMFD || mapFileUploads.size() == 0)
		{	
			if( mapFileUploads.size() > 0){
				showMetadataCard(mapFileUploads, null);
			}else{
				SwingUtilities.invokeLater(new Runnable()
				{
					
					@Override
					public void run()
					{
						String message = "There are no source files available. No documents will be created.";
						JOptionPane.showMessageDialog(AppletContext.getApplet(), message, "Document Creation", JOptionPane.INFORMATION_MESSAGE);				
					}
				});
			}
		}else{
			// In multiple mode each file gets its own one-entry map; the first file opens a
			// metadata card, and every later file is created directly with that card's settings.
			boolean isFirstFile = true;
			DragDropCreationInfo creationInfo = null;
			for( Map.Entry<File, FileUpload> fileToUpload : mapFileUploads.entrySet()){
				Map<File, FileUpload> mapFileToUpload = new TreeMap<File, FileUpload>();
				mapFileToUpload.put(fileToUpload.getKey(), fileToUpload.getValue());
				if (isFirstFile)
				{
					creationInfo = showMetadataCard(mapFileToUpload, null);
					isFirstFile = false;
				}
				else
				{
					creationInfo = showMetadataCard(mapFileToUpload, creationInfo); 
				}
				
				// Only the first call can return null, when the card is cancelled; later calls
				// pass a non-null creationInfo, which comes back unchanged, so a cancel stops
				// before any other file is created.
				if(creationInfo == null){
					return;
				}
			}	
		}	
	}
	
	/**
	 * Picks which card properties are sent when an object is created: the listed IDs and any ID
	 * from 1000 up pass, so 1001 passes and 999 does not.
	 */
	private static boolean usedInCreation(int propertyId)
	{
		if(propertyId == 0 ||
           propertyId == 100 ||
		   propertyId == 20 ||
           propertyId == 21 ||
           propertyId == 22 ||
           propertyId == 33 ||
           propertyId == 34 ||
           propertyId == 36 ||
           propertyId == 37 ||
           propertyId == 87 ||
           propertyId == 41 ||
           propertyId == 42 ||
           propertyId == 43 ||
           propertyId == 44 ||
           propertyId == 45 ||
           propertyId == 46 ||
           propertyId == 47 ||
           propertyId == 75 || // Original Path 0
           propertyId == 77 || // Original Path 1
           propertyId == 78 || // Original Path 2
	       propertyId == 26 ||
		   propertyId >= 1000)
			return true;
		else
			return false;
	}

	
	/**
	 * Builds the creation request from the saved card results without showing a card; a REST
	 * failure becomes a RuntimeException that reaches the drop worker's error report.
	 */
	private static ObjectVersion createDocument(FileUpload[] filesToUpload, DragDropCreationInfo creationInfo, String defaultObjectName)
	{
		ObjectWindowResults results = creationInfo.args.getResult();

		PropertyValue[] properties = results.Properties;

		List<PropertyValue> propertiesToCreate = new ArrayList<PropertyValue>();
		PropertyValue prop = null;

		for (PropertyValue property : properties)
		{
			prop = new PropertyValue();
			prop.setTypedValue(property.TypedValue); 
			prop.setPropertyDef(property.PropertyDef);

			// The name property's value in the card results is set to the title of the file being
			// created.
			if(results.Class.NamePropertyDef == property.PropertyDef)
			{
				property.TypedValue.setDisplayValue(defaultObjectName);
				property.TypedValue.setValue(defaultObjectName);
			}
			
			if(usedInCreation(property.PropertyDef)){
				propertiesToCreate.add(prop);
			}
		}

		ObjectCreationInfo objectCreationInfo = new ObjectCreationInfo();
		objectCreationInfo.PropertyValues = propertiesToCreate.toArray( new PropertyValue[propertiesToCreate.size()] );
		// The workflow ID is only sent when the card results name a workflow.
		if(results.Workflow != null)
			objectCreationInfo.Workflow = results.Workflow.ID;
		objectCreationInfo.Files = filesToUpload;
		objectCreationInfo.ACL = results.AccessControlList;
		
		ObjectVersion returnObjectVersion = null;
		MFUtilities.println("ObjectCreationInfo Prepared from DragDropCreationInfo ");
		try
		{
			RESTOperations operations = new RESTOperations();
			returnObjectVersion =  operations.createObject(0, objectCreationInfo, false);
		}
		catch (RESTException e)
		{
			throw new RuntimeException(e);
		}
		MFUtilities.println("ObjectCreated using DragDropCreationInfo ");
		return returnObjectVersion;
	}
	
	/**
	 * Shows a card for a non-empty map, or, with a non-null creationInfo, creates the object from
	 * it; then copies the files into the vault temp tree and finishes the object. Returns the
	 * creation info to reuse, or null if the card was cancelled.
	 */
	private static DragDropCreationInfo showMetadataCard(Map<File, FileUpload> filesToUpload, DragDropCreationInfo creationInfo)
	{
		if(filesToUpload.size() == 0)
			throw new IllegalArgumentException();
		
		JSInterop jso = AppletContext.getJSO();
		Actions actions = jso.getProxy(Actions.class);
		Map.Entry<File, FileUpload> firstFileToUpload = filesToUpload.entrySet().iterator().next();
		
		// With several files the document takes its default name from the first file in path
		// order.
		String defaultObjectName = firstFileToUpload.getValue().Title;
		
		PropertyValue[] propvals = null;
		// Original path values are only filled in for a single file; with several files propvals
		// stays null.
		if (filesToUpload.size() == 1)
		{
			String sourcePath = firstFileToUpload.getKey().getAbsolutePath();
			List<String> paths = parsePathForOriginalPathProperties(sourcePath);
			propvals = new PropertyValue[paths.size()];
			for (int i = 0; i < paths.size(); i++)
			{
				PropertyValue propvalOrigPath = new PropertyValue();
				propvalOrigPath.PropertyDef = getOriginalPathPropertyID(i);
				TypedValue tv = new TypedValue();
				tv.setDataType(1); // text
				tv.setValue(paths.get(i));
				propvalOrigPath.TypedValue = tv;
				propvals[i] = propvalOrigPath;
			}
		}
		ObjectVersion objectVersion = null;
		FileUpload[] fileUploads = filesToUpload.values().toArray(new FileUpload[0]);
		// With no earlier settings the card itself creates the object, which comes back in
		// creationInfo; a JSError from the card is treated as a cancel.
		if (creationInfo == null)
		{
			MFUtilities.println("CALLING DOCUMENT CARD");
			try
			{
				creationInfo = actions.newDragDocument(defaultObjectName, fileUploads, propvals);
			}
			catch(JSError e){
				MFUtilities.println("JSError received. Exiting..");
            	return null;
			}catch(Exception e){
				e.printStackTrace();
            	throw new RuntimeException(e);
            }
            objectVersion = creationInfo.objectVersion;
            MFUtilities.println("DOCUMENT CARD RETURNED");
        }
        else
        {
            objectVersion = createDocument(fileUploads, creationInfo, defaultObjectName);
        }
		

		NewObjectStatus status = creationInfo.args;
		Window win = jso.getProxy(Window.class);
		
		MFUtilities.println("CLOSING WINDOW");
		// Closes the card window recorded in creationInfo.
		win.closeWindow(status.getWindow().getId());
		MFUtilities.println("WINDOW CLOSED");
		
		ArrayList<AppletFile> appletFiles = new ArrayList<AppletFile>();
		//TODO IF CREATED BY PO (BY UPLOAD AND SINLE FILED) WE SHOULD FIND PROPER FILE BY NAME IN FILESTOUPLOAD
		File[] files = filesToUpload.keySet().toArray( new File[0]);
		for (File file : files)
		{			
			try
			{
				// A single-file object's file is placed at its escaped title with ID; a multi-file
				// object gets a folder of that name holding each file under its own name.
				String pathName = AppletContext.getVaultRootDir() + objectVersion.PathInIDView + File.separator;
				if ( objectVersion.SingleFile)
					pathName += objectVersion.EscapedTitleWithID;
				else
				{
					pathName = pathName + objectVersion.EscapedTitleWithID + File.separator; 
					pathName += file.getName();
				}

				File newTempFile = new File(pathName);
				// Canonical paths are compared, so a name containing ".." cannot place the copy
				// outside the vault folder.
				if (!isInsideDirectory(newTempFile, AppletContext.getVaultRootDir()))
					throw new IOException("Path is outside of the vault directory: " + newTempFile.getPath());
				newTempFile.getParentFile().mkdirs();
				// An existing file is never overwritten; the copy fails with an IOException
				// instead.
				if (!newTempFile.createNewFile())
					throw new IOException("File already exists: " + newTempFile.getPath());
				
				FileOutputStream fos = new FileOutputStream(newTempFile);
				FileInputStream fis = null;
				try
				{
					FileChannel outputChannel = fos.getChannel();
					fis = new FileInputStream(file);
					FileChannel inputChannel = fis.getChannel();
					// One transfer may move fewer bytes than asked for.
					for (long position = 0; position < inputChannel.size();)
						position += inputChannel.transferTo(position, inputChannel.size() - position, outputChannel);
					outputChannel.close();
					inputChannel.close();
				}
				finally
				{
					fos.close();
					if (fis != null)
						fis.close();
				}
				// From here on the object refers to the copy in the vault tree, not the dropped
				// original.
				file = newTempFile;
			} 
			catch (FileNotFoundException e)
			{
				throw new RuntimeException(e);
			} 
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			
			// Pairs the n-th copied file with objectVersion.Files[n], so both lists must be in the
			// same order.
			AppletFile appletFile = new AppletFile(objectVersion, objectVersion.Files[appletFiles.size()]);
			appletFile.setFile(file);
			appletFiles.add(appletFile);
		}
		AppletObject appletObject = new AppletObject(objectVersion, appletFiles);

		// Only an object that stays checked out is registered with the applet; otherwise it is
		// checked in and the checked-in version is used from then on.
		if (! status.getResult().CheckIn )
			AppletContext.AddNewAppletObject(appletObject);

		if (status.getResult().CheckIn )
		{
			try
			{
				objectVersion = AppletContext.getApplet().checkIn(objectVersion);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		MFWA mfwa = jso.getProxy(MFWA.class);
		mfwa.addItem(objectVersion);
		// Only a single-file object is opened, using its first file's ID.
		if ( status.getResult().Open && objectVersion.SingleFile)
		{
			try
            {
	            appletObject.openFile(objectVersion.Files[0].ID);
            }
            catch (FileNotFoundException e)
            {
	            throw new RuntimeException(e);
            }
		}
		MFUtilities.println("First result " + (creationInfo == null));
		return creationInfo;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps a sibling
	 * such as "ID2" from matching the base "ID".
	 */
	private static boolean isInsideDirectory(File file, String baseDir) throws IOException
	{
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
	
	/**
	 * Adds "|" as an end mark and cuts the result into at most three 100-character pieces: a
	 * 150-character path gives pieces of 100 and 51, and a 99-character path gives 100 characters
	 * and an empty second piece. Characters past 300 are dropped.
	 */
	private static List<String> parsePathForOriginalPathProperties(String path)
	{
		path += "|";
		List<String> paths = new ArrayList<String>();
		paths.add(path.substring(0, Math.min(100, path.length())));
		if (path.length() >= 100)
			paths.add(path.substring(100, Math.min(200, path.length())));
		if (path.length() >= 200)
			paths.add(path.substring(200, Math.min(300, path.length())));
		return paths;		
	}
	
	/**
	 * Maps piece index 0, 1 and 2 to its property ID; higher indexes throw, but
	 * parsePathForOriginalPathProperties never returns more than three pieces.
	 */
	private static int getOriginalPathPropertyID(int index)
	{
		switch (index)
		{
		case 0:
			return 75;
		case 1:
			return 77;
		case 2:
			return 78;
		}
		throw new IllegalArgumentException("No such original path property.");
	}

	/**
	 * This function transforms the supplied <paramref>source</paramref>. The result is transformed so that,
	 * if the supplied <paramref>source</paramref> is a file, it is put in the <paramref>files</paramref>
	 * set, and if the supplied <paramref>source</paramref> is a directory, all of the files in the file tree are
	 * put in the <paramref>files</paramref> set.
	 * 
	 * @param source
	 *            A folder or file which will be analyzed. If it is a file it is added to the supplied
	 *            <paramref>files</paramref> set. If it is a directory, all files in its subdirectory tree
	 *            are added to the supplied <paramref>files</paramref> set.
	 * @param files
	 *            if the supplied <paramref>source</paramref> is a file, the file is added to this set. If 
	 *            <paramref>source</paramref> is a directory, all of the files in the directory tree are added
	 *            to this set.
	 */
	private static void gatherFiles(File source, Set<File> files)
	{
		if (source.isFile())
			files.add(source);
		else
		{
			File[] sourceContents = source.listFiles();
			// listFiles returns null for a path that is not a readable directory, such as one that
			// does not exist, so nothing is added for it.
			if (sourceContents == null)
				return;
			for (File subFile : sourceContents)
			{
				gatherFiles(subFile, files);
			}
		}
	}
}
