/*
 * Checks the bridge in both directions. javaCallsThePage connects a JSInterop to an AnsweringPage,
 * which answers the synchronous method itself and answers the async one from a separate thread
 * through invokeCallback, covering success, error and fatal answers. thePageCallsJava uses
 * VaultFixture to call Java from the page's side. It checks normal answers, argument-count errors,
 * bursts of calls, and how exceptions and REST failures become error answers that carry a Status.
 */
package com.talvira.jsinterop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.VaultFixture;

import java.applet.Applet;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

public class JSInteropTest
{
	@JSNamespace("Test")
	public interface TestPage
	{
		int add(int a, int b);

		@JSMethod(name = "ask", async = true)
		@JSErrorType(MFWAError.class)
		String ask(String question) throws JSError;
	}

	/** A page whose Test functions answer as JavaScript would, the async one later. */
	static class AnsweringPage extends VaultFixture.Page
	{
		JSInterop interop;

		AnsweringPage() throws Exception
		{
			super("username=test");
		}

		@Override
		public Object call(String endpoint, Object... args)
		{
			try
			{
				// args[1] holds the arguments as JSON array text, and its elements are read in
				// order.
				Iterator<JsonNode> params = om.readTree((String) args[1]).getElements();
				// The synchronous answer is JSON text, so 2 and 3 give "5".
				if (args[0].equals("Test.add"))
					return String.valueOf(params.next().getIntValue() + params.next().getIntValue());
				// args[2] is the callback index that the answer must echo back to invokeCallback.
				final String index = (String) args[2];
				final String question = params.next().getTextValue();
				// The answer comes from another thread after call has returned, as an async page
				// answer does, so ask returns only once the callback arrives.
				new Thread(new Runnable()
				{
					public void run()
					{
						// "ok" answers SUCCESS with a JSON string, "no" answers ERROR with an
						// MFWAError body, and anything else answers FATAL with plain text that is
						// not JSON.
						if (question.equals("ok"))
							interop.invokeCallback(index, String.valueOf(JavaScriptCallbacks.SUCCESS), "\"yes\"");
						else if (question.equals("no"))
							interop.invokeCallback(index, String.valueOf(JavaScriptCallbacks.ERROR), "{\"Status\":7,\"Message\":\"refused\"}");
						else
							interop.invokeCallback(index, String.valueOf(JavaScriptCallbacks.FATAL), "TypeError: boom");
					}
				}).start();
				// Returns null on the async path, since the result arrives only through the
				// callback.
				return null;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void javaCallsThePage() throws Exception
	{
		AnsweringPage page = new AnsweringPage();
		Applet applet = new Applet();
		applet.setStub(page);
		page.interop = new JSInterop(applet, null, new Object());
		TestPage proxy = page.interop.getProxy(TestPage.class);

		// add has no JSMethod annotation, so it runs synchronously, and its "5" answer is read as
		// an int.
		assertEquals(5, proxy.add(2, 3));
		assertEquals("yes", proxy.ask("ok"));
		try
		{
			proxy.ask("no");
			fail("the page's error answer must throw");
		}
		catch (JSError e)
		{
			// The ERROR JSON is read into the JSErrorType class, MFWAError, which the thrown
			// JSError carries.
			assertEquals(7, ((MFWAError) e.getError()).Status);
			assertEquals("refused", ((MFWAError) e.getError()).Message);
		}
		try
		{
			proxy.ask("boom");
			fail("the page's exception must throw");
		}
		catch (JSException e)
		{
			// A FATAL answer becomes an unchecked JSException with the page's text as its message.
			assertEquals("TypeError: boom", e.getMessage());
		}
	}

	@Test
	public void thePageCallsJava() throws Exception
	{
		VaultFixture.Page page = VaultFixture.openPage("alice");

		// A file that does not exist under the vault reports size 0 under its ItemId.
		assertEquals("{\"a\":0}", page.answer("getLocalFileSize", "[[{\"PathInIDView\":\"0\",\"Name\":\"none\",\"ItemId\":\"a\"}]]"));

		// More arguments than the method has: an error answer, not a call with some of them.
		String tooMany = page.answer("setTextInClipboard", "[\"a\", \"b\"]");
		assertTrue(tooMany, tooMany.startsWith("error: "));

		// Calls in quick succession are all answered.
		String[] ids = new String[10];
		// callJava returns an id without waiting; each answer is then awaited by that id, with a
		// timeout of 20000.
		for (int i = 0; i < ids.length; i++)
			ids[i] = page.callJava("getLocalFileSize", "[[]]");
		for (String id : ids)
			assertEquals("answer " + id + ": {}", page.await("answer " + id + ":", 20000));

		String error = page.answer("errorful", "[]");
		assertTrue(error, error.startsWith("error: "));
		// substring(7) skips the seven characters of "error: ", leaving the MFWAError JSON.
		MFWAError thrown = VaultFixture.OM.readValue(error.substring(7), MFWAError.class);
		assertEquals("Test exception", thrown.Message);
		// A plain exception, not a REST answer, carries Status -1.
		assertEquals(-1, thrown.Status);

		// The server answers 404 for an object it does not have; the status reaches the page.
		error = page.answer("checkOut", "[{\"ObjVer\":{\"Type\":0,\"ID\":9999,\"Version\":1}}]");
		assertTrue(error, error.startsWith("error: "));
		MFWAError rest = VaultFixture.OM.readValue(error.substring(7), MFWAError.class);
		assertEquals(404, rest.Status);
		// The server's login flag comes through with the 404 in the same error.
		assertTrue(rest.IsLoggedToApplication);
	}
}
