/*
 * Bridges Java and page JavaScript in both directions through the applet's window object. Calls
 * from JavaScript enter through invoke() and invokeCallback() and are queued. A detacher thread
 * hands them to a thread pool, which runs a reflected endpoint method and sends its JSON result
 * back through the callback or error endpoint. Calls from Java go through a dynamic proxy or
 * call() and run one at a time on a single-thread executor. They may wait for a JavaScript
 * callback, which is found by an index in a static map. Values cross in both directions as JSON
 * text written and read by Jackson.
 */
package com.talvira.jsinterop;

import java.applet.Applet;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import netscape.javascript.JSObject;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class JSInterop implements InvocationHandler {

	// The endpoint's names. The js side of the bridge should be responsible for registering them
	// and calling invoke() and invokeCallback() respectively.

	private static final String CALL_ENDPOINT = "MFWAInteropCallEndpoint";
	private static final String CALLBACK_ENDPOINT = "MFWAInteropCBEndpoint";
	private static final String ERROR_ENDPOINT = "MFWAInteropCBErrorEndpoint";

	// -------------------------------------------------------

	private JSObject jso;

	private ErrorReporter errorReporter;

	/**
	 * Cached pool: each queued task gets an idle or new thread, so one blocked task does not stall
	 * the others.
	 */
	private Executor jsExecutor; 

	/**
	 * Single thread, so outgoing calls to JavaScript run strictly one after another in submission
	 * order.
	 */
	private Executor javaExecutor; 

	private Object endpoint;

	/**
	 * Keyed by name only: for an overloaded name, whichever method getMethods() lists last is
	 * kept.
	 */
	private Map<String, Method> methods;

	/**
	 * Moves tasks from jsDetachee into jsExecutor, so invoke() and invokeCallback() only enqueue
	 * work on the calling thread.
	 */
	private Thread jsDetacher;

	private BlockingQueue<Runnable> jsDetachee;

	// ------------------------------------------------- callbacks

	// callback registration
	private static AtomicInteger m_callbackCounter = new AtomicInteger(1);

	/**
	 * Shared by all instances: maps the index sent to JavaScript to the pending call's callbacks;
	 * indexes come from m_callbackCounter, which starts at 1.
	 */
	private static Map<Integer, JavaScriptCallbacks> m_callbacks = Collections.synchronizedMap(new HashMap<Integer, JavaScriptCallbacks>());

	// -------------------------------------------------

	public JSInterop(Applet applet, ErrorReporter errorReporter, Object endpoint) {
		this.endpoint = endpoint;
		this.errorReporter = errorReporter;
		// Window object of the page hosting the applet; every outgoing call goes through it.
		jso = JSObject.getWindow(applet);
		jsExecutor = Executors.newCachedThreadPool();
		javaExecutor = Executors.newSingleThreadExecutor();
		methods = new HashMap<String, Method>();
		// Methods declared by Object itself are skipped, so inherited ones such as wait or
		// getClass cannot be called by name from JavaScript.
		for (Method m : endpoint.getClass().getMethods()) {
			if (m.getDeclaringClass() != Object.class) {
				methods.put(m.getName(), m);
			}
		}
		// Unbounded, so add() never fails when calls arrive faster than the detacher takes them.
		jsDetachee = new LinkedBlockingQueue<Runnable>();
		jsDetacher = new Thread(new Runnable() {
			@Override
			public void run() {
				// Never exits; take() blocks while the queue is empty, and an interrupt is only
				// printed.
				while (true) {
					try {
						jsExecutor.execute(jsDetachee.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		jsDetacher.start();
	}


	/**
	 * Entry point for JavaScript to deliver a result for an earlier call(): the index selects the
	 * registered JavaScriptCallbacks and the type selects which of them runs. The work runs on
	 * jsExecutor while this thread waits for its boolean answer.
	 */
	public boolean invokeCallback(final String szCallbackIndex, final String szCallbackType, final String jsonArgs) 
	{
		// A non-numeric index throws NumberFormatException here, on the calling thread, before
		// anything is queued.
		int callbackIndex = Integer.valueOf(szCallbackIndex);

		// Null when no pending call has this index, for example after call() removed it; the
		// queued task then fails, answers false and reports the error.
		final JavaScriptCallbacks callbacks = m_callbacks.get(callbackIndex);

		// A return value of true means that the plugin has
		// handled the result.

		final BlockingQueue<Object> asyncResult = new ArrayBlockingQueue<Object>(1);

		// The task runs on jsExecutor; the one-slot queue carries its boolean back to the thread
		// waiting below.
		jsDetachee.add(new Runnable() {
			public void run() {
				try {
					int callbackType = Integer.valueOf(szCallbackType);
					boolean result = callbacks.callback(callbackType, jsonArgs);
					asyncResult.put(result);
				} catch (Exception e) {
					try {
						// put() would block forever on a full one-slot queue, so false is stored
						// only if no result is there yet.
						if (asyncResult.isEmpty())
							asyncResult.put(false);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					reportError(e);
				}
			}
		});

		// Stays false if the wait is interrupted.
		boolean result = false;
		try {
			result = (Boolean) asyncResult.take();
		} catch (InterruptedException e) {
		}
		return result;
	}

	/**
	 * Entry point for JavaScript to call an endpoint method; it returns at once, and the work runs
	 * on jsExecutor. jsonArgs is a JSON array of strings, each itself the JSON of one parameter.
	 * The JSON return value goes to the callback endpoint and errors go to the error endpoint,
	 * unless callbackId is empty.
	 */
	public void invoke(final String methodName, final String callbackId, final String jsonArgs) 
	{
		jsDetachee.add(new Runnable() {
			public void run() {
				ObjectMapper om = new ObjectMapper();

				// Only public members are used when reading and writing.
				om.configure(SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
				om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
				// Allow the JavaScript to send back objects with properties not known here;
				// unknown properties are ignored
				om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				Method method = methods.get(methodName);
				if (method == null) {
					// An unknown name is answered through the error endpoint, so the page still
					// gets a reply.
					errorReply(callbackId, new NullPointerException("Method: '" + methodName + "' not found."));
					return;
				}
				ArrayList<Object> parameters = new ArrayList<Object>();
				String[] args;
				try {
					// For a method taking (int, boolean), jsonArgs ["3","true"] gives args "3" and
					// "true", which are read as 3 and true.
					args = om.readValue(jsonArgs, String[].class);
					Class<?>[] parameterTypes = method.getParameterTypes();
					for (int i = 0; i < args.length; i++) {
						Class<?> parameterType = parameterTypes[i];
						parameters.add(om.readValue(args[i], parameterType));
					}
				} catch (Exception e) {
					// Malformed JSON or more arguments than the method has: the method does not run.
					errorReply(callbackId, e);
					return;
				} 

				StringWriter writer = new StringWriter();
				Object returnValue;
				try {
					// A parameter count that does not match makes this throw
					// IllegalArgumentException, which is answered as an error.
					returnValue = method.invoke(endpoint, parameters.toArray());
				} catch (IllegalArgumentException e) {
					errorReply(callbackId, e);
					return;
				} catch (IllegalAccessException e) {
					// Thrown out of the task wrapped by fatal(); no reply is sent.
					throw fatal(e);
				} catch (InvocationTargetException e) {
					// NB: the error does not identify the method call
					try {
						// An MFWAErrorException anywhere in the cause chain lends its status and
						// login flags to the reply; otherwise the status is -1.
						MFWAError errorOld = tryGetMFWAError(e);
						MFWAError error = null;
						if (errorOld == null)
							error = new MFWAError(e.getCause());
						else
							error = new MFWAError(errorOld, e.getCause());
						om.writeValue(writer, error);
					} catch (Exception e1) {
						throw fatal(e1);
					}
					errorCallback(callbackId, writer.toString());
					return;
				}
				try {
					om.writeValue(writer, returnValue);
				} catch (Exception e) {
					throw fatal(e);
				}
				// callback() blocks this task until the call to the callback endpoint completes.
				callback(callbackId, writer.toString());
			}
		});
	}

	/**
	 * Returns an implementation of iproxy whose calls this instance handles; iproxy must be an
	 * interface.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProxy(Class<T> iproxy) {
		// toString, equals and hashCode on the proxy arrive at invoke below and are answered there.
		return (T) Proxy.newProxyInstance(iproxy.getClassLoader(), new Class[] { iproxy }, this);
	}

	/**
	 * Turns a proxy method call into a JavaScript call named namespace.method, waits for it and
	 * converts the result. An Exception value is thrown, void returns null, and anything else is
	 * read from JSON into the return type. For example, an unannotated interface com.example.Api
	 * with getUser() calls "com.example.Api.getUser" synchronously, with callback value true.
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The proxy is built with exactly one interface, so index 0 is iproxy.
		Class<?> iface = proxy.getClass().getInterfaces()[0];
		if (method.getDeclaringClass() == Object.class) {
			// Object's own methods act on the proxy itself and are not sent to JavaScript.
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			// toString gives the interface name and identity hash, for example
			// com.example.Api@1b6d3586.
			return iface.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		String namespace;
		JSNamespace namespaceAnnotation = iface.getAnnotation(JSNamespace.class);
		if (namespaceAnnotation != null) {
			namespace = namespaceAnnotation.value();
		}
		else {
			namespace = iface.getName();
		}

		String methodName;

		JSMethod methodAnnotation = method.getAnnotation(JSMethod.class);
		boolean async;
		boolean callbackValue;
		// JSMethod can rename the call and make it wait for callbacks; without it the call is
		// synchronous and the success callback answers true.
		if (methodAnnotation != null) {
			methodName = methodAnnotation.name();
			async = methodAnnotation.async();
			callbackValue = methodAnnotation.cbValue();
		}
		else {
			methodName = method.getName();
			async = false;
			callbackValue = true;
		}

		// Optional type into which the error callback's payload is read
		Class<?> errorType = null;
		JSErrorType errorAnnotation = method.getAnnotation(JSErrorType.class);
		if(errorAnnotation != null)
			errorType = errorAnnotation.value();

		MFUtilities.println("Calling " + methodName);
		Future<Object> future = call(namespace + "." + methodName, async, callbackValue, errorType, args);
		Object value;
		try {
			// Waits 10 seconds, then logs a possible timeout and waits with no limit, so the call
			// is never abandoned.
			value = future.get(10, TimeUnit.SECONDS);
		}
		catch (TimeoutException ex) {
			System.err.printf("Possible timeout on %s.%s\n", namespace, methodName);
			value = future.get();
		}
		MFUtilities.println(value);
		if (value instanceof Exception) {
			MFUtilities.println("Error");
			// call() returns failures as values rather than as a failed future; they are thrown to
			// the proxy's caller here.
			throw (Exception) value;
		}
		else {
			if (method.getReturnType().equals(void.class)) {
				return null;
			}
			else {
				ObjectMapper om = new ObjectMapper();
				om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
				om.configure(SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
				// A non-void result must be the JSON string returned by JavaScript; it is parsed
				// into the declared return type.
				return om.readValue((String) value, method.getReturnType());
			}
		}
	} 

	/**
	 * Calls a JavaScript method on the Java executor; the future yields the result or an exception.
	 */

	public Future<Object> call(final String methodName, final boolean async, 
			final boolean callbackValue, final Class<?> errorType, final Object... params) {
		System.out.printf("Calling %s\n", methodName);

		// Each call registers its callbacks under a fresh index, passes the index and an async
		// flag to CALL_ENDPOINT, and removes the registration when done. Any exception is caught
		// and returned as a RuntimeException value, so the future itself completes normally.
		FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				try {
					final ObjectMapper jsonMapper = new ObjectMapper();
					jsonMapper.configure(SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
					jsonMapper.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
					// Allow the JavaScript to send back objects with properties not known here;
					// unknown properties are ignored
					jsonMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

					StringWriter writer = new StringWriter();
					// NOTE! Jackson's writeValue() with an array sends an array of proper types
					jsonMapper.writeValue(writer, params);

					System.out.printf("Executing call %s(%s)\n", methodName, writer.toString());
					ArrayList<Object> paramList = new ArrayList<Object>();
					paramList.add(methodName);
					paramList.add(writer.toString()); // pass in the single argument!

					CallbackWrapper okCallback = null, errorCallback = null;
					int callbacksDefined;
					// One slot: the first value stored becomes the call's result.
					final BlockingQueue<Object> asyncResult = new ArrayBlockingQueue<Object>(1);

					if (async) {
						okCallback = new CallbackWrapper(new JSCallback() {
							@Override
							public boolean callback(Object value) {
								MFUtilities.println("Success callback: ", value);
								asyncResult.add(value);
								// cbValue from JSMethod decides whether JavaScript treats the
								// success as handled.
								return callbackValue;
							}
						});

						errorCallback = new CallbackWrapper(new JSCallback() {
							@Override
							public boolean callback(Object error) {
								MFUtilities.println("Error callback: ", error);
								try {
									// Without a JSErrorType the payload is passed on as it came.
									asyncResult.add(new JSError(errorType == null ? error : jsonMapper.readValue(error.toString(), errorType)));
								}
								catch (Exception e) {
									asyncResult.add(e);
								}
								//Return false since we do not want to intercept and inhibit the call to onError
								return false;
							}
						});

						// 1 tells JavaScript that success and error callbacks exist; 0 means only
						// the fatal one does.
						callbacksDefined = 1;
					}
					else {
						okCallback = null;
						errorCallback = null;
						callbacksDefined = 0;
					}

					// Registered in both modes, so an exception reported by JavaScript reaches
					// asyncResult either way.
					CallbackWrapper fatalCallback = new CallbackWrapper(new JSCallback() {
						@Override
						public boolean callback(Object exception) {
							MFUtilities.println("Exception callback: " + exception.toString());
							asyncResult.add(JSException.construct(exception));
							return false;
						}
					});
					JavaScriptCallbacks callbacks = new JavaScriptCallbacks(okCallback, errorCallback, fatalCallback);

					// The first call made gets index 1, so a synchronous call sends [methodName,
					// JSON params, "1", "0"].
					int callbackIndex = m_callbackCounter.getAndIncrement();
					paramList.add(String.valueOf(callbackIndex));
					paramList.add(String.valueOf(callbacksDefined));

					try {
						// Registered before jso.call, so a callback that arrives during the call
						// finds its entry.
						m_callbacks.put(callbackIndex, callbacks);

						// call with method name, parameters as JSON array, callback index and callbacks flag
						Object value = jso.call(CALL_ENDPOINT, paramList.toArray());

						// While waiting here, the single-thread javaExecutor runs no other call.
						if (async) {
							// This assumes that the result arrives at worst via the supplied callbacks
							value = asyncResult.take();
						}
						else {
							// A synchronous result is jso.call's return value, unless the fatal
							// callback already stored an exception during the call.
							Object error = asyncResult.poll();
							if (error != null) {
								// Fetch error value immediately
								value = error;
							}
						}

						System.out.printf("Return value: '%s'\n", value);

						return value;
					}
					finally {
						// Removed on every exit path, so later callbacks for this index find
						// nothing in m_callbacks.
						m_callbacks.remove(callbackIndex);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					return new RuntimeException(e);
				}
			}
		});

		javaExecutor.execute(future);

		return future;
	}

	/**
	 * Sends only the method name and JSON params to CALL_ENDPOINT, with no callback index, and the
	 * future holds jso.call's direct return. Here exceptions fail the future instead of being
	 * returned as values.
	 */
	public Future<Object> callAsync(final String methodName, final Object... params) {
		try {
			System.out.printf("Calling %s\n", methodName);
			FutureTask<Object> future = new FutureTask<Object>(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					try {
						ObjectMapper jsonMapper = new ObjectMapper();
						StringWriter writer = new StringWriter();
						jsonMapper.writeValue(writer, params);
						System.out.printf("Executing call %s(%s)\n", methodName, writer.toString());
						Object value = jso.call(CALL_ENDPOINT, new Object[]{methodName, writer.toString()});
						System.out.printf("Return value: '%s'\n", value);
						return value;
					}
					catch (Exception e) {
						e.printStackTrace();
						throw e;
					}

				}
			});
			javaExecutor.execute(future);
			return future;
		} catch (Throwable t) {
			// Setup failures are rethrown unchanged, checked or not.
			throw rethrow(t);
		}
	}

	/**
	 * Sends (callbackId, value) through CALLBACK_ENDPOINT and waits for it, reporting any failure
	 * to errorReporter; an empty id sends nothing.
	 */
	protected void callback(final String callbackId, final Object returnValue) {
		if (!callbackId.equals("")) {
			Future<Object> future = call(CALLBACK_ENDPOINT, false, true, null, callbackId, returnValue);
			MFUtilities.println("Callback");
			try {
				Object value;
				try {
					value = future.get(10, TimeUnit.SECONDS);
				}
				catch (TimeoutException ex) {
					System.err.printf("Possible timeout on callback\n");
					value = future.get();
				}
				MFUtilities.println(value);
				MFUtilities.println(value);
				if (value instanceof Exception) {
					Exception e = (Exception) value;
					reportError(e);
				}
			}
			catch (Exception e) {
				reportError(e);
			}
		}
	}

	/**
	 * Like callback(), but goes through ERROR_ENDPOINT and neither waits for nor checks the
	 * outcome.
	 */
	protected void errorCallback(final String callbackId, final Object returnValue) {
		if (!callbackId.equals("")) {
			call(ERROR_ENDPOINT, false, true, null, callbackId, returnValue);
		}
	}

	/**
	 * Answers a call that could not be made with the error, so the page does not wait for it.
	 */
	private void errorReply(final String callbackId, Exception e) {
		e.printStackTrace();
		StringWriter writer = new StringWriter();
		try {
			// Status is -1, as for any MFWAError built from a bare Throwable.
			new ObjectMapper().writeValue(writer, new MFWAError(e));
		} catch (Exception e1) {
			throw fatal(e1);
		}
		errorCallback(callbackId, writer.toString());
	}

	/**
	 * Prints and wraps e; callers throw the result to end the current task.
	 */
	public static RuntimeException fatal(Exception e) {
		e.printStackTrace();
		return new RuntimeException(e);
	}

	protected void reportError(Exception e) {
		errorReporter.report(e);
	}

	/**
	 * Trick to rethrow the cause of our exception without having to declare the exception. 
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates as it is; the return type
		// exists only so callers can write throw rethrow(t).
		throw (T) thrown;
	}

	private MFWAError tryGetMFWAError(Throwable t) {
		MFWAError error = null;
		Throwable currentThrowable = t;
		// Stops at the first MFWAErrorException, at the end of the chain, or at a throwable whose
		// cause is itself.
		while ((error == null) && (currentThrowable != null) && (currentThrowable != currentThrowable.getCause())) {
			if (currentThrowable instanceof MFWAErrorException) {
				MFWAErrorException mee = (MFWAErrorException) currentThrowable;
				error = mee.getMFWAError();
			}
			currentThrowable = currentThrowable.getCause();
		}

		return error;
	}
}
