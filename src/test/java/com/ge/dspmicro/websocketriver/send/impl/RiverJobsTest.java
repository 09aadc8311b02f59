package com.ge.dspmicro.websocketriver.send.impl;

import static com.ge.dspmicro.websocketriver.send.impl.PredixTimeSeriesServiceRequestFormatterTest.serialize;
import static com.ge.dspmicro.websocketriver.send.impl.PredixTimeSeriesServiceRequestFormatterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;
import com.ge.dspmicro.websocketriver.send.host.IngestServer;
import com.ge.dspmicro.websocketriver.send.host.RiverHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.apache.felix.framework.Felix;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The jobs, through RiverHost's wiring against IngestServer on 127.0.0.1.
 */
public class RiverJobsTest {

    /**
     * The token system property is set to this value before any test. url(TOKEN, ...) starts the
     * server with the same value, while wrongTokenFails starts it with another value and expects
     * 401.
     */
    private static final String TOKEN = "secret";
    private static final String JSON_ENTRY = "{\"name\":\"temp\",\"datapoints\":[[1000,21.5,3]],\"attributes\":{}}";

    private Felix framework;
    private BundleContext context;
    private WebSocketContainer container;
    private IngestServer server;
    /**
     * Holds every activated sender, so teardown can deactivate each one and bind always receives
     * the full list.
     */
    private final List<WebSocketSendImpl> senders = new ArrayList<>();
    /**
     * Shared by all transfers of a test and filled by the callback registered in start; status
     * skips entries that belong to other ids.
     */
    private final BlockingQueue<TransferStatus> statuses = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void token() {
        System.setProperty("token", TOKEN);
    }

    @Before
    public void start() throws Exception {
        framework = RiverHost.startFramework();
        context = framework.getBundleContext();
        // statuses::add fits IRiverStatusCallback because the boolean result of add is discarded;
        // it is registered with no service properties.
        context.registerService(IRiverStatusCallback.class, statuses::add, null);
        container = ContainerProvider.getWebSocketContainer();
    }

    @After
    public void stop() throws Exception {
        // Senders go first, while the framework whose context they are handed is still running;
        // the framework stops last.
        for (WebSocketSendImpl sender : senders) {
            sender.deactivate(RiverHost.componentContext(context, null));
        }
        LifeCycle.stop(container);
        if (server != null) {
            server.stop();
        }
        RiverHost.stopFramework(framework);
    }

    private String url(String token, long replyDelayMs) throws Exception {
        // Port 0 lets the server pick a free port, which getPort reads back. The field keeps only
        // the last server, and each test calls this at most once, so teardown stops it.
        server = IngestServer.start(0, token, replyDelayMs);
        return "ws://127.0.0.1:" + server.getPort() + "/ingest";
    }

    private static Properties configuration(String name, String url, String zone, int timeout) {
        Properties configuration = new Properties();
        configuration.setProperty(IWebSocketRiverConfig.PROPKEY_RIVER_NAME, name);
        configuration.setProperty(IWebSocketRiverConfig.PROPKEY_DESTINATION_URL, url);
        configuration.setProperty(IWebSocketRiverConfig.PROPKEY_ZONE_HEADER_VALUE, zone);
        configuration.setProperty(IWebSocketRiverConfig.PROPKEY_TIMEOUT, Integer.toString(timeout));
        return configuration;
    }

    private WebSocketSendImpl river(String name, String url, String zone, int timeout) throws Exception {
        // Binding after the add passes every river created so far, so with rivers a and b the one
        // route lists both names as possible values.
        WebSocketSendImpl sender = RiverHost.activate(context, container, configuration(name, url, zone, timeout));
        senders.add(sender);
        RiverHost.bind(context, senders);
        return sender;
    }

    private WebSocketRiverTransferStatus status(UUID id) throws InterruptedException {
        // Waits up to 10 seconds for each next status and discards those of other transfers, which
        // later calls can no longer see; a queue that stays empty for 10 seconds fails the test.
        for (TransferStatus status; (status = statuses.poll(10, TimeUnit.SECONDS)) != null;) {
            if (status.getTransferUuid().equals(id)) {
                return (WebSocketRiverTransferStatus) status;
            }
        }
        throw new AssertionError("no status for " + id);
    }

    private PongMessage ping(Map<String, Object> params) throws Exception {
        // The pong arrives on the notification rather than as a return value, so a queue hands it
        // back to this thread within 10 seconds.
        IValidateRoute route = RiverHost.services(context, IValidateRoute.class).get(0);
        BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
        route.ping(route.createPingMessage(params, pongs::add));
        PongMessage pong = pongs.poll(10, TimeUnit.SECONDS);
        assertNotNull("no pong", pong);
        return pong;
    }

    private PongMessage ping(String riverName) throws Exception {
        return ping(Collections.<String, Object>singletonMap("river", riverName));
    }

    private static void assertRefused(Runnable action) {
        try {
            action.run();
            fail("not refused");
        } catch (RiverException expected) {
            // refused
        }
    }

    @Test
    public void configureAndActivate() throws Exception {
        String url = url(TOKEN, 0);
        river("a", url, "zone1", 5000);
        river("b", url, "zone1", 5000);
        List<IValidateRoute> routes = RiverHost.services(context, IValidateRoute.class);
        assertEquals(1, routes.size());
        assertEquals(Arrays.<Object>asList("a", "b"), routes.get(0).getParameterDescriptions().get(0).getPossibleValues());

        // An activation that throws returns no sender, so nothing is added to senders; both an
        // http scheme and a null configuration must be rejected.
        assertRefused(() -> RiverHost.activate(context, container, configuration("c", "http://127.0.0.1:1/", "zone1", 5000)));
        assertRefused(() -> RiverHost.activate(context, container, null));
    }

    @Test
    public void sendData() throws Exception {
        WebSocketSendImpl river = river("a", url(TOKEN, 0), "zone1", 5000);
        UUID json = river.transfer(text(JSON_ENTRY), null);
        assertEquals(TransferStatus.State.SUCCESSFUL, status(json).getState());
        assertEquals(202, status(river.transfer(serialize(
                new PDataValue("f", 1.5, 1000, null, null, "REAL"),
                new PDataValue("g", 2L, 2000, null, null, "REAL")), null)).getStatusCode());

        // The server must have received the JSON transfer first, under its own id, and then the
        // PDataValue transfer, whose body has one entry per value.
        JsonNode first = new ObjectMapper().readTree(server.received().poll(5, TimeUnit.SECONDS));
        assertEquals(json.toString(), first.get("messageId").getTextValue());
        assertEquals("temp", first.get("body").get(0).get("name").getTextValue());
        JsonNode second = new ObjectMapper().readTree(server.received().poll(5, TimeUnit.SECONDS));
        assertEquals(2, second.get("body").size());
    }

    @Test
    public void wrongTokenFails() throws Exception {
        WebSocketRiverTransferStatus status = status(river("a", url("other", 0), "zone1", 5000).transfer(text(JSON_ENTRY), null));
        assertEquals(401, status.getStatusCode());
        assertEquals(TransferStatus.State.FAILED, status.getState());
    }

    @Test
    public void sendWithoutZoneOrUrlRefused() throws Exception {
        // Activation accepts an empty zone and an empty URL; the refusal is expected only when
        // transferring, as a thrown RiverException.
        WebSocketSendImpl noZone = river("a", url(TOKEN, 0), "", 5000);
        WebSocketSendImpl noUrl = river("b", "", "zone1", 5000);
        assertRefused(() -> noZone.transfer(text(JSON_ENTRY), null));
        assertRefused(() -> noUrl.transfer(text(JSON_ENTRY), null));
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        // Both requests time out in one scan. The first timeout's callback holds the timeout
        // thread until the other request is answered, which removes it while the scan holds its id.
        CountDownLatch answered = new CountDownLatch(1);
        // In this test -1100 is the timeout status and 202 the server's answer; this second
        // callback, beside the statuses queue, uses them to order the two events.
        context.registerService(IRiverStatusCallback.class, status -> {
            try {
                if (status.getStatusCode() == -1100) {
                    answered.await(10, TimeUnit.SECONDS);
                } else if (status.getStatusCode() == 202) {
                    answered.countDown();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, null);
        // Deadlines fall 1000 ms after sending while the server answers 2000 ms after receiving,
        // so a request sent at 0 times out near 1000 ms and gets its answer near 2000 ms.
        WebSocketSendImpl river = river("a", url(TOKEN, 2000), "zone1", 1000);
        // Connected and formatted once before, so the two deadlines lie milliseconds apart.
        ping("a");
        new PredixTimeSeriesServiceRequestFormatter().generateRequest(UUID.randomUUID(), text(JSON_ENTRY));
        river.transfer(text(JSON_ENTRY), null);
        river.transfer(text(JSON_ENTRY), null);
        // The latch opens only once a 202 status has been delivered while the first timeout
        // callback was still waiting.
        assertTrue(answered.await(10, TimeUnit.SECONDS));

        // A third transfer must still time out with -1100; its own timeout callback passes the
        // latch at once, since the latch is already open.
        WebSocketRiverTransferStatus status = status(river.transfer(text(JSON_ENTRY), null));
        assertEquals(-1100, status.getStatusCode());
        assertEquals(TransferStatus.State.FAILED, status.getState());
    }

    @Test
    public void pingValidatesRoute() throws Exception {
        river("a", url(TOKEN, 0), "zone1", 5000);
        assertEquals(PongStatus.SUCCESSFUL, ping("a").getStatus());
        // For an unknown river the pong fails and its message names the known rivers, here [a]. A
        // ping with no river parameter fails too, and a null ping is refused by throwing.
        PongMessage unknown = ping("zzz");
        assertEquals(PongStatus.FAILED, unknown.getStatus());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("[a]"));
        assertEquals(PongStatus.FAILED, ping(new HashMap<String, Object>()).getStatus());
        IValidateRoute route = RiverHost.services(context, IValidateRoute.class).get(0);
        assertRefused(() -> route.ping(null));
    }

    @Test
    public void stoppedRiverNoLongerPongs() throws Exception {
        String url = url(TOKEN, 0);
        WebSocketSendImpl a = river("a", url, "zone1", 5000);
        river("b", url, "zone1", 5000);
        assertEquals(PongStatus.SUCCESSFUL, ping("a").getStatus());
        // Deactivating a leaves b bound, so the shared route must fail pings for a only.
        a.deactivate(RiverHost.componentContext(context, null));
        assertEquals(PongStatus.FAILED, ping("a").getStatus());
        assertEquals(PongStatus.SUCCESSFUL, ping("b").getStatus());
    }
}
