/*
 * An OSGi component that sends data over a WebSocket river, with one instance for each factory
 * configuration. On activation it builds its config from the component properties and attaches
 * itself to a single ping service shared by all instances, registering that service if none exists
 * yet. It then creates a request manager from the config, the shared callback set, the injected
 * container and the token getter, and binds the configuration to the bundle location. transfer
 * wraps a stream in a request for send, which stamps a deadline and queues it on the manager under
 * a fresh random id. Deactivation stops the manager and detaches this sender from the ping
 * service.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketPingConstants;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;

import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.websocket.WebSocketContainer;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because configuration is required and the factory is designated, no instance exists without a
 * configuration, and each factory configuration yields its own instance with its own manager.
 */
@Component (
	    immediate = true,
	    designateFactory = WebSocketSendImpl.WebSocketRiverConfiguration.class,
	    configurationPolicy = ConfigurationPolicy.require,
	    name = "com.ge.dspmicro.websocketriver.send",
	    provide = {IWebsocketSend.class, IRiverSend.class}
		)
public class WebSocketSendImpl implements IWebsocketSend, IRiverSend {
	
	// The manager is given this same set, so callbacks bound after activation still reach it; add
	// and remove lock on the set itself.
	private Set<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
	private IWebSocketRiverConfig wsRiverConfig;
	private WebSocketRiverRequestManager manager;
	private WebSocketContainer clientContainer;//OSGi injected
    private IValidateRoute validateRoute;
    private ITokenGetter tokenGetter;//OSGi injected
    private ISecurityUtils securityUtils;
    // Static, so activations of every instance in this class loader serialize the
    // check-then-register of the ping service; without it two instances could each register one.
    private static Object validateRouteLock = new Object();
	   
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(WebSocketSendImpl.class);
  
    
    @Activate
    public void activate(ComponentContext ctx) {
        // activate uses clientContainer, tokenGetter and securityUtils, so those mandatory
        // references must already be set when it runs.
        Dictionary<String, Object> origDictionary = ctx.getProperties();

        if (origDictionary != null) {
            try {
            	  // A ConfigurationException is wrapped in an unchecked RiverException, so bad
            	  // properties make activation fail.
            	  wsRiverConfig = new WebSocketRiverConfigImpl(origDictionary);
            } catch (ConfigurationException ce) {
                throw new RiverException(ce);
            }
            
            registerPingService(ctx);

            // The manager is handed the live callbacks set, not a snapshot.
            manager = new WebSocketRiverRequestManager(wsRiverConfig, callbacks, new PredixTimeSeriesServiceRequestFormatter(), clientContainer, tokenGetter);
            
            // Submit Configuration Management Security configuration binding
            String servicePid = (String) ctx.getProperties().get("service.pid");
            // The service.pid is read from the same properties and bound to this bundle's location
            // through the security utilities.
            securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
        } else {
            // Null properties also fail activation, with a localized message.
            throw new RiverException(_resources.getString("WebSocketSendImpl.config.read.fail"));
        }
    }
    
    private void registerPingService(ComponentContext ctx)
    {
	    	// Synchronized so that only one ping service gets registered
	    	// when several configurations are activated at the same time
	    	synchronized (validateRouteLock) {
	    		boolean pingServiceAvailable = false;
				// Register only one ping service to support all WebSocket River server configurations 
				try {
					// With a null filter every service registered under the IValidateRoute name is
					// returned, or null when there are none.
					@SuppressWarnings("unchecked")
					ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
							.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
					if (pingServices != null) {
						for (ServiceReference<IValidateRoute> route : pingServices) {
							// Each fetched service is released with ungetService on both the
							// matching and the skipping path, so the use count taken here is
							// always returned.
							IValidateRoute service = ctx.getBundleContext().getService(route);
							// The route name is the key that identifies the shared ping service,
							// the same name that addValidateRoute, removeValidateRoute and
							// deactivate check.
							if (service.getRouteName().equals(IWebSocketPingConstants.SENDER_ROUTE_NAME)) {
								((WebSocketRiverPing)service).addIWebsocketSend(this);
								pingServiceAvailable = true;
								ctx.getBundleContext().ungetService(route);
								break;
							}
							ctx.getBundleContext().ungetService(route);
						}
					}
					// ... availability confirmed in OSGi Service Registry
					if (!pingServiceAvailable) {
						// Add as the first ... 
						// ... this should only happen in a single configuration/component instance or
						//     when first of multiple configuration/component instances are created
						WebSocketRiverPing pingService = new WebSocketRiverPing();
						// The sender is added before the service is published, so it is never
						// visible without this first sender attached.
						pingService.addIWebsocketSend(this);

						// Receive appropriate status from all websocket river server configurations
						ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
						// The same object is also published as a status callback, so through
						// addRiverStatusCallback every instance's callback set, and in turn its
						// manager, can include it.
						ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
					}
				} catch (InvalidSyntaxException e) {
				}
	    	}
    }

    // Mirrors the lookup in registerPingService, so this instance is removed from whichever shared
    // ping service it joined.
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Guards against a manager that was never created.
        if (manager != null) {
            manager.stop();
        }
        
        // Detach this sender from the shared ping service
        try {
			@SuppressWarnings("unchecked")
			ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
					.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
			if (pingServices != null) {
				for (ServiceReference<IValidateRoute> route : pingServices) {
					IValidateRoute service = ctx.getBundleContext().getService(route);
					if (service.getRouteName().equals(IWebSocketPingConstants.SENDER_ROUTE_NAME)) {	
						((WebSocketRiverPing)service).removeIWebsocketSend(this);
						ctx.getBundleContext().ungetService(route);
						break;
					}
					ctx.getBundleContext().ungetService(route);
				} 
			}
        } catch (InvalidSyntaxException e) {}
    }

    // type '*' makes this an optional, multiple, dynamic reference; bnd pairs it by name with
    // removeRiverStatusCallback, so callbacks can come and go while the manager runs.
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback.added"));
        }
        
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("WebSocketSendImpl.callback_removed"));
        }
        
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    // Only the ping route is kept; other IValidateRoute services are ignored, and if several
    // match, the last one bound wins.
    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRouteService) {
        if (IWebSocketPingConstants.SENDER_ROUTE_NAME.equals(
                        validateRouteService.getRouteName())) {
            this.validateRoute = validateRouteService;
        }
    }

    // Clears the field only when a service with the ping route name goes away.
    public void removeValidateRoute(IValidateRoute validateRouteService) {
        if (IWebSocketPingConstants.SENDER_ROUTE_NAME.equals(
                        validateRouteService.getRouteName())) {
            this.validateRoute = null;
        }
    }
	    	
	public UUID getRiverId() {
    	return null;
	}

	// wsRiverConfig is set only in activate, so this needs an activated instance.
	@Override
	public String getRiverName() {
		// This is the configured name
		return wsRiverConfig.getName();
	}

	public IValidateRoute getValidateRoute() {
        return this.validateRoute;
	}
	
	// The request is tagged with this instance's configured river name, then goes through send for
	// the URL check, deadline and queuing.
	public UUID transfer(InputStream data, Map<String, String> properties) {
        WebSocketRiverRequest request = new WebSocketRiverRequest();
        request.setRiverName(this.getRiverName());
        request.setData(data);
        return send(request);
	}
	
	@Override
	public UUID send(WebSocketRiverRequest request) {
        // The destination URL is optional in the configuration with an empty default, so such an
        // instance activates but rejects every send.
        if (wsRiverConfig.getDestinationUrl()== null || wsRiverConfig.getDestinationUrl().isEmpty()) {
            throw new RiverException(_resources.getString("WebSocketRiverSendImpl.no_url_configured", wsRiverConfig.getName()));
        }
        
    	// The random id is both the manager's key for the request and what the caller gets back.
    	UUID transferId = UUID.randomUUID();
        // The deadline is absolute: if the clock reads 5,000 ms and the timeout is 10000, the
        // request expires at 15,000.
        request.setTimeout(new Date().getTime() + wsRiverConfig.getTimeout()); 
        manager.addRequest(transferId, request);
        
        return transferId;
	}

    // A static mandatory reference, so the container is present before activate hands it to the
    // manager.
    @Reference
    public void setWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = container;
    }
    
    public void unsetWebSocketContainer(WebSocketContainer container) {
        this.clientContainer = null;
    }

    // Passed to the manager at activation; a later unset clears only this field.
    @Reference
    public void setTokenGetter(ITokenGetter getter) {
        this.tokenGetter = getter;
    }

    public void unsetTokenGetter(ITokenGetter getter) {
        this.tokenGetter = null;
    }

    // Needed in activate for the configuration-to-bundle binding.
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
        this.securityUtils = null;
    }
  
	// Metatype for the factory: labels and descriptions are looked up in the OSGI-INF/l10n/bundle
	// resources, and the id values are the property keys the config object reads.
	@Meta.OCD(
	        name = "%websocketRiverSend.name",
	        localization = "OSGI-INF/l10n/bundle")
	interface WebSocketRiverConfiguration {
		/**
		 * Marked required yet given an empty default.
		 */
		@Meta.AD(name = "%riverName.name",
	        description = "%riverName.description",
	        id = "com.ge.dspmicro.websocketriver.send.river.name",
	        required = true,
	        deflt = "")
		String riverName();
	        
	    @Meta.AD(name = "%destinationUrl.name",
	        description = "%destinationUrl.description",
	        id = "com.ge.dspmicro.websocketriver.send.destination.url",
	        required = false,
	        deflt = "")
	    String destinationUrl();
	     
	    // Enable configuration of zone header values 
		
		@Meta.AD(name = "%zoneHeaderName.name",
		    description = "%zoneHeaderName.description",
		    id = "com.ge.dspmicro.websocketriver.send.header.zone.name",
		    required = false,
		    deflt = "Predix-Zone-Id")
        String zoneHeaderName(); 
        
        
		@Meta.AD(name = "%zoneHeaderValue.name",
		    description = "%zoneHeaderValue.description",
		    id = "com.ge.dspmicro.websocketriver.send.header.zone.value",
		    required = false,
		    deflt = "")
        String zoneHeaderValue(); 
        	
	    /**
	     * This configured value is what send adds to the current time to get each request's
	     * deadline.
	     */
	    @Meta.AD(name = "%timeout.name",
	        description = "%timeout.description",
	        id = "com.ge.dspmicro.websocketriver.send.timeout",
	        required = false,
	        deflt = "10000")
	    int timeout();
	}     
}
