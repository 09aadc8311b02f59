/*
 * Tests that WebSocketRiverConfigImpl reads a river's configuration from a Hashtable of
 * properties. It must trim values, fill defaults for absent keys, and refuse invalid ones with a
 * ConfigurationException that names the key.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

public class WebSocketRiverConfigImplTest {

    /**
     * Only name and URL are set, so every other setting takes its default.
     */
    private static Hashtable<String, Object> props(String name, String url) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, name);
        props.put(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, url);
        return props;
    }

    @Test
    public void keepsTrimmedValuesAndAppliesDefaults() throws ConfigurationException {
        // Surrounding spaces are trimmed, so " river1 " gives river1, and the unset zone header
        // name and timeout fall back to their defaults, the timeout being 10000.
        WebSocketRiverConfigImpl config = new WebSocketRiverConfigImpl(props(" river1 ", "ws://127.0.0.1:1/ingest "));
        assertEquals("river1", config.getName());
        assertEquals("ws://127.0.0.1:1/ingest", config.getDestinationUrl());
        assertEquals("Predix-Zone-Id", config.getZoneHeaderName());
        assertEquals(10000, config.getTimeout());

        // An empty URL is kept as null rather than refused.
        assertNull(new WebSocketRiverConfigImpl(props("river1", "")).getDestinationUrl());
    }

    @Test
    public void refusesEmptyNameAndNonWebSocketUrl() {
        assertRefused(props("", "ws://127.0.0.1:1/"), IWebSocketRiverConfig.PROPKEY_RIVER_NAME);
        assertRefused(props("river1", "http://127.0.0.1:1/"), IWebSocketRiverConfig.PROPKEY_DESTINATION_URL);
    }

    private static void assertRefused(Hashtable<String, Object> props, String key) {
        try {
            new WebSocketRiverConfigImpl(props);
            fail("accepted " + props);
        } catch (ConfigurationException e) {
            // getProperty must name the offending key, so each case checks which setting was
            // blamed.
            assertEquals(key, e.getProperty());
        }
    }
}
