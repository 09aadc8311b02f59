/*
 * Turns the Predix Time Series service's JSON reply to a websocket message into a transfer status
 * for the named river. The reply is mapped onto PredixTimeSeriesResponse. Its messageId becomes
 * the transfer UUID and its statusCode picks the state: 202 counts as successful, and every other
 * code counts as failed with its own message.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Handles the responses of the Predix Time Series Service to messages sent over the websocket.
 */
public class PredixTimeSeriesServiceResponseHandler implements IWebSocketResponseHandler {
    private static final int HTTP_SERVICE_UNAVAILABLE = 503;
    private static final int PREDIX_TS_ACCEPTED = 202;
    
    private WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    
    /**
     * The Predix Time Series Service response format looks like this:
     *
     * <pre>
     * {
     *   "statusCode":
     *   "messageId":
     * }
     * </pre>
     *
     * The
     * <code>statusCode</code> value "202" indicates the payload was accepted by the service.
     * 
     * @throws RiverException failure to parse response
     */
    @Override
    public TransferStatus handleResponse(String response, String riverName) throws RiverException {
        // A new mapper is made on each call, so no mapper state is shared between calls.
        final ObjectMapper mapper = new ObjectMapper();
        try {
            // Malformed JSON, or JSON that Jackson cannot map onto the two public fields, throws
            // an IOException, which is handled in the catch below.
            PredixTimeSeriesResponse tsResponse = mapper.readValue(response, PredixTimeSeriesResponse.class);
            // A missing statusCode stays at the int default 0 and a missing messageId stays null,
            // so both fields are required before any status is built.
            if (tsResponse.statusCode == 0 || tsResponse.messageId == null || tsResponse.messageId.isEmpty()) {
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceResponseHandler.invalid_response"));
            }
            else if (tsResponse.statusCode == PREDIX_TS_ACCEPTED) {
                // UUID.fromString needs messageId in UUID text form; anything else raises
                // IllegalArgumentException, which the IOException catch does not handle.
                return new WebSocketRiverTransferStatus(UUID.fromString(tsResponse.messageId), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.success"), TransferStatus.State.SUCCESSFUL);
            }
            else if (tsResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
                return new WebSocketRiverTransferStatus(UUID.fromString(tsResponse.messageId), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.unauthorized"), TransferStatus.State.FAILED);
            }
            else if (tsResponse.statusCode == HTTP_SERVICE_UNAVAILABLE) {
                return new WebSocketRiverTransferStatus(UUID.fromString(tsResponse.messageId), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.failed", tsResponse.messageId), TransferStatus.State.FAILED);
            }
            else {
                // Any other code, such as 400, is reported as failed with both the code and the
                // message ID in the text.
                return new WebSocketRiverTransferStatus(UUID.fromString(tsResponse.messageId), riverName, tsResponse.statusCode, _resources.getString("PredixTimeSeriesServiceResponseHandler.unknown", tsResponse.statusCode, tsResponse.messageId), TransferStatus.State.FAILED);
            }
        }
        catch(IOException e) {
            // The parse error is kept as the cause of the RiverException.
            throw new RiverException(_resources.getString("PredixTimeSeriesServiceResponseHandler.invalid_response"), e);
        }
    }
    
    /**
     * The basic structure of the response for a Predix Time Series Message transfer. 
     */
    public static class PredixTimeSeriesResponse {
        /**
         * Jackson fills these public fields directly, leaving null or 0 when a key is absent.
         */
        public String messageId;
        public int statusCode;
    }
}
