// Stand-in for the host platform, which is the maker's and can't be had here: it does the host's part
// in activating rivers from saved configurations, and no more.
package com.ge.dspmicro.websocketriver.send.host;

import com.ge.dspmicro.httpclient.api.ITokenGetter;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.impl.WebSocketRiverTransferStatus;
import com.ge.dspmicro.websocketriver.send.impl.WebSocketSendImpl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.util.component.LifeCycle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: RiverHost FILE... Each FILE that ends in .cfg is a saved configuration of the factory
 * com.ge.dspmicro.websocketriver.send; every other FILE is data sent through each river. The
 * access token is the system property "token".
 */
public final class RiverHost {

    private static final Logger _logger = LoggerFactory.getLogger(RiverHost.class);
    private static final AtomicInteger instances = new AtomicInteger();

    private RiverHost() {
    }

    public static void main(String[] args) throws Exception {
        Felix framework = startFramework();
        BundleContext context = framework.getBundleContext();
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        List<WebSocketSendImpl> senders = new ArrayList<>();
        long longestTimeout = 0;
        for (String arg : args) {
            if (arg.endsWith(".cfg")) {
                Properties configuration = new Properties();
                try (InputStream in = new FileInputStream(arg)) {
                    configuration.load(in);
                }
                try {
                    senders.add(activate(context, container, configuration));
                    longestTimeout = Math.max(longestTimeout,
                            Long.parseLong(configuration.getProperty(IWebSocketRiverConfig.PROPKEY_TIMEOUT, "10000").trim()));
                } catch (RuntimeException e) {
                    System.out.println("Configuration " + arg + " refused: " + e.getMessage());
                }
            }
        }

        Set<UUID> answered = ConcurrentHashMap.newKeySet();
        context.registerService(IRiverStatusCallback.class, status -> {
            answered.add(status.getTransferUuid());
            System.out.println("Status of " + status.getTransferUuid() + " on " + status.getRiverName() + ": "
                    + status.getStatusCode() + " " + ((WebSocketRiverTransferStatus) status).getState() + " "
                    + status.getStatusMessage());
        }, null);
        bind(context, senders);

        List<UUID> transfers = new ArrayList<>();
        for (String arg : args) {
            if (!arg.endsWith(".cfg")) {
                for (WebSocketSendImpl sender : senders) {
                    try {
                        UUID id = sender.transfer(new FileInputStream(arg), Collections.<String, String>emptyMap());
                        transfers.add(id);
                        System.out.println("Sent " + arg + " on " + sender.getRiverName() + " as transfer " + id);
                    } catch (RiverException e) {
                        System.out.println("Sending " + arg + " on " + sender.getRiverName() + " failed: " + e);
                    }
                }
            }
        }

        AtomicInteger pongs = new AtomicInteger();
        IValidateRoute route = senders.isEmpty() ? null : services(context, IValidateRoute.class).get(0);
        for (WebSocketSendImpl sender : senders) {
            Map<String, Object> params = new HashMap<>();
            params.put("river", sender.getRiverName());
            route.ping(route.createPingMessage(params, pong -> {
                System.out.println("Pong from " + pong.getHopName() + " for river " + params.get("river") + ": "
                        + pong.getStatus() + " " + pong.getMessage());
                pongs.incrementAndGet();
            }));
        }

        long deadline = System.currentTimeMillis() + longestTimeout;
        while (System.currentTimeMillis() < deadline
                && !(answered.containsAll(transfers) && pongs.get() == senders.size())) {
            Thread.sleep(50);
        }
        for (WebSocketSendImpl sender : senders) {
            sender.deactivate(componentContext(context, null));
        }
        LifeCycle.stop(container);
        stopFramework(framework);
    }

    /**
     * Starts an embedded Felix framework, whose bundle context is the service registry, with its
     * bundle cache in a temporary folder.
     */
    public static Felix startFramework() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Felix framework = new Felix(config);
        framework.start();
        return framework;
    }

    /** Stops the framework and removes its bundle cache. */
    public static void stopFramework(Felix framework) throws Exception {
        String storage = framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE);
        framework.stop();
        framework.waitForStop(10000);
        try (Stream<Path> files = Files.walk(Paths.get(storage))) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Creates a sender for one saved configuration, binds its mandatory references and activates
     * it, as declarative services would.
     * @param configuration the saved configuration, or null when it could not be read
     * @throws RiverException when the sender refuses the configuration
     */
    public static WebSocketSendImpl activate(BundleContext context, WebSocketContainer container, Properties configuration) {
        Hashtable<String, Object> properties = null;
        if (configuration != null) {
            properties = new Hashtable<>();
            for (String key : configuration.stringPropertyNames()) {
                properties.put(key, configuration.getProperty(key));
            }
            // The properties gain only a service.pid. Declarative services would also add
            // component.name and component.id to the component properties, so code that reads
            // those gets null here. When the configuration is null, getProperties gives null,
            // where declarative services always supplies a properties dictionary.
            properties.put(Constants.SERVICE_PID, IWebsocketSend.SERVICE_PID + "." + instances.incrementAndGet());
        }
        WebSocketSendImpl sender = new WebSocketSendImpl();
        sender.setWebSocketContainer(container);
        sender.setTokenGetter((ITokenGetter) () -> System.getProperty("token"));
        sender.setSecurityUtils((ISecurityUtils) (pid, location) ->
                _logger.info("Configuration " + pid + " bound to bundle " + location));
        sender.activate(componentContext(context, properties));
        return sender;
    }

    /**
     * Binds every IRiverStatusCallback and IValidateRoute service in the registry to every sender,
     * as declarative services does for their multiple references.
     */
    public static void bind(BundleContext context, List<WebSocketSendImpl> senders) throws InvalidSyntaxException {
        // Binding happens once, for the services registered at this call. Unlike declarative
        // services, which follows the registry, a callback or route registered later is never
        // bound, and none is ever unbound.
        for (WebSocketSendImpl sender : senders) {
            for (IRiverStatusCallback callback : services(context, IRiverStatusCallback.class)) {
                sender.addRiverStatusCallback(callback);
            }
            for (IValidateRoute route : services(context, IValidateRoute.class)) {
                sender.addValidateRoute(route);
            }
        }
    }

    /** Every service in the registry under the given interface. */
    public static <S> List<S> services(BundleContext context, Class<S> type) throws InvalidSyntaxException {
        List<S> services = new ArrayList<>();
        for (ServiceReference<S> reference : context.getServiceReferences(type, null)) {
            services.add(context.getService(reference));
        }
        return services;
    }

    /** The component context that declarative services hands to activate and deactivate. */
    public static ComponentContext componentContext(BundleContext context, Dictionary<String, Object> properties) {
        // Only getProperties and getBundleContext answer. Every other ComponentContext method
        // gives null, which unboxes to a NullPointerException for primitive returns. A real
        // component context would return the bound service from locateService and the component
        // instance from getComponentInstance.
        return (ComponentContext) Proxy.newProxyInstance(RiverHost.class.getClassLoader(),
                new Class<?>[] {ComponentContext.class}, (proxy, method, methodArgs) ->
                        "getProperties".equals(method.getName()) ? properties
                                : "getBundleContext".equals(method.getName()) ? context : null);
    }
}
