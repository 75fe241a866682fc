/*
 * Holds the applet-wide settings in static fields that other classes read through static getters.
 * setApplet fills every field in one pass: it detects the operating system, reads applet
 * parameters, builds the temp folder paths under the user's home and turns the page's query string
 * into a parameter map and a header map for authentication. The getters return null, and getJSO
 * fails, until setApplet has run, so it must be called first. getComputerID keeps a random
 * four-character ID in a file under the temp root and reuses it on later runs.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.structs.AppletObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppletContext
{
	// The operating system which we are running on...
	public static enum OS 
	{
		WINDOWS, MAC, LINUX
	}

	/**
	 * Set to true only as the last step of setApplet, so it stays false if any earlier step
	 * throws.
	 */
	private static boolean m_initialized = false;
	private static Applet applet;
	private static URI codebase;
	private static OS operatingSystem;
	private static String vaultGUID;
	private static String AspNetSessionId;
	private static String rootDir;
	private static String vaultRootDir;
	private static String m_publicKeyDir;
	private static Map<String, String> queryParameters;
	private static Map<String, String> authInfo;

	/**
	 * The order of steps matters: the applet field must be set before parseQueryParameters reads
	 * the page URL from it, and vaultGUID before vaultRootDir is built from it.
	 */
	public static void setApplet(Applet applet) throws URISyntaxException
	{
		AppletContext.applet = applet;
        String homePath = System.getProperty("user.home");
        
        codebase = applet.getCodeBase().toURI();
        String osName = System.getProperty("os.name").toLowerCase();
        
        // Only "windows" and "mac" are matched; every other OS name, including other Unix-like
        // systems, is treated as LINUX.
        if (osName.contains("windows"))
            operatingSystem = OS.WINDOWS;
        else if(osName.contains("mac"))
            operatingSystem = OS.MAC;
        else
            operatingSystem = OS.LINUX;
        
        vaultGUID = applet.getParameter("vaultGUID");
        AspNetSessionId = applet.getParameter("ASP.NET_SessionId");
        
        // Each of the three paths ends with a separator, so callers can append names directly,
        // e.g. <root>/<vaultGUID>/ID/ for the vault folder; a missing vaultGUID parameter yields
        // the text "null" as that segment.
        rootDir = homePath + File.separator +  ".MFilesTemp" + File.separator;
        vaultRootDir = rootDir + getVaultGUID() + File.separator + "ID" + File.separator;
        m_publicKeyDir = rootDir + "PublicKeys" + File.separator;
        
        queryParameters = parseQueryParameters();
        authInfo = new HashMap<String, String>();
        // A token in "auth" wins over username and password; windowsuser and domain are only
        // passed on with username and password; with neither form the map stays empty.
        if (queryParameters.containsKey("auth"))
        {
            authInfo.put("X-Authentication", queryParameters.get("auth"));
	        if (queryParameters.containsKey("vault"))
	            authInfo.put("X-Vault", queryParameters.get("vault"));
        }
        else if (queryParameters.containsKey("username")
	        && queryParameters.containsKey("password"))
        {
	        authInfo.put("X-Username", queryParameters.get("username"));
	        authInfo.put("X-Password", queryParameters.get("password"));
	        if (queryParameters.containsKey("vault"))
	            authInfo.put("X-Vault", queryParameters.get("vault"));
	        if (queryParameters.containsKey("windowsuser"))
	            authInfo.put("X-WindowsUser", queryParameters.get("windowsuser"));
            if (queryParameters.containsKey("domain"))
                authInfo.put("X-Domain", queryParameters.get("domain"));
        }
        m_initialized = true;
	}
	
	public static URI getCodebase()
	{
		return codebase;
	}
	
	public static OS getOperatingSystem()
	{
		return operatingSystem;
	}
	
	public static String getVaultGUID()
	{
		return vaultGUID;
	}

	/**
	 * Dereferences the applet field, so this throws a NullPointerException before setApplet has
	 * been called.
	 */
	public static JSInterop getJSO()
	{
		return applet.jso;
	}

	public static void AddNewAppletObject(AppletObject appletObject)
	{
		applet.addNewApplectObject(appletObject);
	}
	
	public static String getAspNetSessionId()
	{
		return AspNetSessionId;
	}

	public static String getVaultRootDir()
	{
		return vaultRootDir;
	}

	public static Applet getApplet() 
	{
		return applet;
	}
	
	public static String getPublicKeyDir()
	{
		return m_publicKeyDir;
	}
	
	public static boolean getInitialized()
	{
		return m_initialized;
	}

	public static Map<String, String> getQueryParameters()
	{
		return queryParameters;
	}

	public static Map<String, String> getAuthenticationInfo()
	{
		return authInfo;
	}

	/**
	 * 36 symbols and 4 places give 36^4 = 1,679,616 possible IDs.
	 */
	public static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final int ID_LENGTH = 4;
	
	/**
	 * The first call creates the ID file and writes a new random ID to it; later calls read that
	 * file back, so the ID survives restarts. Some I/O failures return "0" instead of an ID.
	 */
	public static String getComputerID()
	{
		String id = null;
		File idFile = new File(rootDir, ".computer.id");
		boolean idFileExists;
		try
		{
			EnsureDirectoryExists(rootDir);
			// createNewFile returns false when the file already exists, so one call both checks
			// for the file and creates it.
			idFileExists = !idFile.createNewFile();
		} catch (IOException e)
		{
			e.printStackTrace();
			return "0";
		}
		if (! idFileExists)
		{
			try
			{
				Random rnd = new Random();
				long number = Math.abs(rnd.nextInt());
				char[] charArr = new char[ID_LENGTH];
				for (int i = 0; i < ID_LENGTH; ++i)
				{
					// Takes base-36 digits from the lowest one up and fills the array from the
					// right, e.g. 1295 gives 35 ('Z'), then 35 ('Z'), then 0 and 0, so "00ZZ";
					// only the number modulo 36^4 is kept.
					int index = (int) (number % ID_CHARS.length());
					number = (number - index) / ID_CHARS.length();

					charArr[ID_LENGTH - i - 1] = ID_CHARS.charAt(index);
				}

				id = new String(charArr);
				FileOutputStream outputChannel;
				try
				{
					outputChannel = new FileOutputStream(idFile);
				} catch (FileNotFoundException e)
				{
					throw JSInterop.fatal(e);
				}
				try
				{
					outputChannel.write(id.getBytes());
					outputChannel.close();
				} catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						outputChannel.close();
					} catch (IOException e1)
					{
					}
					// The empty or partly written file is removed so that the next call writes a
					// new ID instead of reading a broken one.
					idFile.delete();
					return "0";
				}
			} catch (Exception e)
			{
				// Any Exception raised in this branch also removes the file before it is rethrown
				// wrapped.
				idFile.delete();
				throw new RuntimeException(e);
			}
		} else
		{
			FileInputStream fis;
			try
			{
				fis = new FileInputStream(idFile);
			} catch (FileNotFoundException e)
			{
				throw JSInterop.fatal(e);
			}
			// The buffer is sized from the file length, so the whole file is read in one call.
			byte[] buffer = new byte[(int) idFile.length()];
			try
			{
				int realRead = fis.read(buffer, 0, buffer.length);
				fis.close();
				// A short read counts as a failure and the method returns "0" rather than a
				// partial ID.
				if (realRead != idFile.length())
				{
					throw new IOException(String.format("The file contains %d bytes but only %d were read.", buffer.length, realRead));
				} 
			} 
			catch (IOException e)
			{
				System.err.println("COULD NOT READ EXISTING COMPUTER ID");
				e.printStackTrace();
				return "0";
			}
			// Decoded with the platform default charset, as getBytes encoded it when the file was
			// written.
			id = new String(buffer, 0, buffer.length);
		}
		MFUtilities.println(id);
		return id;
	}

	/**
	 * An existing non-directory raises IllegalArgumentException, which getComputerID's IOException
	 * handler does not catch, so it reaches the caller.
	 */
	private static void EnsureDirectoryExists(String dirPath) throws IOException
	{
		File dir = new File(dirPath);
		if (dir.exists() && !dir.isDirectory())
			throw new IllegalArgumentException("The specified path is not a dirextory: " + dir.getAbsolutePath());

		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
	}

	/**
	 * Keys are lower-cased and values are kept undecoded; only the first '=' splits, and a later
	 * duplicate key replaces an earlier one, e.g. "Auth=a=b&X" gives {auth: "a=b", x: ""}.
	 */
	private static Map<String, String> parseQueryParameters()
    {
    	Map<String, String> map = new HashMap<String, String>();
    	URL url = applet.getDocumentBase();
    	String query = url.getQuery();
    	if (query == null)
    		return map;
    	String[] queryParts = query.split("&");
    	for (String part : queryParts)
    	{
    		int keyEnd = part.indexOf('=');
    		if (keyEnd < 0)
    			map.put(part.toLowerCase(), "");
    		else
    		{
    			map.put(part.substring(0, keyEnd).toLowerCase(), part.substring(keyEnd + 1));
    		}
    	}
		return map;
    }
}
