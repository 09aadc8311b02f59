package com.ge.dspmicro.websocketriver.send.api;

/**
 * Interface defining access to WebSocket River configuration properties.
 */
public interface IWebSocketRiverConfig {
    /**
     * Configuration property keys. WebSocketRiverConfigImpl uses PROPKEY_RIVER_NAME and
     * PROPKEY_DESTINATION_URL as the property named in ConfigurationException and in the
     * empty-value warning, so renaming a key changes what configuration errors report.
     */
    static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.websocketriver.send.river.name";
    static final String PROPKEY_DESTINATION_URL = "com.ge.dspmicro.websocketriver.send.destination.url";
    static final String PROPKEY_ZONE_HEADER_NAME = "com.ge.dspmicro.websocketriver.send.header.zone.name";
    static final String PROPKEY_ZONE_HEADER_VALUE = "com.ge.dspmicro.websocketriver.send.header.zone.value";
    static final String PROPKEY_TIMEOUT = "com.ge.dspmicro.websocketriver.send.timeout";
    
    /**
     * The name or identifier the destination uses for the sent data
     * @return the configured river name
     */
    String getName();
    
    /**
     * The URL at which the websocket queue resides
     * @return the URL for the destination websocket queue
     */
    String getDestinationUrl();
    
    /** 
     * The timeout configuration for connection
     * @return the defined connection timeout
     */
    int getTimeout();
    
    /**
     * The name of the zone ID header parameter passed to the websocket queue.
     * @return the zone id header parameter name
     */
    String getZoneHeaderName();
    
    /**
     * The value of the zone ID header parameter passed to the websocket queue. 
     * @return the client webscocket zone name
     */
    String getZoneHeaderValue();
    
    
}
