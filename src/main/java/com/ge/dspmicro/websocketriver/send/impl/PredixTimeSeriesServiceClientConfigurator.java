package com.ge.dspmicro.websocketriver.send.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Adds the headers required by the PredixTimeSeriesService (zone, origin and
 * authorization) to the websocket handshake request as defined in the
 * <code>beforeRequest</code> method.
 */
public class PredixTimeSeriesServiceClientConfigurator extends ClientEndpointConfig.Configurator {
    
    private static final String ORIGIN_HEADER = "Origin";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    
    private String zoneHeaderName;
    private String zoneHeaderValue;
    private String host;
    private String accessToken;
    
    public PredixTimeSeriesServiceClientConfigurator(String host, String zoneHeaderName, String zoneHeaderValue, String token) {
        this.host = host;
        this.zoneHeaderName = zoneHeaderName;
        this.zoneHeaderValue = zoneHeaderValue;
        this.accessToken = token;
    }

    /**
     * Adds the zone, origin and authorization headers to the handshake request.
     */
    @Override
    public void beforeRequest(Map<String, List<String>> headers) {
        // A null zone name, zone value or token throws NullPointerException at trim, which happens
        // during the handshake and not at construction.
        List<String> zoneHeaderValueList = new ArrayList<>();
        List<String> authorizationValueList = new ArrayList<>();
        List<String> originValue = new ArrayList<>();
        
        zoneHeaderValueList.add(this.zoneHeaderValue.trim());
        // The Authorization value becomes "Bearer " plus the trimmed token, e.g. "Bearer abc".
        authorizationValueList.add("Bearer " + this.accessToken.trim());
        originValue.add(this.host);
        
        // Map.put replaces any list already present under these names instead of appending to it.
        // The host goes into Origin untrimmed.
        headers.put(this.zoneHeaderName.trim(), zoneHeaderValueList);
        headers.put(ORIGIN_HEADER, originValue); 
        headers.put(AUTHORIZATION_HEADER, authorizationValueList);
    }

}
