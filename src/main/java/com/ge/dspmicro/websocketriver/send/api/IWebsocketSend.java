package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

/**
 * A river sender that also takes typed websocket requests; WebSocketRiverPing picks one by
 * matching getRiverName() exactly.
 */
public interface IWebsocketSend extends IRiverSend {

    public static final String SERVICE_PID = "com.ge.dspmicro.websocketriver.send";
    
    /**
     * Send a request over the websocket river.
     */
    public UUID send(WebSocketRiverRequest request);
    
}
