package com.ge.dspmicro.websocketriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message resources for WebSocket bundle
 *
 */
public class WebSocketRiverResources {
	private static final String BUNDLE = "WebSocketRiverResources";
	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverResources.class);
	/**
	 * Created lazily with no synchronization, so concurrent first calls may each build their own
	 * instance.
	 */
	private static WebSocketRiverResources _resource = null; 
	private ResourceBundle resources;
	
	/**
	 * Protected constructor for WebSocketRiverResources
	 */
	protected WebSocketRiverResources() {
		// A missing bundle is logged rather than thrown, and getString then falls back to
		// returning the key.
		try {
			this.resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}
	
	/**
	 * @return - Instance of WebSocketRiverResources
	 */
	public static WebSocketRiverResources getInstance() {
		if (_resource == null) {
			_resource = new WebSocketRiverResources();
		}
		return _resource;
	}
	
	/**
	 * @return The bundle containing message resources
	 */
	public ResourceBundle getResourceBundle() {
		return this.resources;
	}
	
	/**
	 * Return the value for a given resource key, or the resource key itself if no value is found
	 * @param key - The resource key
	 * @return The value associated with the key if it exists, key if it does not exist
	 */
	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}
		
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}
	
	/**
	 * Return the value for a given resource key, formatted with the given arguments
	 * @param key - The resource key
	 * @param args - Optional arguments
	 * @return The formatted value associated with the key if it exists, the formatted key if it does not exist
	 */
	public String getString(String key, Object... args) {
		// The key fallback is also run through MessageFormat, so a missing key that contains
		// braces or apostrophes may be formatted or fail.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
