package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class validates the appropriate websocket river properties.
 * The legal values are initialized from the configuration properties. 
 * 
 */
public class WebSocketRiverConfigImpl implements IWebSocketRiverConfig {

    /** Logger instance for this class. */
    protected static Logger _logger = LoggerFactory.getLogger(WebSocketRiverConfigImpl.class);
    
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    
    /** The required prefix of a websocket destination url. */
    private static final String WEBSOCKET_URI_PREFIX = "ws://";
    
    /** The required prefix of a secure websocket destination url. **/
    private static final String SECURE_WEBSOCKET_URI_PREFIX = "wss://";
    
    /** The configured name of the route denoted as the riverName. */
    private String riverName;
    
    /** The configured destination url. */
    private String destinationUrl;
    
    /** The configured name of the zone ID header parameter. */
    private String zoneHeaderName;
    
    /** The configured value of the zone ID header parameter. */
    private String zoneHeaderValue;
    
    /** The configured timeout connection limit. */
    private int timeout;
    
    /**
     * Setters run in this order, and the first ConfigurationException aborts construction. A
     * missing river name is therefore reported before a bad URL.
     */
    public WebSocketRiverConfigImpl(Dictionary<String, Object> props) throws ConfigurationException {
        // Configurable maps the dictionary onto the annotated configuration interface, so its
        // method names must match the property keys.
        WebSocketSendImpl.WebSocketRiverConfiguration config = Configurable
                .createConfigurable(WebSocketSendImpl.WebSocketRiverConfiguration.class, props);
        setRiverName(config.riverName());
        setDestinationUrl(config.destinationUrl());
        setZoneHeaderName(config.zoneHeaderName());
        setZoneHeaderValue(config.zoneHeaderValue());
        setTimeout(config.timeout());
        if (_logger.isDebugEnabled()) {
            _logger.debug(this.toString());
        }

    }
    /**
     * Verify the configuration URL property; an empty URL is only logged as a warning.
     * @param url the configured URL provided by the user
     * @throws ConfigurationException if the URL is invalid
     */
    private void setDestinationUrl(String url) throws ConfigurationException {
        // An empty or null URL is only warned about, and destinationUrl stays null.
        if (url != null && url.length() != 0) {
            if (url.startsWith(WEBSOCKET_URI_PREFIX) || url.startsWith(SECURE_WEBSOCKET_URI_PREFIX)) {
                destinationUrl = url.trim();
            } else {
                throw new ConfigurationException(PROPKEY_DESTINATION_URL,
                        _resources.getString("WebSocketRiverConfigImpl.config.url.invalid"));
            }
        } else {
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_DESTINATION_URL);
            _logger.warn(message);
        }
    }
    
    /**
     * Verify that the mandatory configuration route name is defined.
     * @param name variable defined as the route name
     * @throws ConfigurationException if the route name is not configured as a string value
     */
    private void setRiverName(String name) throws ConfigurationException {
        // A null or empty name is the only mandatory-value failure here, and the stored name is
        // trimmed.
        if (name != null && name.length() != 0) {
            riverName = name.trim();
        } else {
            String message = _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_RIVER_NAME);
            throw new ConfigurationException(PROPKEY_RIVER_NAME, message);
        }
    }
    
    /**
     * The name of the zone header value passed to the websocket destination.
     * @param headerName configured value sent to websocket cluster to indicate zone to receive message
     */
    public void setZoneHeaderName(String headerName) {
        // Stored as given. The handshake configurator trims name and value when building headers.
        zoneHeaderName = headerName;
    }
    
    /**
     * The value used to indicate which zone is meant to receive message.
     * @param value defined value used within zone ID header parameter sent with websocket message
     */
    public void setZoneHeaderValue(String value) {
        zoneHeaderValue = value;
    }
    
    @Override
    public String getZoneHeaderValue() {
        return zoneHeaderValue;
    }
    
    @Override
    public String getName() {
        return riverName;
    }
    
    @Override
    public String getDestinationUrl() {
        return destinationUrl;
    }

    @Override
    public String getZoneHeaderName() {
        return zoneHeaderName;
    }
    
    @Override
    public int getTimeout() {
        return timeout;
    }
    
    /**
     * No range check; whatever the configuration supplies is kept.
     */
    public void setTimeout(int timeOut) {
        timeout = timeOut;
    }
    
}
