package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.httpclient.api.ClientConfigurationException;
import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for WebSocket requests and their responses
 */
public class WebSocketRiverRequestManager implements Runnable {
	/**
	 * Each pass of the timeout loop aims to last this many milliseconds in total, sleeping for
	 * whatever the scan itself did not use.
	 */
	private static final int THREAD_SLEEP_INTERVAL = 100;
	/**
	 * Lower bound on the sleep so that a slow scan still yields the CPU; for example, a 90 ms scan
	 * still sleeps 25 ms, not 10 ms.
	 */
	private static final int MIN_THREAD_SLEEP_INTERVAL = 25;
	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverRequestManager.class);
   private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	/**
	 * A concurrent map, because the timeout thread iterates it while addRequest, handleResponse
	 * and handlePong add and remove entries from other threads.
	 */
	private Map<UUID, WebSocketRiverRequest> requests;
	private volatile boolean stop;
	private Set<IRiverStatusCallback> callbacks; 
	private String riverName;
	private IWebSocketResponseHandler responseHandler;
	private IWebSocketRiverConfig config;
	private WebSocketContainer clientContainer;
	private Session session;
	/**
	 * Guards only the check and open of the session. Sends and the stop() close read the session
	 * without holding it.
	 */
	private Object sessionLock;
	private IRiverRequestFormatter formatter;
	private Thread timeoutThread;
	private ITokenGetter tokenGetter;
	
	/**
	 * Constructor for WebSocketRiverRequestManager.
	 * @param config - The WebSocket River configuration
	 * @param callbacks - The Set of callbacks that will be notified when a request has been marked as complete
	 * @param formatter - The formatter that builds the request bodies
	 * @param container - The WebSocket container used to connect to the server
	 * @param tokenGetter - Supplies the access token for the connection
	 */
	public WebSocketRiverRequestManager(IWebSocketRiverConfig config, Set<IRiverStatusCallback> callbacks, IRiverRequestFormatter formatter, 
			WebSocketContainer container, ITokenGetter tokenGetter) {
		riverName = config.getName();
		requests = new ConcurrentHashMap<UUID, WebSocketRiverRequest>();
		this.callbacks = callbacks;
		this.responseHandler = new PredixTimeSeriesServiceResponseHandler();
		this.config = config;
		sessionLock = new Object();
		
		this.formatter = formatter;
		this.clientContainer = container;
		this.tokenGetter = tokenGetter;
	}
	
	/**
	 * Add a request to the queue and attempt connecting to the WebSocket endpoint
	 */
	public void addRequest(UUID transferId, WebSocketRiverRequest request) {
		// A null or empty destination URL is rejected before the timeout thread is started or any
		// connection is tried.
		if (config.getDestinationUrl() != null && !config.getDestinationUrl().isEmpty()) {
			start();
			
			synchronized(sessionLock) {
				// A closed session is replaced by a new one, so a dropped connection is reopened
				// on the next request.
				if (session == null || !session.isOpen()) {
					//Connect to the WebSocket server
					try {
						establishSession();
					} catch (TimeoutException e) {
						session = null;
						throw new RiverException (_resources.getString("WebSocketRiverRequestManager.unable_to_connect"), e);
					} catch (InterruptedException e) {
						session = null;
						throw new RiverException(_resources.getString("WebSocketRiverRequestManager.connect_interrupted"), e); 
					} catch (ExecutionException e) {
						session = null;
						throw new RiverException(_resources.getString("WebSocketRiverRequestManager.execution_exception", e.getMessage()), e);
					}
					// openConnection returns quietly without connecting when the zone header name
					// or value is missing, so session can still be null here.
					if (session == null) {
						throw new RiverException(_resources.getString("WebSocketRiverRequestManager.error_connecting"));
					}
				}
			}
			
			if (WebSocketRiverRequest.WebSocketSendType.DATA.equals(request.getType())) {
				String requestBody = formatter.generateRequest(transferId, request.getData());
				// The request is stored before the send, so a response that arrives quickly can
				// still find its id.
				requests.put(transferId, request);
				session.getAsyncRemote().sendObject(requestBody);
			} else if (WebSocketRiverRequest.WebSocketSendType.PING.equals(request.getType())) {
				try {
					// The ping payload is the UUID text. This is 36 ASCII characters, so the
					// character length equals the byte length, and handlePong parses it back.
					ByteBuffer pingContents = ByteBuffer.wrap(transferId.toString().getBytes(StandardCharsets.UTF_8), 0,  transferId.toString().length());
					requests.put(transferId, request);
					session.getAsyncRemote().sendPing(pingContents);
				} catch (IllegalArgumentException | IOException e) {
					throw new RiverException(_resources.getString("WebSocketRiverRequestManager.could_not_send_ping"));
				} 
			}
		} else {
			throw new RiverException(_resources.getString("WebSocketRiverConfigImpl.config.emptyUrl"));
		}
	}
	
	/**
	 * Trigger the open session call in a separate thread and wait for the session to open
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 */
	private void establishSession() throws InterruptedException, ExecutionException, TimeoutException {
		// The connect runs on its own thread so that it can be bounded by config.getTimeout().
		// With 5000 the caller waits at most 5 seconds before getting a TimeoutException.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Object> future = executor.submit(new Callable<Object>() {
			public Object call() throws Exception {
				openConnection();
				return null;
			}
		});
		
		try {
			future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
		} finally {
			// Interrupts a connect that is still running after a timeout, and releases the
			// one-shot executor in every case.
			executor.shutdownNow();
		}
	}

	public void run() {
		while (requests != null && !stop) {
			Date iterationStart = new Date();
			// This is a live view of the concurrent map, so entries removed by finalizeRequest
			// during the scan do not break the iteration.
			Set<UUID> currentRequests = requests.keySet();
			Iterator<UUID> currentRequestsIterator = currentRequests.iterator();
			
			while(currentRequestsIterator.hasNext()) {
				Date now = new Date();
				UUID requestId = currentRequestsIterator.next();
				WebSocketRiverRequest request = requests.get(requestId);
				
				// getTimeout() is compared with the wall clock in epoch milliseconds, so it must
				// be an absolute deadline and not a duration. A request that a reply removed after
				// the iterator returned its id is null here and skipped.
				if (request != null && request.getTimeout() < now.getTime()) {
					//Build error message
					String message;
					// A null session means the connection was never established, so the failure is
					// reported as a connect failure and not as a timed-out reply.
					if (session == null) {
						message = _resources.getString("WebSocketRiverRequestManager.unable_to_connect");
					} else {
						message = _resources.getString("WebSocketRiverRequestManager.timed_out", requestId);
					}
					
					//Notify listeners and remove the request from the queue
					TransferStatus status = new WebSocketRiverTransferStatus(requestId, riverName, -1100, message, TransferStatus.State.FAILED);
					finalizeRequest(status);
				}
			}
			
			Date iterationEnd = new Date();
			long elapsedTime = iterationEnd.getTime() - iterationStart.getTime();
			// Caps elapsedTime so that the sleep below is never shorter than
			// MIN_THREAD_SLEEP_INTERVAL and never negative.
			if (THREAD_SLEEP_INTERVAL - elapsedTime < MIN_THREAD_SLEEP_INTERVAL) {
				elapsedTime = THREAD_SLEEP_INTERVAL - MIN_THREAD_SLEEP_INTERVAL;
			}
			
			try {
				Thread.sleep(THREAD_SLEEP_INTERVAL - elapsedTime);
			} catch (InterruptedException e) {
				// The interrupt is only logged. The loop ends only when stop is set or requests is
				// null.
				_logger.warn(_resources.getString("WebSocketRiverRequestManager.interrupted"));
			}
		}
	}
	
	/** 
	 * Open a connection to the WebSocket server listening for responses
	 */
	private void openConnection() {
		//Set the HTTP headers
		if (config.getZoneHeaderName() == null || config.getZoneHeaderName().isEmpty() || 
				config.getZoneHeaderValue() == null || config.getZoneHeaderValue().isEmpty()) {
			return;
		} else {
			String accessToken;
			try {
				accessToken = tokenGetter.getAccessToken();
			} catch (HttpException e) {
				throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), e);
			} catch (ClientConfigurationException e) {
				throw new RiverException(_resources.getString("WebSocketSendImpl.client_config_error"), e);
			}
			final ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
					.configurator(new PredixTimeSeriesServiceClientConfigurator(config.getDestinationUrl(), 
							config.getZoneHeaderName(), config.getZoneHeaderValue(), accessToken))
					.build();
						
			try {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Opening WebSocket connection to " + config.getDestinationUrl());
				}
				   		
				final URI uri = new URI(config.getDestinationUrl());
				
		      // The connect runs as a privileged action so that it uses this code's own
		      // permissions under a security manager. A RiverException thrown inside it is
		      // unchecked and passes straight through, without being wrapped.
		      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
		      	public Void run() {
			     		try {
							session = clientContainer.connectToServer(new WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager.this), cec, uri);
						} catch (IOException | DeploymentException e) {
							throw new RiverException(e);
						}
					   
		      		return null;
		      	}
		      });
		   } catch (PrivilegedActionException  exc) {
		     	// Unwraps the PrivilegedActionException so that the real cause is attached to the
		     	// RiverException.
		     	throw new RiverException(_resources.getString("WebSocketSendImpl.unable_to_open"), exc.getCause());
		  } catch (URISyntaxException uri_exc) {
		     	throw new RiverException(_resources.getString("WebSocketSendImpl.invalid_url", config.getDestinationUrl()), uri_exc);
		  }
				
			return;
		}  
	}
	
	/**
	 * Mark the request for the status' transfer as complete and notify associated {@link IRiverStatusCallback}s
	 * @param status The status of the completed request
	 */
	private void finalizeRequest(TransferStatus status) {
		// Only the caller that removes the request reports it, so a reply that meets its timeout
		// still gives one status.
		if (requests.remove(status.getTransferUuid()) == null) {
			return;
		}
		// Only 2xx codes are logged as complete. Callbacks are notified for every status,
		// including the -1100 timeouts.
		if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
			_logger.info(_resources.getString("WebSocketRiverRequestManager.transfer_complete", status.getTransferUuid().toString()));
		}
		
		//Notify listeners
		notifyCallbacks(status);
	}
	
	/**
	 * Iterate through the associated callbacks and notify them of a status change 
	 * @param status The request status
	 */
	private void notifyCallbacks(TransferStatus status) {
		// Walks a copy taken under the set's monitor, which guards every bind and unbind.
		Iterator<IRiverStatusCallback> callbackIterator;
		synchronized (callbacks) {
			callbackIterator = new ArrayList<IRiverStatusCallback>(callbacks).iterator();
		}
		while(callbackIterator.hasNext()) {
			IRiverStatusCallback callback = callbackIterator.next(); 
			callback.transferStatusChange(status);
		}
	}
	
	/**
	 * Handle a WebSocket server response.
	 * Responses that do not have an associated {@link WebSocketRiverRequest} are only logged.
	 * @param message The server response
	 */
	public void handleResponse(String message) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("WebSocketRiverRequestManager.response_received", message));
		}
		
		TransferStatus status = responseHandler.handleResponse(message, riverName);
		if (status instanceof WebSocketRiverTransferStatus) {
			WebSocketRiverTransferStatus wsStatus = (WebSocketRiverTransferStatus)status;
			UUID id = wsStatus.getTransferUuid();
			// A reply whose id is not pending, such as one that arrives after its timeout, is
			// logged and otherwise ignored.
			if (requests.containsKey(id)) {
				// A fresh status is built from the handler's result with the same fields before
				// the request is finalized.
				status = new WebSocketRiverTransferStatus(id, wsStatus.getRiverName(), wsStatus.getStatusCode(), wsStatus.getStatusMessage(), wsStatus.getState());
				finalizeRequest(status);
			} else {
				_logger.warn(_resources.getString("WebSocketRiverRequestManager.unknown_id", id));
			}
		}
	}
	
	/**
	 * Close the WebSocket connection, if one exists, and stop the timeoutThread
	 */
	public void stop() {
		if (session != null) {
			try {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("WebSocketSendImpl.shutting_down"));
				}
				session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, _resources.getString("WebSocketSendImpl.close.bundle_stopped")));
	   	} catch (IOException e) {
	   		_logger.error(_resources.getString("WebSocketSendImpl.unable_to_close"));
	   	}
		}
		
		// The flag is set after the close, and the timeout thread only sees it on its next loop
		// check.
		stop = true;
	}
	
	/**
	 * Start the timeoutThread that will handle timing out requests 
	 */
	private synchronized void start() {
		if (timeoutThread == null) {
			timeoutThread = new Thread(this); 
			timeoutThread.start();
		}
	}
	
	/**
	 * Handle Pong messages; the pong data carries the transfer id of the ping request
	 * @param pongMessage - The received pong message
	 */
	public void handlePong(PongMessage pongMessage) {
		// Copies only the remaining bytes of the application data, starting at its current
		// position.
		byte[] bytes = new byte[pongMessage.getApplicationData().remaining()];
		pongMessage.getApplicationData().get(bytes);
		String id = new String (bytes, StandardCharsets.UTF_8);
		
		UUID transferId;
		try {
			// A pong whose payload is not a UUID is logged and dropped.
			transferId = UUID.fromString(id);
		} catch (IllegalArgumentException e) {
			_logger.warn(_resources.getString("WebSocketRiverRequestManager.unknown_id", id));
			return;
		}
		
		if (!requests.containsKey(transferId)) {
			_logger.warn(_resources.getString("WebSocketRiverRequestManager.unknown_id", transferId));
			return;
		}
		
		// A matching pong completes the ping request as a 200 success.
		WebSocketRiverTransferStatus status = new WebSocketRiverTransferStatus(transferId, riverName, WebSocketRiverPing.PING_SUCCESS, null, TransferStatus.State.SUCCESSFUL);
		finalizeRequest(status);
	}
	
}
