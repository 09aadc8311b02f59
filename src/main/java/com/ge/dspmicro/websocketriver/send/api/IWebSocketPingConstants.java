package com.ge.dspmicro.websocketriver.send.api;

/**
 * Bundle constants not exposed to the customer.
 */
public interface IWebSocketPingConstants {
    
    /**
     * Identifies the route name for WebSocket River
     */
    public static final String SENDER_ROUTE_NAME = "WebSocket River Route";
    
}
