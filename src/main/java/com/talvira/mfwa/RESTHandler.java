/*
 * Sends one HTTP request per doMethod call to a path resolved against the applet codebase, and
 * maps the JSON answer to a result class with one ObjectMapper. Headers are set in this order:
 * Accept, the AppletContext authentication info, the caller's headers, then the session cookie;
 * because setRequestProperty overwrites, a later header of the same name replaces an earlier one.
 * An answer outside 2xx becomes a RESTException holding the server's MFWAError and the HTTP
 * status. An I/O failure becomes a RESTException built from MFWAError(e).
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.MFWAError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Calls the vault server's REST API: paths are resolved against the applet's codebase, bodies
 * and answers are JSON.
 */
public class RESTHandler
{
	public static enum HTTPMethod
	{
		GET, POST, PUT, DELETE
	}

	private ObjectMapper om;

	public RESTHandler()
	{
		om = new ObjectMapper();
		// Unknown JSON properties are ignored, so answers with fields that the struct classes do
		// not declare can still be read.
		om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public <T> T doMethod(String path, HTTPMethod method, Object body, Class<T> resultClass) throws RESTException
	{
		// Shorthand with no extra headers.
		return doMethod(path, method, body, resultClass, null);
	}

	/**
	 * Sends the body as JSON (none when null) and reads the answer into resultClass. For
	 * HttpURLConnection.class the open connection is returned, for the caller to read. Any
	 * status outside 2xx throws RESTException.
	 */
	public <T> T doMethod(String path, HTTPMethod method, Object body, Class<T> resultClass, Map<String, String> headers) throws RESTException
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) AppletContext.getCodebase().resolve(path).toURL().openConnection();
			conn.setRequestMethod(method.name());
			conn.setRequestProperty("Accept", "application/json");
			for (Map.Entry<String, String> header : AppletContext.getAuthenticationInfo().entrySet())
				conn.setRequestProperty(header.getKey(), header.getValue());
			if (headers != null)
				for (Map.Entry<String, String> header : headers.entrySet())
					conn.setRequestProperty(header.getKey(), header.getValue());
			if (AppletContext.getAspNetSessionId() != null)
				conn.setRequestProperty("Cookie", "ASP.NET_SessionId=" + AppletContext.getAspNetSessionId());
			if (body != null)
			{
				// setDoOutput must come before getOutputStream. Without a body no output stream is
				// opened, so a call with a null body sends no content.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				om.writeValue(out, body);
				out.close();
			}
			// getResponseCode sends the request and waits for the status; when there is no answer
			// it throws IOException, which ends in the catch below.
			int status = conn.getResponseCode();
			if (status < 200 || status > 299)
				throw new RESTException(readError(conn, status), null);
			// The connection is returned open and unread; the caller owns its input stream and
			// must close it, as AppletFile.download does.
			if (resultClass == HttpURLConnection.class)
				return resultClass.cast(conn);
			InputStream in = conn.getInputStream();
			try
			{
				return om.readValue(in, resultClass);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// Also catches failures while opening, writing and reading, including Jackson mapping
			// errors, which are IOException subclasses.
			throw new RESTException(new MFWAError(e), e);
		}
	}

	/**
	 * The server's MFWAError-shaped answer, with the status of the HTTP answer.
	 */
	private MFWAError readError(HttpURLConnection conn, int status)
	{
		// An error body that cannot be read is logged and replaced by an empty MFWAError, so every
		// answer outside 2xx still gets a message and a status. For example, a 404 with no JSON
		// body gets the message "HTTP 404 " followed by the URL.
		MFWAError error = null;
		InputStream in = conn.getErrorStream();
		try
		{
			if (in != null)
				error = om.readValue(in, MFWAError.class);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (error == null)
			error = new MFWAError();
		if (error.Message == null)
			error.Message = "HTTP " + status + " " + conn.getURL();
		// The status always comes from the HTTP answer and overrides any Status in the body.
		error.Status = status;
		return error;
	}
}
