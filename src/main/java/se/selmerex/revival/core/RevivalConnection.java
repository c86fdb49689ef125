/*
 * Keeps a long-polling HTTP session with a server, and also makes one-shot message posts and file
 * transfers over the same Apache HttpClient. establishSession checks the plan and host, builds the
 * client once through initialize, and starts a thread that runs runSession. That loop posts a
 * queryhost message (register while enrolling, request a session otherwise), waits for the Engine
 * to report a session, and then reposts a header-only body whose socket timeout grows on empty
 * replies and shrinks on timeouts. Replies are split into messages for the message listener, and a
 * "terminate" verb closes the session. terminateSession sets endSessionThread, aborts the current
 * post and joins the thread.
 */
package se.selmerex.revival.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import java.net.HttpURLConnection;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.selmerex.revival.DeviceId;
import se.selmerex.revival.OnRemoteFileCopyListener;
import se.selmerex.revival.OnRevivalMessageListener;
import se.selmerex.revival.RemoteFileCopyInfo;
import se.selmerex.revival.RemoteFileCopyInputStream;
import se.selmerex.revival.RemoteFileCopyResult;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.SystemError;
import se.selmerex.revival.deviceinfo.DeviceInfoTree;
import se.selmerex.revival.enroll.EnrollmentInfo;
import se.selmerex.revival.work.WorkManager;
import se.selmerex.util.FileSystem;
import se.selmerex.util.SelfSignedSSLSocketFactory;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

/**
 * Covers the locale-less toUpperCase applied to the checksum text in downloadFile.
 */
@SuppressLint("DefaultLocale")
class RevivalConnection implements Runnable {

	/**
	 * Codes passed as the first argument of onEvent; values below 0x100 give a severity, and
	 * values from 0x100 up report a connection state change.
	 */
	public static final int EVENT_DEBUG_INFO = 1;
	public static final int EVENT_VERBOSE_INFO = 2;
	public static final int EVENT_GENERAL_INFO = 3;
	public static final int EVENT_GENERAL_WARNING = 4;
	/**
	 * Has the same value 4 as EVENT_GENERAL_WARNING, so a listener receives the same code for
	 * both.
	 */
	public static final int EVENT_GENERAL_ERROR = 4;
	public static final int EVENT_SEVERE_ERROR = 5;
	public static final int EVENT_CONNECTING = 0x100;
	public static final int EVENT_SESSION = 0x101;
	public static final int EVENT_NO_SESSION = 0x102;
	public static final int EVENT_DISCONNECTED = 0x103;
	public static final int EVENT_RECEIVED_REPLY = 0x104;
	public static final int EVENT_TIMEOUT = 0x105;
	public static final int EVENT_REDIRECT = 0x106;
	public static final int EVENT_SESSION_CLOSEONIDLE = 0x107;
	
	/**
	 * Stages held in runSession's queryHostCommand: HAS_SESSION polls for commands,
	 * REQUEST_SESSION sends the key, and REGISTER sends enrollment credentials.
	 */
	private static final int QUERYHOST_HAS_SESSION = 0;
	private static final int QUERYHOST_REQUEST_SESSION = 1;
	private static final int QUERYHOST_REGISTER = 2;
	
	private static final String DEFAULT_SCHEME = "http";
	private static final String SECURE_SCHEME = "https";
	/**
	 * The email domain is appended as the keyword by lookupDestination; the system property
	 * "revival.lookup" can replace this base.
	 */
	private static final String LOOKUP_URI_BASE = "https://lookup.example/api/find?keyword=";
	private static final String HEADER_DOMAIN = "domain";
	private static final String WAKE_LOCK_TAG = "RevivalConnection.WakeLock";
	
	/**
	 * Milliseconds held by the timed wake lock taken before each session connect and after each
	 * session reply.
	 */
	private static final long DEFAULT_WAKE_LOCK_TIMEOUT = 20000;
	
	private OnRevivalMessageListener messageListener = null;
	private OnRevivalConnectionEventListener eventListener = null;
	/**
	 * Created by initialize and cleared by uninitialize; shared by the session thread and by
	 * threads calling sendMessage, uploadFile and downloadFile.
	 */
	private DefaultHttpClient httpClient = null;
	private ThreadSafeClientConnManager connectionManager = null;
	/**
	 * The post in flight on the session thread; terminateSession aborts it so a blocking execute
	 * call returns with an exception.
	 */
	private HttpPost httpPostSession = null;
	private Thread sessionThread = null;
	private ConnectionPlan currentPlan = null;
	private DeviceInfoTree deviceInfoSessionTree = null;
	private EnrollmentInfo enrollmentInfo = null;
	
	/**
	 * Host and path without a scheme; getServerUriWithScheme adds the scheme, and a redirect
	 * replaces this value with parseServerUri output.
	 */
	private String serverUri = null;
	/**
	 * Sent inside the <key> payload when requesting a session; establishSession(String) refuses to
	 * start without it.
	 */
	private String key = null;
	/**
	 * Never null because setDomain maps null to "", so the domain header always gets a string.
	 */
	private String domain = "";
	private boolean initialized = false;
	/**
	 * Set to true by terminateSession. It is also the monitor for the retry wait in runSession, so
	 * terminateSession's notifyAll cuts that wait short.
	 */
	private final AtomicBoolean endSessionThread = new AtomicBoolean(false);
	/**
	 * Not reference counted, so one release undoes any number of acquires made by overlapping
	 * transfers.
	 */
	private WakeLock manualWakeLock = null;
	/**
	 * Set by xmlToMessages when a "terminate" verb arrives, reset at the start of each connection,
	 * and checked after every session reply.
	 */
	private boolean noMoreCommands = false;
	/**
	 * True after a timeout or failed connect while requesting a session; cleared at session start
	 * and once a session is granted.
	 */
	private boolean pendingConnection = false;
	
	public RevivalConnection() {
	}

	public void setMessageListener(OnRevivalMessageListener listener) {
		messageListener = listener;
	}
	
	public void setConnectionEventListener(OnRevivalConnectionEventListener listener) {
		eventListener = listener;
	}
	
	public void setConnectionPlan(ConnectionPlan plan) {
		currentPlan = plan;
	}
	
	public ConnectionPlan getConnectionPlan() {
		return currentPlan;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getServerUri() {
		return serverUri;
	}
	
	public void setDomain(String domain) {
		this.domain = domain == null ? "" : domain;
	}
	
	public String getServerUriWithScheme() throws RevivalException {
		String scheme = DEFAULT_SCHEME;
		String fullUri = serverUri;
		
		if (TextUtils.isEmpty(fullUri)) {
			throw new RevivalException("Server URI must not be empty");			
		} else {
			if(isSecure()) {
				scheme = SECURE_SCHEME;
			}
			
			if(isEnrolling()) {
				fullUri = enrollmentInfo.getServerAddress();
				
				switch(enrollmentInfo.getEnrollmentType()) {
				case EnrollmentInfo.ENROLL_TYPE_COMPANYCODE:
					// Append cc information to the enrollment address
					fullUri += "?cc=" + enrollmentInfo.getCredentials().getUserName();
					break;
				default:
					break;
				}
			}
		}
		
		return scheme + "://" + fullUri;
	}
	
	public boolean isSecure() {
		// Without a plan this is false, so the scheme falls back to http.
		return currentPlan != null && currentPlan.secure;
	}
	
	public boolean isEnrolling() {
		return enrollmentInfo != null;
	}
	
	public void setDeviceInfoTree(DeviceInfoTree tree) {
		deviceInfoSessionTree = tree;
	}
	
	public DeviceInfoTree getDeviceInfoTree() {
		return deviceInfoSessionTree;
	}
	
	/**
	 * The info is stored before the null check, so a null argument also clears enrolling mode
	 * before the throw. The host and domain come from the enrollment data.
	 */
	public void establishSession(EnrollmentInfo enrollmentInfo) throws RevivalException {
		this.enrollmentInfo = enrollmentInfo;
		
		if (enrollmentInfo == null) {
			throw new RevivalException("Enrollment information is missing");
		}
		
		serverUri = enrollmentInfo.getServerAddress();
		setDomain(enrollmentInfo.getCredentials().getDomain());
		
		establishSession();
	}
	
	public void establishSession(String host) throws RevivalException {
		if (TextUtils.isEmpty(key)) {
			throw new RevivalException("No key provided. Can't create session");
		}

		// Clearing the enrollment data makes isEnrolling false, so runSession requests a session
		// with the key instead of registering.
		enrollmentInfo = null;
		serverUri = host;
		
		establishSession();
	}
	
	/**
	 * Needs a plan and a host. initialize does nothing once it has succeeded.
	 */
	private void establishSession() throws RevivalException {
		if (currentPlan == null) {
			throw new RevivalException("No Connection plan has been set. Can't connect to server");
		}
		
		if(serverUri == null || serverUri.length() == 0) {
			throw new RevivalException("No host information provided. Can't connect to server");
		}
		
		initialize();
		// Cleared before the new thread starts, so the thread does not see a previous termination
		// through queryEndSessionThread.
		endSessionThread.set(false);
		sessionThread = new Thread(this);
		sessionThread.start();
	}

	/**
	 * Both the notifyAll and the set happen inside one block on the same monitor, so a waiting
	 * session thread wakes only after the flag is true. Aborting the post makes a blocked execute
	 * throw, and the session thread then sees the end through queryEndSessionThread and leaves
	 * quietly.
	 */
	public synchronized void terminateSession() {
		if(sessionThread != null) {
			try {
				synchronized (endSessionThread) {
					endSessionThread.notifyAll();
					endSessionThread.set(true);
				}
				
				if (!httpPostSession.isAborted())
					httpPostSession.abort();
				
				// Wait for Engine to nil session id if it hasn't already been
				// done
				if (sessionThread.isAlive()) {
					if (!Engine.hasSession()) {
						// Waits up to 200 ms for the Engine to drop the session, releasing this
						// object's monitor during the wait.
						wait(200);
					}
				}
				
				Engine.setSessionId(null);
				// Allows the thread one second to leave runSession before it is interrupted.
				sessionThread.join(1000);
				
				if(sessionThread.isAlive()) {
					onEvent(EVENT_SEVERE_ERROR, "Terminating session thread by force");
					sessionThread.interrupt();
				} else {
					onEvent(EVENT_GENERAL_INFO, "Connection dropped by Engine");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			sessionThread = null;
		}
	}
	
	public synchronized boolean isActive() {
		return sessionThread != null && sessionThread.isAlive();
	}
	
	public synchronized boolean hasPendingConnection() {
		return pendingConnection;
	}
	
	/**
	 * Reconnects to the current serverUri, so a redirect target is kept; it always takes the key
	 * path, so enrolling mode is cleared.
	 */
	public void reestablishSession() throws RevivalException {
		terminateSession();
		establishSession(getServerUri());
	}

	/**
	 * Entry point of the session thread; any exception from runSession is printed and ends the
	 * thread.
	 */
	public void run() {
		try {
			runSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the shared client once, using HTTP/1.1 with plain sockets on 80 and the
	 * SelfSignedSSLSocketFactory on 443. It reads currentPlan, so a plan must be set before any
	 * call. If a step throws, initialized stays false and the next call tries again.
	 */
	private void initialize() {
		if (!initialized) {
			try {
				BasicHttpParams httpParameters = new BasicHttpParams();
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUserAgent(httpParameters, "RevivalEngine/Android");
				
				// Register the default HTTP socket factory and the self signed SSL socket factory
				schemeRegistry.register(new Scheme(DEFAULT_SCHEME, PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme(SECURE_SCHEME, SelfSignedSSLSocketFactory.getSocketFactory(), 443));
				
				connectionManager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
				httpClient = new DefaultHttpClient(connectionManager, httpParameters);
				// With redirects off, a non-200 reply that carries a Location header reaches
				// runSession, which handles the move itself.
				HttpClientParams.setRedirecting(httpClient.getParams(), false);
									
				// Automatic proxy handling
				if(!currentPlan.forceNoProxy) {
					ProxySelectorRoutePlanner proxyPlanner = new ProxySelectorRoutePlanner(httpClient.getConnectionManager()
							.getSchemeRegistry(), ProxySelector.getDefault());
						httpClient.setRoutePlanner(proxyPlanner);
				}
				
				// Change timeout of every request
				httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
						HttpClientConnection connection = (HttpClientConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);
				        // A missing parameter gives 0, which means no read timeout.
				        int timeout = request.getParams().getIntParameter(HttpConnectionParams.SO_TIMEOUT, 0);			        		        
				        connection.setSocketTimeout(timeout);
					}
				});
					
				// Avoid autoclose of our connection
				httpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {					
					@Override
					public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
						return Long.MAX_VALUE;
					}
				});
				
				// Tell the client not to close the connection
				httpClient.setReuseStrategy(new ConnectionReuseStrategy() {
					public boolean keepAlive(HttpResponse response, HttpContext context) {
						return shouldKeepAlive((AbstractHttpMessage)response);
					}
				});
				
			} catch (Exception e) {
				onEvent(EVENT_SEVERE_ERROR, "An error occured while initializing Revival Connection object: " + e.getMessage());
				return;
			}
			initialized = true;
		}
	}

	/**
	 * Stops the session, shuts down the pool and releases the manual wake lock; clearing
	 * initialized makes the next use build a new client.
	 */
	public void uninitialize() {
		terminateSession();

		if (connectionManager != null) {
			try {
				connectionManager.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				connectionManager = null;
			}
		}

		releaseManualWakeLock();
		httpPostSession = null;
		httpClient = null;
		manualWakeLock = null;
		initialized = false;
	}

	@SuppressWarnings("deprecation")
	private void acquireManualWakeLock() {
		// A zero timeout selects the shared manual lock.
		acquireWakeLock(0);
	}
	
	@SuppressWarnings("deprecation")
	private void acquireWakeLock(long timeout) {
		PowerManager powerManager = (PowerManager)Engine.getInstance().getContext().getSystemService(Context.POWER_SERVICE);
		
		if(powerManager != null) {
			if(timeout != 0) {
				WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG + " - Timeout");
				wl.acquire(timeout);
			} else {
				if (manualWakeLock == null) {
					manualWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
					manualWakeLock.setReferenceCounted(false); // uninitialize may release it while a transfer holds it
				}
	
				manualWakeLock.acquire();
			}
		}
	}

	private void releaseManualWakeLock() {
		if (manualWakeLock != null) {
			if (manualWakeLock.isHeld()) {
				manualWakeLock.release();
			}
		}
	}

	/**
	 * Returns the retry wait in milliseconds. After a success it is the plan interval. After every
	 * connectRetries failures it becomes reconnectDelay seconds, optionally multiplied by the
	 * number of failed rounds and capped at reconnectDelayMax seconds. Example: retries 3, delay
	 * 30, increment on, max 300: at 6 failures 30*2=60, giving 60000 ms; at 4 failures the current
	 * value is kept.
	 */
	private int getNextConnectInterval(int currentInterval, EngineCounters counters) {
		int newInterval = currentInterval;

		if (counters.failedSinceLastConnected == 0) {
			newInterval = currentPlan.interval;
		} else {
			if (currentPlan.connectRetries > 0 && (counters.failedSinceLastConnected % currentPlan.connectRetries) == 0) {
				if (currentPlan.reconnectDelay > 0) {
					newInterval = currentPlan.reconnectDelay;

					if (currentPlan.incrementOnReconnectDelay) {
						newInterval *= (counters.failedSinceLastConnected / currentPlan.connectRetries);

						// The cap is compared before the conversion to milliseconds, so
						// reconnectDelayMax is in seconds.
						if (newInterval > currentPlan.reconnectDelayMax) {
							newInterval = currentPlan.reconnectDelayMax;
						}
					}

					if (newInterval > 0) {
						newInterval *= 1000;
						
						if (newInterval != currentInterval) {
							int seconds = newInterval / 1000;
							onEvent(EVENT_GENERAL_INFO, "Connection retry interval set to " + String.valueOf(seconds) + " seconds ("
									+ String.valueOf(seconds / 60) + " minutes)");
						}
					} else {
						newInterval = currentInterval;
					}
				}
			}
		}

		return newInterval;
	}

	/**
	 * The outer loop makes one connection per pass, and the inner loop reposts the same HttpPost
	 * on that connection until an error, a lost session or the end of the session.
	 */
	private void runSession() throws RevivalException {
		EngineCounters counters = Engine.getCounters();
		boolean keepAlive = true;
		boolean redirect = false;
		int heartbeat;
		int retryWaitInterval;
		int queryHostCommand; // 0 = hasSession, 1= requestSession, 2 = register
		RevivalMessage messageToSend = new RevivalMessage(RevivalIdentifier.ENGINE, RevivalIdentifier.SERVER_DEFAULT);
		HttpParams httpConnectionSessionParams;

		pendingConnection = false;
		
		messageToSend.setDeviceId(Engine.getDeviceId());
		messageToSend.setVerb("queryhost");
		messageToSend.setWantReply(true);
		// The domain is read when the message is rendered, so a domain changed by
		// lookupDestination is still used.
		messageToSend.setOnRenderMessageListener(new RevivalMessage.OnRenderMessageListener() {			
			@Override
			public String getDomain() {
				return domain;
			}
		});
		
		if(isEnrolling()) {
			queryHostCommand = QUERYHOST_REGISTER;
			
			// Look up destination information based on email address
			if(enrollmentInfo.getEnrollmentType() == EnrollmentInfo.ENROLL_TYPE_APPENROLL) {
				try {
					lookupDestination(enrollmentInfo);
				} catch (Exception e) {
					onEvent(EVENT_GENERAL_ERROR, e.getMessage());
					return;
				}
				
				// Store host and domain values
				serverUri = enrollmentInfo.getServerAddress();
				setDomain(enrollmentInfo.getCredentials().getDomain());
			}
			
			messageToSend.setPayload(enrollmentInfo.toCredentialsXml(), -1, 0);
		} else {
			queryHostCommand = QUERYHOST_REQUEST_SESSION;
			// The device info XML is appended only when the tree renders and yields non-null XML.
			String payload = "<key>" + key + "</key>";
			
			// Append any device info tree
			if (deviceInfoSessionTree != null) {
				if (deviceInfoSessionTree.render()) {
					String deviceInfoXml = deviceInfoSessionTree.toXml();

					if (deviceInfoXml != null) {
						payload += deviceInfoXml;
					}
				}
			}
			
			messageToSend.setPayload(payload, -1, 0);
		}

		// The backoff starts at the plan interval, with counters cleared for this session.
		retryWaitInterval = currentPlan.interval;
		counters.reset();

		sessionLoop:
		while (keepAlive) {
			ByteArrayEntity messageEntity;
			boolean keepQueryHostCommand = false;
			
			acquireWakeLock(DEFAULT_WAKE_LOCK_TIMEOUT);
			// Cleared so Engine.hasSession stays false until the server grants a new session for
			// this connection.
			Engine.setSessionId(null);
			heartbeat = currentPlan.heartbeatDefault;
			// The byte entity can be sent repeatedly, so the inner loop reposts the same body
			// until a session swaps it.
			messageEntity = new ByteArrayEntity(messageToSend.toXml());
			httpPostSession = new HttpPost(getServerUriWithScheme());
			httpPostSession.setHeader("Connection", "Keep-Alive");
			httpPostSession.setHeader("Persist", getServerUri());
			httpPostSession.setHeader(HEADER_DOMAIN, domain);
			httpPostSession.setEntity(messageEntity);

			httpConnectionSessionParams = httpClient.getParams();
			// Both values are in seconds in the plan; the connect timeout applies to the whole
			// client.
			HttpConnectionParams.setConnectionTimeout(httpConnectionSessionParams, currentPlan.sessionTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpConnectionSessionParams, heartbeat * 1000);

			// Session loop
			noMoreCommands = false;
			onEvent(EVENT_CONNECTING, "");

			while (keepAlive) {
				try {
					// Heartbeat is in seconds. While polling, 60 seconds are added for command
					// lookup; example: heartbeat 600 sends rtimeout 600 and reads with a 660 s
					// timeout.
					int socketTimeout = heartbeat;
					
					if (queryHostCommand == QUERYHOST_HAS_SESSION) {
						String message = "Waiting for command";

						if (!currentPlan.closeOnIdle) {
							message += " [" + String.valueOf(heartbeat / 60) + " minutes interval]";
						}

						onEvent(EVENT_GENERAL_INFO, message);
						// Add a minute to timeout interval for command lookup
						socketTimeout += 60;
					}

					HttpConnectionParams.setSoTimeout(httpPostSession.getParams(), socketTimeout * 1000);

					// Tell the server the current heartbeat interval
					httpPostSession.setHeader("rtimeout", String.valueOf(heartbeat));
					httpPostSession.setHeader("nwtype", NetworkConnection.getLastKnownNetworkType());
					httpPostSession.setHeader("dsup", String.valueOf(Engine.getSupports()));
					
					HttpResponse httpResponse = httpClient.execute(httpPostSession);
					InputStream inputStream = httpResponse.getEntity().getContent();
					// An unknown length comes back as -1, and then the bytes are neither counted
					// nor parsed.
					long read = httpResponse.getEntity().getContentLength();
					
					acquireWakeLock(DEFAULT_WAKE_LOCK_TIMEOUT);

					if (read > 0) {
						counters.bytesReceived += read;
						onEvent(EVENT_RECEIVED_REPLY, "Received reply from server [" + String.valueOf(read) + " bytes read]");
					}

					StatusLine statusLine = httpResponse.getStatusLine();
					
					if (statusLine != null) {
						// A non-empty Location replaces serverUri and flags a redirect; an invalid
						// one only logs a warning. Both cases end this connection. A server error
						// during registration ends the session.
						if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
							Header redirectLocation = httpResponse.getFirstHeader("location");
							
							if(redirectLocation != null) {
								String location = redirectLocation.getValue();
								
								if(!TextUtils.isEmpty(location)) {									
									try {
										serverUri = parseServerUri(location);
										redirect = true;
									} catch (URISyntaxException e) {
										onEvent(EVENT_GENERAL_WARNING, "Redirect uri '" + location + "' is not valid: " + e.getMessage());
									}
									
									break;
								}
							}
							
							onEvent(EVENT_GENERAL_WARNING, "Server returned error: " + statusLine.getReasonPhrase());
							
							if (queryHostCommand == QUERYHOST_REGISTER) {
								keepAlive = false;
							}
							
							break;
						}
					}
					
					// Got response. Let's parse some xml
					if (read > 0) {
						// A reply that cannot be parsed drops this connection and triggers a
						// reconnect.
						if (!xmlToMessages(inputStream)) {
							break;
						}
					}
					
					// Releases the connection to the pool before the next post.
					httpResponse.getEntity().consumeContent(); // Ensure the connection gets released to the manager
					
					// Check if there are additional commands pending
					if(noMoreCommands) {
						onEvent(EVENT_SESSION_CLOSEONIDLE, "No more commands. Closing session");
						break sessionLoop;
					}
					
					switch (queryHostCommand) {
					// A reply while polling resets the failure count. An empty reply counts as
					// idle, and the heartbeat grows by the step up to the maximum; example:
					// default 300, step 120, max 600 gives 300, 420, 540, 600.
					case QUERYHOST_HAS_SESSION:
						counters.failedSinceLastConnected = 0;

						// Check if we have no bytes recieved from server. If
						// so, it is time to increase timeout if possible
						if (read == 0) {
							if (currentPlan.closeOnIdle) {
								if (!WorkManager.getInstance().hasMoreWork()) {
									WorkManager.getInstance().synthesizeNoMoreWork(true);
								}
							}

							if (currentPlan.heartbeatStep != 0 && heartbeat != currentPlan.heartbeatMax) {
								String message = "Increasing interval";

								heartbeat += currentPlan.heartbeatStep;

								if (heartbeat >= currentPlan.heartbeatMax) {
									heartbeat = currentPlan.heartbeatMax;
									message += ". Maximum interval has been reached";
								}

								onEvent(EVENT_GENERAL_INFO, message);
							}
						}
						
						break;
					case QUERYHOST_REQUEST_SESSION:
						// Gives the Engine 10 s to record the session granted by the reply. On
						// success the body becomes just the XML header and later posts poll;
						// otherwise the failure is counted and the hasSession check below
						// reconnects.
						if (Engine.waitForSession(10 * 1000)) {
							messageEntity = new ByteArrayEntity(Engine.getRevivalXmlHeader(true).getBytes());	
							httpPostSession.setEntity(messageEntity);
							heartbeat = currentPlan.heartbeatDefault;
							pendingConnection = false;
							onEvent(EVENT_SESSION, "");
							queryHostCommand = QUERYHOST_HAS_SESSION;
						} else {
							counters.failedSession();
						}
						
						break;
					case QUERYHOST_REGISTER:
						// Registration ends after its first reply.
						keepAlive = false;
						break;
					}
					
					if (!keepAlive)
						break;

					// A session dropped while replies were processed ends this connection.
					if (!Engine.hasSession()) {
						break;
					}
				} catch (SocketTimeoutException e) {
					if (queryHostCommand == QUERYHOST_HAS_SESSION) {
						String message = "Interval timeout";

						if (heartbeat != currentPlan.heartbeatMin) {
							heartbeat -= currentPlan.heartbeatStep;

							if (heartbeat <= currentPlan.heartbeatMin) {
								heartbeat = currentPlan.heartbeatMin;
								message += ". Minimum interval has been reached";
							} else {
								message += ". Decreasing interval";
							}
						}

						onEvent(EVENT_GENERAL_INFO, message);
					} else {
						onEvent(EVENT_TIMEOUT, "");

						if (queryHostCommand == QUERYHOST_REGISTER) {
							keepAlive = false;
						}

						counters.failedConnect();
						pendingConnection = true;
						// Break out to the main loop
						break;
					}
				} catch (Exception e) {
					// Returns true when terminateSession ran or this thread is no longer the
					// session thread; the loop then ends without an error event.
					boolean notEnded = !queryEndSessionThread();

					// If the HttpPost request got aborted as part of a call to terminateSession, ignore the error
					keepAlive = notEnded;

					if (keepAlive) {
						String message;

						if (Engine.hasSession()) {
							message = "Session lost: " + e.getMessage();
							Engine.setSessionId(null);
						} else {
							// We are not connected to server
							if(queryHostCommand == QUERYHOST_REQUEST_SESSION) {
								message = "Failed to establish session: " + e.getMessage();
								e.printStackTrace();
								pendingConnection = true;
							} else {
								keepAlive = false;
								message = ResourceLocator.getString("enrollment_failed") + ": " + e.getMessage();
							}							
							counters.failedConnect();
						}

						onEvent(EVENT_GENERAL_ERROR, message);
					}
					
					// Break out to the main loop
					break;
				}
			}

			// Aborting releases the connection before the next pass. After a redirect,
			// company-code enrollment becomes server enrollment at the new address, so "?cc=" is
			// not appended again.
			if (keepAlive) {
				try {
					if (!httpPostSession.isAborted()) {
						httpPostSession.abort();
					}
					
					if(redirect) {
						redirect = false;
						
						if(isEnrolling()) {
							if(enrollmentInfo.getEnrollmentType() == EnrollmentInfo.ENROLL_TYPE_COMPANYCODE) {
								// Strip off query if any to prevent 'cc=' from being appended
								enrollmentInfo.setEnrollmentType(EnrollmentInfo.ENROLL_TYPE_SERVER);
								enrollmentInfo.setServerAddress(serverUri);
							}
						}
						
						onEvent(EVENT_REDIRECT, serverUri);
						// Retry the same query host command at the new destination
						keepQueryHostCommand = true;
					}
				} catch (Exception e) {
					// Not much we can/shall do. Should not happen anyways
					e.printStackTrace();
				} finally {					
					if (!isEnrolling()) {
						// HTTP request aborts occur immediately, so let's wait a
						// little before reconnecting
						synchronized (endSessionThread) {
							retryWaitInterval = getNextConnectInterval(retryWaitInterval, counters);
							
							try {
								endSessionThread.wait(retryWaitInterval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Checked again after the wait, since termination may have happened during it.
					if (!queryEndSessionThread()) {
						keepAlive = true;
					} else {
						keepAlive = false;
					}
				}
			}
			
			// Every new connection except a redirect goes back to REQUEST_SESSION, keeping the
			// payload built before the loop.
			if (!keepQueryHostCommand) {
				queryHostCommand = QUERYHOST_REQUEST_SESSION;
			}
		}
	}

	/**
	 * Resolves the server from the part of the email address after '@' through a JSON lookup that
	 * must return both "host" and "domain". The host loses its scheme, then gets "/" if it has no
	 * slash and "revival" if it ends in a slash; example: "srv" becomes "srv/revival", while
	 * "srv/api" stays as it is. A 400 or 404 reply becomes a translated message.
	 */
	private void lookupDestination(EnrollmentInfo enrollmentInfo) throws RevivalException {
		String emailAddress = enrollmentInfo.getCredentials().getUserName();
		HttpURLConnection httpsURLConnection = null;
		Context context = RevivalApplication.getContext();
		
		if (TextUtils.isEmpty(emailAddress) || !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
			throw new RevivalException(ResourceLocator.getString(context, "invalid_email_address"));
		}
		
		try {
			// This local variable shadows the domain field, so the field is left unchanged here
			// and runSession copies the value afterwards.
			String domain = emailAddress.substring(emailAddress.indexOf('@') + 1);
			String uri = System.getProperty("revival.lookup", LOOKUP_URI_BASE) + domain;
			URL url = new URL(uri);
			
			httpsURLConnection = (HttpURLConnection) url.openConnection();
			httpsURLConnection.setRequestMethod("GET");
			httpsURLConnection.setRequestProperty("Accept-Language", Engine.getLocaleAsString());
			httpsURLConnection.setRequestProperty("Content-type", "application/json");
			httpsURLConnection.connect();
			
			switch(httpsURLConnection.getResponseCode()) {
			case HttpStatus.SC_OK:
				String jsonString;
				InputStream lookupInputStream = httpsURLConnection.getInputStream();
				int read;
				int expected = httpsURLConnection.getContentLength();
				int totalRead = 0;
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				
				while((read = lookupInputStream.read(buffer, 0, buffer.length)) > 0) {
					outputStream.write(buffer, 0, read);
					totalRead += read;
				}
				
				// An unknown length (-1) skips this check.
				if(expected >= 0 && totalRead < expected) {
					throw new RevivalException("premature EOF while reading response from lookup service");
				}
				
				lookupInputStream.close();
				jsonString = outputStream.toString("UTF-8");
				JSONObject jsonObject = new JSONObject(jsonString);
				String host = jsonObject.optString("host");
				
				if(TextUtils.isEmpty(host)) {
					throw new RevivalException("Mandatory host object missing in response");
				}
				
				domain = jsonObject.optString("domain");
				
				if(TextUtils.isEmpty(domain)) {
					throw new RevivalException("Mandatory domain object missing in response");
				}
				
				host = Util.RemoveUriScheme(host);
				
				if(host.lastIndexOf('/') == -1) {
					host += "/";
				}
				
				if(host.charAt(host.length() - 1) == '/') {
					host += "revival";
				}
				
				enrollmentInfo.setServerAddress(host);
				enrollmentInfo.getCredentials().setDomain(domain);
				
				break;
			default:
				String errorMessage = ResourceLocator.getString(context, "unknown_error_occured");
				
				switch(httpsURLConnection.getResponseCode()) {
				case HttpStatus.SC_BAD_REQUEST:
					throw new RevivalException(SystemError.Rest.translate(context, SystemError.Rest.KEYWORD_NOT_SPECIFIED, errorMessage));
				case HttpStatus.SC_NOT_FOUND:
					throw new RevivalException(SystemError.Rest.translate(context, SystemError.Rest.KEYWORD_NOT_FOUND, errorMessage));
				default:
					throw new RevivalException(errorMessage);
				}
			}
		} catch(RevivalException e) {
			// RevivalException passes through unchanged; any other error is wrapped.
			throw e;
		} catch(Exception e) {
			throw new RevivalException(e);
		} finally {
			if(httpsURLConnection != null) {
				try {
					httpsURLConnection.disconnect();
					httpsURLConnection = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void sendMessage(RevivalMessage message) throws RevivalException {
		sendMessage(message, false);
	}
	
	/**
	 * Sends one message on a separate POST with Connection: Close and a 60 s read timeout, holding
	 * the manual wake lock. A non-200 reply throws. Reply messages are dispatched just as in the
	 * session, and a "terminate" verb here sets the noMoreCommands flag that the session loop
	 * reads. Every error comes out wrapped in a RevivalException.
	 */
	public void sendMessage(RevivalMessage message, boolean wasPending) throws RevivalException {
		HttpPost httpPost;
		HttpResponse httpResponse = null;
		EngineCounters counters;
		
		try {
			acquireManualWakeLock();
			initialize();
			httpPost = new HttpPost(getServerUriWithScheme());
			httpPost.setHeader("Connection", "Close");
			httpPost.setHeader(HEADER_DOMAIN, domain);
			byte[] ba;
			
			if(wasPending) {
				ba = message.toXmlForPendingMessage(true);
			} else {
				ba = message.toXml();
			}
			
			httpPost.setEntity(new ByteArrayEntity(ba));
			HttpParams httpParameters = httpPost.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, currentPlan.sessionTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
			httpResponse = httpClient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();
			long read = httpResponse.getEntity().getContentLength();
			
			if (read > 0) {
				counters = Engine.getCounters();
				counters.bytesReceived += read;
				onEvent(EVENT_RECEIVED_REPLY, "Received reply from server [" + String.valueOf(read) + " bytes read]");
			}
			
			StatusLine statusLine = httpResponse.getStatusLine();
			
			if (statusLine != null) {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					throw new RevivalException(statusLine.getReasonPhrase());
				}
			}
			
			// Got response. Let's parse some xml
			if (read > 0) {
				xmlToMessages(inputStream);
			}
		} catch (Exception e) {
			throw new RevivalException(e);
		} finally {
			if (httpResponse != null) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			releaseManualWakeLock();
		}
	}
	
	/**
	 * Requires both names, an existing non-empty local file and an active session. The file's
	 * CRC32 and the device and session identity go in headers, and the body is streamed through
	 * RemoteFileCopyInputStream so the listener sees progress. When the user cancels, the error is
	 * swallowed and the method returns normally after logging the cancel.
	 */
	public void uploadFile(String remoteFileName, String localFileName, boolean overwrite, OnRemoteFileCopyListener listener) throws RevivalException {
		RemoteFileCopyInputStream copyStream = null;
		EngineCounters counters;
		HttpPost httpPost;
		HttpResponse httpResponse = null;
		
		counters = Engine.getCounters();
		
		if(TextUtils.isEmpty(remoteFileName) || TextUtils.isEmpty(localFileName)) {
			throw new RevivalException("Remote file name and/or local file name must be supplied");
		}
		
		if(!FileSystem.fileExists(localFileName)) {
			throw new RevivalException("Local resource \"" + localFileName + "\" not found");
		}
		
		long size = FileSystem.getFileSize(localFileName);
		
		if(size == 0) {
			throw new RevivalException("Local resource is of zero length");
		}
		
		if(!Engine.hasSession()) {
			throw new RevivalException("Can not upload resource: Device has no session with server");
		}
		
		try {
			acquireManualWakeLock();
			long checksum = Util.crc32FromInputStream(new FileInputStream(localFileName));
			// The remote name is URL-encoded and appended as a path segment of the server URI.
			String uri = getServerUriWithScheme() + "/" + URLEncoder.encode(remoteFileName, "UTF-8");
			
			initialize();
			httpPost = new HttpPost(uri);
			httpPost.setHeader("Connection", "Close");
			httpPost.setHeader(HEADER_DOMAIN, domain);
			httpPost.addHeader("uid", Engine.getDeviceId().getId());
			httpPost.addHeader("uidtype", DeviceId.idTypeToString(Engine.getDeviceId().getIdType()));
			httpPost.addHeader("imuid", Engine.getDeviceId().getImmutableUniqueId());
			httpPost.addHeader("sid", Engine.getSessionId());
			httpPost.addHeader("checksum", String.valueOf(checksum));
			httpPost.addHeader("overwrite", overwrite ? "true" : "false");
			
			copyStream = new RemoteFileCopyInputStream(new FileInputStream(localFileName), listener);
			httpPost.setEntity(new InputStreamEntity(copyStream, size));
			HttpParams httpParameters = httpPost.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, currentPlan.sessionTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
			
			onEvent(EVENT_GENERAL_INFO, "Uploading resource \"" + localFileName + "\" to \"" + remoteFileName + "\"");
			
			if(listener != null) {
				listener.onFileCopyStart((int)size, true);
			}
			
			httpResponse = httpClient.execute(httpPost);
						
			counters.bytesReceived += (int)httpResponse.getEntity().getContentLength();
			StatusLine statusLine = httpResponse.getStatusLine();
			
			if (statusLine != null) {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					throw new RevivalException(statusLine.getReasonPhrase());
				}
			}
			
			counters.bytesSent += (int)size;
			onEvent(EVENT_GENERAL_INFO, "Success: " + String.valueOf(size) + " bytes written");
			
			if(listener != null) {
				listener.onFileCopyEnd();
			}
		} catch (Exception e) {
			if(copyStream != null && copyStream.isCanceled()) {
				return;
			}
			
			if(listener != null) {
				listener.onFileCopyError(e.getMessage(), -1);
			}
			
			throw new RevivalException(e);
		} finally {
			if (httpResponse != null) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(copyStream != null && copyStream.isCanceled()) {
				onEvent(EVENT_GENERAL_INFO, "Upload canceled by user");
			}
			
			releaseManualWakeLock();
		}
	}
	
	/**
	 * Never throws; a failure is returned inside the result. CHUNKED fetches 1 MB ranges and can
	 * resume from offset, OVERWRITE allows writing over an existing local file, and EXTERNAL
	 * treats remoteFilePath as a full URL sent without identity headers. On failure, info.offset
	 * keeps the progress so a chunked retry resumes.
	 */
	public RemoteFileCopyResult downloadFile(RemoteFileCopyInfo info, OnRemoteFileCopyListener listener) {
		long checksum = 0;
		long size = 0;
		long offset;
		int bytesReceived = 0;
		HttpResponse httpResponse = null;
		EngineCounters counters;
		RandomAccessFile randomAccessFile = null;
		String tempPath = "";
		boolean delta = false;
		boolean ignoreFileExistence;
		CRC32 crc = new CRC32();
		boolean postCalculateCrc = false;
		boolean downloadSucceeded = false;
		Exception exception = null;
		
		counters = Engine.getCounters();
		
		try {
			if(info == null) {
				throw new RevivalException("FileCopyInfo parameter must not be null");
			}
			
			if(TextUtils.isEmpty(info.remoteFilePath)) {
				throw new RevivalException("Remote file name and path must be supplied");
			}
			
			if(!Engine.hasSession()) {
				throw new RevivalException("Can not download resource: Device has no session with server");
			}
			
			tempPath = info.localFilePath;
			delta = (info.flags & RemoteFileCopyInfo.FLAG_CHUNKED) > 0;
			ignoreFileExistence = (info.flags & RemoteFileCopyInfo.FLAG_OVERWRITE) > 0;
			size = info.size;
			offset = info.offset;
			
			// If the size is zero, we must make sure no delta functions are used
			if(size == 0) {
				delta = false;
			}
			
			// Bytes already on disk are not part of the running CRC, so the checksum is computed
			// from the whole file afterwards.
			if(offset != 0) {
				postCalculateCrc = true;
			}
			
			// An existing file is kept unless OVERWRITE is set; a temp file is used instead, and
			// its path is written back into info.
			if(!ignoreFileExistence && !TextUtils.isEmpty(tempPath)) {
				if(FileSystem.fileExists(tempPath)) {
					tempPath = null;
				}
			}
			
			if(TextUtils.isEmpty(tempPath)) {
				tempPath = FileSystem.createTempFile(RevivalApplication.getContext(), "rvl", ".tmp").getAbsolutePath();
				info.localFilePath = tempPath;
			}
						
			acquireManualWakeLock();
			String uri;
			
			// Flag 4: external resource without domain and authentication headers
			if((info.flags & RemoteFileCopyInfo.FLAG_EXTERNAL) > 0) {
				uri = info.remoteFilePath;
			} else {
				uri = getServerUriWithScheme() + "/" + URLEncoder.encode(info.remoteFilePath, "UTF-8");
			}
			
			randomAccessFile = new RandomAccessFile(tempPath, "rw");
			
			// Resuming appends at the offset; otherwise any old content is truncated.
			if(delta && offset > 0) {
				randomAccessFile.seek(offset);
			} else {
				randomAccessFile.setLength(0);
			}
			
			initialize();
			HttpGet httpGet = new HttpGet(uri);
			httpGet.setHeader("Connection", "Keep-Alive");
			
			if((info.flags & RemoteFileCopyInfo.FLAG_EXTERNAL) == 0) {
				httpGet.setHeader("domain", domain);
				httpGet.addHeader("uid", Engine.getDeviceId().getId());
				httpGet.addHeader("uidtype", DeviceId.idTypeToString(Engine.getDeviceId().getIdType()));
				httpGet.addHeader("imuid", Engine.getDeviceId().getImmutableUniqueId());
				httpGet.addHeader("sid", Engine.getSessionId());
			}
			
			HttpParams httpParameters = httpGet.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, currentPlan.sessionTimeout * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
			
			onEvent(EVENT_GENERAL_INFO, "Downloading resource \"" + info.remoteFilePath + "\"");

			if(delta && offset > 0) {
				onEvent(EVENT_GENERAL_INFO, "Resuming download at " + String.valueOf(Math.round(((float)offset / (float)size) * 100)) + " %");
			}
			
			byte[] buffer = new byte[8192];
			int bytesRead;
			// Counts from the offset, so the value is the total size of the file, not just this
			// run.
			bytesReceived = (int)offset;
			int nextBoundary;
			
			do {
				if(delta) {
					// Request the next chunk of 1 MB
					nextBoundary = bytesReceived + 1048576;
					String range = "bytes=" + bytesReceived + "-";
					
					if(nextBoundary < size) {
						range += String.valueOf(nextBoundary);
					} else {
						// The file ends before the next boundary
						range += String.valueOf(size - 1);
					}
					
					httpGet.removeHeaders("Range");
					httpGet.addHeader("Range", range);
				}
				
				httpResponse = httpClient.execute(httpGet);
				StatusLine statusLine = httpResponse.getStatusLine();
				
				if (statusLine != null) {
					int statusCode = statusLine.getStatusCode();
					
					// 206 is accepted only in chunked mode; otherwise the status must be 200.
					if (!delta || statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
						if(statusCode != HttpStatus.SC_OK) {
							throw new RevivalException(statusLine.getReasonPhrase());
						}
					}
				}
						
				InputStream inputStream = httpResponse.getEntity().getContent();
				
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
					randomAccessFile.write(buffer, 0, bytesRead);
					
					if(!postCalculateCrc) {
						crc.update(buffer, 0, bytesRead);
					}
					
					bytesReceived += bytesRead;
				}
				
				httpResponse.getEntity().consumeContent();
			} while(delta && (size <= 0 || bytesReceived < size));
			
			randomAccessFile.close();
			counters.bytesReceived += bytesReceived;
			
			// A non-zero size is an upper bound on the bytes received.
			if(size != 0 && bytesReceived > size) {
				throw new Exception("Received more bytes that size of file");
			}
			
			if(!postCalculateCrc) {
				checksum = crc.getValue();
			} else {
				try {
					FileInputStream fileInputStream = new FileInputStream(tempPath);
					checksum = Util.crc32FromInputStream(fileInputStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			// An expected checksum of 0 skips verification.
			if(info.checksum != 0 && info.checksum != checksum) {
				throw new Exception("Checksum verification failed on downloaded resource");
			}
			
			onEvent(EVENT_GENERAL_INFO, "Success: " + String.valueOf(bytesReceived) + " bytes read. Checksum: 0x" + Long.toHexString(checksum).toUpperCase());
			downloadSucceeded = true;
		} catch (Exception e) {
			exception = e;
			
			if(info != null) {
				info.offset = bytesReceived;
			}
			
			if(randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				// The partial file is kept only for a chunked download short of its size;
				// otherwise it is deleted and offset reset so a retry starts over.
				if(!delta || (size > 0 && bytesReceived >= size)) {
					FileSystem.deleteFile(tempPath);
					info.offset = bytesReceived = 0;
				}
			}
		} finally {
			if (httpResponse != null) {
				try {
					httpResponse.getEntity().consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			releaseManualWakeLock();
		}
		
		// The path may be a temp file created above, not the requested local path.
		return downloadSucceeded ? new RemoteFileCopyResult(tempPath, size, bytesReceived, checksum) : new RemoteFileCopyResult(tempPath, size, bytesReceived, checksum, 
				new RevivalException(exception));
	}
	
	/**
	 * Also returns true when the caller is not the current session thread, so an old thread left
	 * over from a replaced session, or from one cleared by terminateSession, stops.
	 */
	private boolean queryEndSessionThread() {
		synchronized (endSessionThread) {
			boolean end = endSessionThread.get();

			if (!end) {
				if (!Thread.currentThread().equals(sessionThread)) {
					end = true;
				} else {
					end = false;
				}
			}

			return end;
		}
	}

	/**
	 * The match is case-sensitive, and a reply without a Connection header is not kept alive.
	 */
	private boolean shouldKeepAlive(AbstractHttpMessage httpMessage) {
		boolean keepAlive = false;

		Header connectionHeader = httpMessage.getFirstHeader("Connection");

		if (connectionHeader != null) {
			keepAlive = connectionHeader.getValue().contains("Keep-Alive");
		}

		return keepAlive;
	}

	/**
	 * Returns false and raises an event for an unparsable document, a missing revival element, no
	 * message nodes or any exception. Otherwise it dispatches messages in order on the calling
	 * thread until a "terminate" verb, which sets noMoreCommands and skips the messages after it.
	 */
	private boolean xmlToMessages(InputStream inputStream) {
		try {
			Element revivalElement = Xml.rootElementFromInputStream(inputStream);
			
			if(revivalElement == null) {
				// Reads what is left of the stream after the failed parse and shows at most its
				// first 32 characters.
				String inbound = Util.stringFromInputStream(inputStream, "UTF-8");
				String message = "Invalid xml while parsing inbound data";
				
				if(TextUtils.isEmpty(inbound)) {
					message += " (no source available)";
				} else {
					int len = inbound.length();
					
					if(len > 32) {
						len = 32;
					}
					
					message += " (dumping first bytes): " + inbound.substring(0, len);
				}
				
				onEvent(EVENT_SEVERE_ERROR, message);
				return false;
			}
			
			Element xmlElement = Xml.findFirstElementByName("revival", revivalElement);

			if (xmlElement != null) {
				NodeList messageNodes = xmlElement.getElementsByTagName("message");

				if (messageNodes.getLength() != 0) {
					RevivalMessage receivedMessage;

					for (int i = 0; i < messageNodes.getLength(); i++) {
						receivedMessage = new RevivalMessage();
						receivedMessage.fromXml(messageNodes.item(i));
						onEvent(EVENT_GENERAL_INFO, "Parsed " + (receivedMessage.isReplyMessage() ? "reply-message" : "message") + " with verb \""
								+ receivedMessage.getVerb() + "\"");

						if (receivedMessage.getVerb().equals("terminate")) {
							noMoreCommands = true;
							break;
						} else {
							if (messageListener != null) {
								messageListener.onRevivalMessage(receivedMessage);
							}
						}
					}
				} else {
					onEvent(EVENT_GENERAL_WARNING, "No message nodes found in response");
					return false;
				}
			} else {
				onEvent(EVENT_SEVERE_ERROR, "Unexpected xml response received");
				return false;
			}
		} catch(Exception e) {
			String message = e.getMessage();
			
			if(message == null) {
				message = "Unknown reason";
			}
			
			onEvent(EVENT_SEVERE_ERROR, "Failed to parse inbound message: " + message);
			return false;
		}
		
		return true;
	}
	
	private String parseServerUri(String string) throws URISyntaxException {
		URI uri = new URI(string);
		String retval = string;
		String host = uri.getHost();
		
		if(host != null) {
			int port = uri.getPort();
			
			if(port == -1) {
				String scheme = uri.getScheme();
				
				if(scheme != null) {
					if(scheme.equalsIgnoreCase("https")) {
						port = 443;
					}
				}
			}
			
			if(port != -1) {
				host += ":" + String.valueOf(port);
			}
			
			host += uri.getPath();
			retval = host;
		}
		
		return retval;
	}
	
	/**
	 * Does nothing without a listener; it is called both from the session thread and from threads
	 * calling the transfer methods.
	 */
	private void onEvent(int eventType, String message) {
		if(eventListener != null) {
			eventListener.onRevivalConnectionEvent(eventType, message);
		}
	}
}
