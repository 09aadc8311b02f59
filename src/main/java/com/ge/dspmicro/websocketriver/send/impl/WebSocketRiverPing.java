package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketPingConstants;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest;
import com.ge.dspmicro.websocketriver.send.api.WebSocketRiverRequest.WebSocketSendType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers route-validation pings by sending a PING request through the websocket river named in
 * the ping's "river" parameter. It reports the outcome through the river status callback.
 */
public class WebSocketRiverPing implements IRiverStatusCallback, IValidateRoute {

    /** Logger instance for this class. */
    private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverPing.class);
    
    /** Gets the WebSocketRiver resource bundle */
    private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    
    /** Status code on successful ping */
    public static final int PING_SUCCESS = 200;
    
    protected static final String SERVICE_PID = "com.ge.dspmicro.websocketriver.ping";
    
    private ArrayList<IWebsocketSend> riverSendList = new ArrayList<>();
    /**
     * Pending pings keyed by the transfer UUID that send returned. An entry is removed once its
     * status arrives.
     */
    private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();

    // randomly generated routeId from setup
    private static final UUID ROUTE_ID = UUID.randomUUID();
    /**
     * Hop name passed with every pong from this route.
     */
    private static final String CURRENT_HOP_NAME = "WebSocket River Send Route";

    /**
     * Called when the component is activated
     * @param ctx context of the component
     */
    @Activate
    public void activate(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
        }
    }

    /**
     * Called when the component is deactivated
     * @param ctx context of the component
     */
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Pings still pending at deactivation are dropped without a pong.
        riverSendList.clear();
        pingMessageMap.clear();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
        }
    }

    /**
     * Called to add a websocket river that can be pinged.
     * @param send the websocket river to add
     */
    public void addIWebsocketSend(IWebsocketSend send) {
        if (riverSendList != null) {
            riverSendList.add(send);
        }
    }

    /**
     * Called to remove a websocket river from the pingable list.
     * @param send the websocket river to remove
     */
    public void removeIWebsocketSend(IWebsocketSend send) {
        if (riverSendList != null) {
            riverSendList.remove(send);
        }
    }

    /**
     * Called by associated River when ping response is provided or when ping fails
     * 
     * @param abstractTransferStatus status indicating success or failure of ping to endpoint destination
     * @see com.ge.dspmicro.river.api.IRiverStatusCallback#transferStatusChange(com.ge.dspmicro.river.api.TransferStatus) 
     */
    @Override
    public void transferStatusChange(TransferStatus abstractTransferStatus) {
        // Statuses for transfers that this class did not start find no entry and are ignored.
        // The lock waits for a ping() that is still between its send and its put.
        synchronized (pingMessageMap) {
            IPingMessage pingMessage = pingMessageMap.get(abstractTransferStatus.getTransferUuid());
            if (pingMessage != null) {
                String infoMsg;
                PongStatus pongStatus;
                // Only status code 200 counts as success. Any other code is FAILED, and the status
                // text goes into the message.
                if (abstractTransferStatus.getStatusCode() == PING_SUCCESS) {
                    infoMsg = _resources.getString("WebSocketRiverPing.ping.success") ;
                    pongStatus = PongStatus.SUCCESSFUL;
                    _logger.info(infoMsg);
                } else {
                    infoMsg = _resources.getString("WebSocketRiverPing.ping.failure", abstractTransferStatus.toString());
                    pongStatus = PongStatus.FAILED;
                    _logger.error(infoMsg);
                }
                pingMessage.pong(CURRENT_HOP_NAME, pongStatus, infoMsg);
                // Removed after the pong, so a later status for the same UUID is ignored.
                pingMessageMap.remove(abstractTransferStatus.getTransferUuid());
            }
        }
    }

    @Override
    public ContentCategory getContentCategory() {
        return ContentCategory.PING;
    }

    /**
     * Sends a web socket ping request then adds the ping message to a map to be referenced when in event of timeout or failure status responses
     * @param pingMessage a web socket ping message
     */
    @Override
    public void ping(IPingMessage pingMessage){
        // Null input throws, because there is nothing to notify. Every later failure is reported
        // through pong instead of an exception.
        if (pingMessage == null) {
            String errMsg = _resources.getString("WebSocketRiverPing.null.ping");
            _logger.error(errMsg);
            throw new RiverException(errMsg);
        }
        if (pingMessage.getPongNotification() == null) {
            String errMsg = _resources.getString("WebSocketRiverPing.null.pong.notification");
            _logger.error(errMsg);
            throw new RiverException(errMsg);
        }
        
        // Test if river list is empty
        if (riverSendList.size() == 0) {
            String errMsg = _resources.getString("WebSocketRiverPing.no.rivers.available");
            _logger.error(errMsg);
            pingMessage.pong(CURRENT_HOP_NAME, PongStatus.FAILED, errMsg);
            return;
        }
        
        // Verify river name is provided
        String riverName = (String) pingMessage.getParams().get("river");
        if (riverName == null || riverName.isEmpty()) {
            String errMsg = _resources.getString("WebSocketRiverPing.river.name.missing");
            _logger.error(errMsg);
            pingMessage.pong(CURRENT_HOP_NAME, PongStatus.FAILED, errMsg);
            return;
        }
        
        // The payload is the UTF-8 bytes of "Ping", sent as a PING type request.
        InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
        WebSocketRiverRequest request = new WebSocketRiverRequest(WebSocketSendType.PING);
        request.setData(pingStream);
        
        // Sends ping request
        try {
            // The lock is held from the send to the put, so a status that comes back before the
            // put waits for it in transferStatusChange.
            synchronized (pingMessageMap) {
                UUID id = sendPing(request, riverName);
                // Registered under the UUID returned by send so transferStatusChange can match the
                // reply.
                pingMessageMap.put(id, pingMessage);
            }
        } catch (RiverException re) {
            String infoMsg = _resources.getString("WebSocketRiverPing.ping.sendPing.failure", re.getMessage()) ;
            pingMessage.pong(CURRENT_HOP_NAME, PongStatus.FAILED, infoMsg);
        }
        
    }
    
    /**
     * Ping the websocket river
     * @return transfer UUID of transfer
     * @throws RiverException if no river with the given name is available
     */
    private UUID sendPing(WebSocketRiverRequest request, String riverName) throws RiverException {
        // The first river whose name matches exactly, with case, receives the ping.
        for (IWebsocketSend river : riverSendList) {
            if (river.getRiverName().equals(riverName)) {
                return river.send(request);
            }
        }
        
        // The error lists the registered names, e.g. "[riverA, riverB]", so the caller can correct
        // the parameter.
        List<String> validRiverNames = new ArrayList<>();
        for (IWebsocketSend river : riverSendList) {
            validRiverNames.add(river.getRiverName());
        }
        
        throw new RiverException(_resources.getString("WebSocketRiverPing.invalid.river.name", riverName, Arrays.toString(validRiverNames.toArray())));   
    }


    @Override
    public UUID getRouteId() {
        // Random per class load, so the route id differs after every restart.
        return ROUTE_ID;
    }

    @Override
    public String getRouteName() {
        return IWebSocketPingConstants.SENDER_ROUTE_NAME;
    }

    @Override
    public List<ParameterDescription> getParameterDescriptions() {
        // Adds parameter description for the "river" parameter (i.e. public facing name of websocket river defined in websocket config)
        List<ParameterDescription> paramDescs = new ArrayList<>();
        // The "river" parameter is required. Its possible values are the rivers registered when
        // this is called.
        ParameterDescription riverParam = new ParameterDescription("river", _resources.getString("WebSocketRiverPing.parameter.caption.name"),
                _resources.getString("WebSocketRiverPing.parameter.description.name"), true, Meta.Type.String);
        List<Object> riverNames = new ArrayList<>();
        for (IWebsocketSend river : riverSendList) {
            riverNames.add(river.getRiverName());
        }
        riverParam.setPossibleValues(riverNames);
        paramDescs.add(riverParam);
        return paramDescs;
    }

    @Override
    public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        return new PingMessage(params,pongNotification);
    }

}
