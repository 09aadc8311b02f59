package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.eclipse.jetty.websocket.api.UpgradeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint registered while opening a connection to a WebSocket destination
 *
 */
public class WebSocketRiverResponseEndpoint extends Endpoint {
	private WebSocketRiverRequestManager manager;
	private final static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	private final static Logger _logger = LoggerFactory.getLogger(WebSocketRiverResponseEndpoint.class);
	
	/**
	 * Constructor for WebSocketRiverResponseEndpoint. Register the WebSocketRiverRequestManager that will handle WebSocket server responses
	 * @param manager - The WebSocketRiverRequestManager that will handle requests and their responses
	 */
	public WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager manager) {
		this.manager = manager;
	}

	/**
	 * Called upon a new connection being made to a WebSocket server. The WebSocketRiverRequestManager will be registered as the handler for incoming server responses
	 * @see javax.websocket.Endpoint#onOpen(javax.websocket.Session, javax.websocket.EndpointConfig)
	 */
	@Override
	public void onOpen(final Session session, EndpointConfig cfg) {
		_logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_opened", session.getRequestURI().toString()));
	   // Text frames go to handleResponse and pongs go to handlePong, which matches the two send
	   // types of the manager.
	   session.addMessageHandler(new MessageHandler.Whole<String>() {
	        public void onMessage(String text) {
	           manager.handleResponse(text);
	        }
	     });
	   session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
			public void onMessage(PongMessage pongMessage) {
				 manager.handlePong(pongMessage);
			}
	   });
	}
	
	@Override
	public void onClose (Session session, CloseReason reason) {
		// Closing is only logged. The manager detects a closed session through isOpen() on its
		// next request.
		_logger.info(_resources.getString("WebSocketRiverResponseEndpoint.connection_closed", session.getId(), reason.getReasonPhrase()));
	}

	@Override
	public void onError (Session session, java.lang.Throwable err) {
		// An UpgradeException means the HTTP handshake itself was refused, so it is rethrown with
		// the response status code. Other errors are only logged.
		if (err instanceof UpgradeException) {
			UpgradeException ue = (UpgradeException)err;
			throw new RiverException(_resources.getString("WebSocketRiverResponseEndpoint.upgrade_error", ue.getResponseStatusCode()), ue); 
		} else {
			_logger.warn(_resources.getString("WebSocketRiverResponseEndpoint.connection_error", err));
		}
	}	
}
