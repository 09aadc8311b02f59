package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.TransferStatus;

/**
 * The IWebSocketResponseHandler interface defines a method used to process the
 * server response to a websocket message.
 */
public interface IWebSocketResponseHandler {
    
    /**
     * Handle incoming message response.
     * 
     * @param messageStatus
     *            the response message received for a sent message
     * @param riverName
     *            the name of the river the message was sent on
     * @return the river status response
     */
    TransferStatus handleResponse(String messageStatus, String riverName);
}
