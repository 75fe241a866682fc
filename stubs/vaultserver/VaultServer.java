/*
 * STAND-IN for the document vault's server, which can't be had here: a small working replacement
 * that serves every REST path com.talvira.mfwa.RESTOperations builds (plus the page's own
 * session/downloadkey call), on 127.0.0.1, with the JSON shapes of com.talvira.mfwa.structs.
 * Objects, versions, files and checkouts are kept in memory, per user: X-Username,
 * X-Authentication or the ASP.NET_SessionId cookie names the user. The RSA key pair is kept in
 * the data folder across restarts. Its licence answer is always "no modifications".
 *
 * Usage: java vaultserver.VaultServer PORT DATA_FOLDER
 */
package vaultserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvira.mfwa.structs.BooleanValue;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjIDAndVer;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectFile;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.SessionInfo;
import com.talvira.mfwa.structs.StringValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class VaultServer implements HttpHandler
{
	/** The key pair's file in the data folder. */
	public static final String KEY_FILE = "keypair.ser";

	private static final Pattern COOKIE = Pattern.compile("ASP\\.NET_SessionId=([^;]+)");

	private final HttpServer http;
	private final KeyPair keys;
	private final ObjectMapper om = new ObjectMapper();
	private final Map<Integer, VaultObject> objects = new TreeMap<Integer, VaultObject>();
	private final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
	private final Map<String, byte[]> downloadKeys = new HashMap<String, byte[]>();
	private final Map<String, String> computerNames = new HashMap<String, String>();
	private int nextObjectId = 1;
	private int nextUploadId = 1;

	public static void main(String[] args) throws Exception
	{
		VaultServer server = new VaultServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Vault server stand-in on http://127.0.0.1:" + server.getPort() + "/");
	}

	public VaultServer(int port, File dataDir) throws Exception
	{
		om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		dataDir.mkdirs();
		File keyFile = new File(dataDir, KEY_FILE);
		if (keyFile.exists())
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(keyFile));
			keys = (KeyPair) in.readObject();
			in.close();
		}
		else
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keys = generator.generateKeyPair();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(keyFile));
			out.writeObject(keys);
			out.close();
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	public void start()
	{
		http.start();
	}

	public void stop()
	{
		http.stop(0);
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	/** A refused call: its status and message go back as an MFWAError. */
	static class Fault extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;

		Fault(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	static class StoredFile
	{
		int id;
		int version = 1;
		String name;
		String extension;
		byte[] bytes;
		String lastModified = now();

		StoredFile copy()
		{
			StoredFile c = new StoredFile();
			c.id = id;
			c.version = version;
			c.name = name;
			c.extension = extension;
			c.bytes = bytes;
			c.lastModified = lastModified;
			return c;
		}
	}

	/** One version of an object. */
	static class Version
	{
		int number;
		String title;
		boolean singleFile;
		boolean deleted;
		String checkedOutTo;
		List<StoredFile> files = new ArrayList<StoredFile>();

		StoredFile file(int id) throws Fault
		{
			for (StoredFile f : files)
				if (f.id == id)
					return f;
			throw new Fault(404, "No file " + id + " in this version.");
		}
	}

	static class VaultObject
	{
		int type;
		int id;
		int nextFileId = 1;
		TreeMap<Integer, Version> versions = new TreeMap<Integer, Version>();

		Version latest()
		{
			return versions.lastEntry().getValue();
		}
	}

	static String now()
	{
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Object answer = route(ex, user(ex));
			if (answer instanceof byte[])
			{
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				send(ex, 200, (byte[]) answer);
			}
			else
			{
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				send(ex, 200, om.writeValueAsBytes(answer));
			}
		}
		catch (Exception e)
		{
			int status = e instanceof Fault ? ((Fault) e).status : 500;
			if (status == 500)
				e.printStackTrace();
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("Status", status);
			error.put("URL", ex.getRequestURI().toString());
			error.put("Method", ex.getRequestMethod());
			error.put("Message", e.getMessage());
			error.put("IsLoggedToApplication", status != 401);
			error.put("IsLoggedToVault", status != 401);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			send(ex, status, om.writeValueAsBytes(error));
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String user(HttpExchange ex) throws Fault
	{
		// Any non-empty header or cookie value is taken as the user name as it stands, with no
		// password or token check, whereas the vault server authenticates the caller before it
		// answers a call.
		String user = ex.getRequestHeaders().getFirst("X-Username");
		if (user == null)
			user = ex.getRequestHeaders().getFirst("X-Authentication");
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (user == null && cookie != null)
		{
			Matcher m = COOKIE.matcher(cookie);
			if (m.find())
				user = m.group(1);
		}
		if (user == null || user.isEmpty())
			throw new Fault(401, "Not logged in.");
		return user;
	}

	private <T> T body(HttpExchange ex, Class<T> type) throws IOException
	{
		return om.readValue(ex.getRequestBody(), type);
	}

	private Object route(HttpExchange ex, String user) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
		String method = ex.getRequestMethod();
		if (!path.startsWith("/REST/") || !path.endsWith(".aspx"))
			throw new Fault(404, "Not found: " + path);
		String[] p = path.substring(6, path.length() - 5).split("/");
		String call = method + " " + p[0] + "/" + p.length + (p.length > 1 && !p[0].equals("objects") ? "/" + p[1] : "");
		if (call.equals("PUT session/2/computername"))
		{
			computerNames.put(user, body(ex, String.class));
			return value(computerNames.get(user));
		}
		if (call.equals("GET session/2/publickey"))
			return value(publicKeyXML());
		if (call.equals("GET session/2/sessioninfo"))
		{
			SessionInfo info = new SessionInfo();
			info.LicenseAllowsModifications = false;
			return info;
		}
		if (call.equals("PUT session/2/downloadkey"))
			return setDownloadKey(user, body(ex, String.class));
		if (call.equals("POST files/2/upload"))
			return createUpload(body(ex, FileUpload.class));
		if (!p[0].equals("objects"))
			throw new Fault(404, "Not found: " + path);
		int type = Integer.parseInt(p[1]);
		if (p.length == 2 && method.equals("POST"))
			return create(user, type, body(ex, ObjectCreationInfo.class), query.contains("checkIn=true"));
		VaultObject obj = objects.get(p.length > 2 ? Integer.parseInt(p[2]) : -1);
		if (obj == null || obj.type != type)
			throw new Fault(404, "No such object.");
		String last = p[p.length - 1];
		if (p.length == 4 && last.equals("checkout"))
			return checkOut(user, obj);
		if (p.length == 4 && last.equals("deleted"))
			return delete(user, obj, body(ex, BooleanValue.class).Value);
		Version v = obj.versions.get(Integer.parseInt(p[3]));
		if (v == null)
			throw new Fault(404, "No such version.");
		if (p.length == 4 && method.equals("DELETE"))
			return undoCheckout(user, obj, v, query.contains("force=true"));
		if (p.length == 7 && last.equals("download"))
			return download(ex, user, obj, v, Integer.parseInt(p[5]));
		// The rest change the version, which must be the latest, checked out to the caller.
		if (v != obj.latest() || !user.equals(v.checkedOutTo))
			throw new Fault(403, "The object is not checked out to this user.");
		if (p.length == 5 && last.equals("checkin"))
			v.checkedOutTo = null;
		else if (p.length == 5 && last.equals("rename"))
			v.title = body(ex, String.class);
		else if (p.length == 5 && (last.equals("setsinglefile") || last.equals("setmultifile")))
		{
			if (last.equals("setsinglefile") && v.files.size() != 1)
				throw new Fault(400, "A single-file object has exactly one file.");
			v.singleFile = last.equals("setsinglefile");
		}
		else if (p.length == 7 && last.equals("upload"))
		{
			byte[] bytes = uploads.remove(body(ex, FileUpload.class).UploadID);
			if (bytes == null)
				throw new Fault(404, "No such upload session.");
			StoredFile f = v.file(Integer.parseInt(p[5]));
			f.bytes = bytes;
			f.version++;
			f.lastModified = now();
		}
		else if (p.length == 7 && method.equals("DELETE"))
		{
			v.files.remove(v.file(Integer.parseInt(p[5])));
			v.singleFile = v.singleFile && v.files.size() == 1;
		}
		else if (p.length == 8 && last.equals("rename"))
		{
			StoredFile f = v.file(Integer.parseInt(p[5]));
			f.name = body(ex, String.class);
			f.version++;
		}
		else
			throw new Fault(404, "Not found: " + method + " " + path);
		return version(user, obj, v);
	}

	private static StringValue value(String value)
	{
		StringValue answer = new StringValue();
		answer.Value = value;
		return answer;
	}

	private static String base64(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0)
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** .NET's XML form of the public key. */
	private String publicKeyXML()
	{
		RSAPublicKey key = (RSAPublicKey) keys.getPublic();
		return "<RSAKeyValue><Modulus>" + base64(key.getModulus()) + "</Modulus><Exponent>" + base64(key.getPublicExponent()) + "</Exponent></RSAKeyValue>";
	}

	/**
	 * The page hands over the key that the applet's initFileDownload returned (RSA PKCS#1 v1.5,
	 * base64); from then on the caller's downloads must carry its HMAC.
	 */
	private BooleanValue setDownloadKey(String user, String encryptedKey) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		try
		{
			downloadKeys.put(user, cipher.doFinal(Base64.getDecoder().decode(encryptedKey)));
		}
		catch (Exception e)
		{
			throw new Fault(400, "Invalid download key.");
		}
		BooleanValue answer = new BooleanValue();
		answer.Value = true;
		return answer;
	}

	private FileUpload createUpload(FileUpload upload)
	{
		FileUpload session = new FileUpload();
		session.Title = upload.Title;
		session.Extension = upload.Extension;
		session.UploadID = nextUploadId++;
		byte[] content = upload.Content == null ? new byte[0] : upload.Content;
		session.Size = content.length;
		uploads.put(session.UploadID, content);
		return session;
	}

	private ObjectVersion create(String user, int type, ObjectCreationInfo info, boolean checkIn) throws Fault
	{
		VaultObject obj = new VaultObject();
		obj.type = type;
		obj.id = nextObjectId++;
		Version v = new Version();
		v.number = 1;
		// Of the property values only the name (PropertyDef 0) is kept; the vault server stores
		// every property given at creation, while this stub drops the rest.
		for (PropertyValue property : info.PropertyValues == null ? new PropertyValue[0] : info.PropertyValues)
			if (property.PropertyDef == 0 && property.TypedValue != null && property.TypedValue.Value != null)
				v.title = property.TypedValue.Value.toString();
		if (v.title == null || v.title.isEmpty())
			throw new Fault(400, "The name property (0) is missing.");
		for (FileUpload upload : info.Files == null ? new FileUpload[0] : info.Files)
		{
			StoredFile f = new StoredFile();
			f.id = obj.nextFileId++;
			f.name = upload.Title;
			f.extension = upload.Extension == null ? "" : upload.Extension;
			byte[] bytes = uploads.remove(upload.UploadID);
			f.bytes = bytes == null ? new byte[0] : bytes;
			v.files.add(f);
		}
		v.singleFile = v.files.size() == 1;
		v.checkedOutTo = checkIn ? null : user;
		obj.versions.put(v.number, v);
		objects.put(obj.id, obj);
		return version(user, obj, v);
	}

	private ObjectVersion checkOut(String user, VaultObject obj) throws Fault
	{
		Version latest = obj.latest();
		if (latest.checkedOutTo != null && !latest.checkedOutTo.equals(user))
			throw new Fault(409, "The object is checked out to " + latest.checkedOutTo + ".");
		if (latest.checkedOutTo == null)
		{
			Version v = new Version();
			v.number = latest.number + 1;
			v.title = latest.title;
			v.singleFile = latest.singleFile;
			v.deleted = latest.deleted;
			v.checkedOutTo = user;
			for (StoredFile f : latest.files)
				v.files.add(f.copy());
			obj.versions.put(v.number, v);
			latest = v;
		}
		return version(user, obj, latest);
	}

	private ObjectVersion undoCheckout(String user, VaultObject obj, Version v, boolean force) throws Fault
	{
		if (v != obj.latest() || v.checkedOutTo == null)
			throw new Fault(400, "The object is not checked out.");
		if (!force && !v.checkedOutTo.equals(user))
			throw new Fault(403, "The object is checked out to another user.");
		if (obj.versions.size() > 1)
			obj.versions.remove(v.number);
		else
			v.checkedOutTo = null;
		return version(user, obj, obj.latest());
	}

	private ObjectVersion delete(String user, VaultObject obj, boolean deleted) throws Fault
	{
		Version v = obj.latest();
		if (v.checkedOutTo != null && !v.checkedOutTo.equals(user))
			throw new Fault(409, "The object is checked out to " + v.checkedOutTo + ".");
		v.deleted = deleted;
		return version(user, obj, v);
	}

	/**
	 * The file's bytes. Once the caller's download key is set, X-HMac must be the base64
	 * HMAC-SHA256 of the UTF-8 text "Type/ID/Version/FileID" (as AppletFile computes it).
	 */
	private byte[] download(HttpExchange ex, String user, VaultObject obj, Version v, int fileId) throws Exception
	{
		byte[] key = downloadKeys.get(user);
		if (key != null)
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			String signed = obj.type + "/" + obj.id + "/" + v.number + "/" + fileId;
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(ex.getRequestHeaders().getFirst("X-HMac")))
				throw new Fault(403, "The download's HMAC does not match.");
		}
		return v.file(fileId).bytes;
	}

	private static String escape(String name)
	{
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** The version as the asking user sees it. */
	private static ObjectVersion version(String user, VaultObject obj, Version v)
	{
		ObjectVersion ov = new ObjectVersion();
		ov.Title = v.title;
		ov.ObjVer = new ObjIDAndVer(obj.type, obj.id, v.number);
		ov.DisplayID = String.valueOf(obj.id);
		ov.SingleFile = v.singleFile;
		ov.Deleted = v.deleted;
		ov.ObjectCheckedOut = v.checkedOutTo != null;
		ov.ObjectCheckedOutToThisUser = user.equals(v.checkedOutTo);
		ov.CheckedOutToUserName = v.checkedOutTo;
		ov.Files = new ObjectFile[v.files.size()];
		for (int i = 0; i < ov.Files.length; i++)
		{
			StoredFile f = v.files.get(i);
			ObjectFile of = ov.Files[i] = new ObjectFile();
			of.ID = f.id;
			of.Version = f.version;
			of.Name = f.name;
			of.Extension = f.extension;
			of.EscapedName = escape(f.extension.isEmpty() ? f.name : f.name + "." + f.extension);
			of.Size = f.bytes.length;
			of.LastModified = f.lastModified;
		}
		String extension = v.singleFile && !v.files.get(0).extension.isEmpty() ? "." + v.files.get(0).extension : "";
		ov.EscapedTitleWithID = escape(v.title + " (ID " + obj.id + ")" + extension);
		int range = obj.id / 1000 * 1000;
		ov.PathInIDView = obj.type + "/" + range + "-" + (range + 999) + "/" + obj.id + "/" + (v.checkedOutTo != null ? "C" : "L") + "/" + v.number;
		return ov;
	}
}
