// Stand-in for the time-series ingestion service, a remote server that can't be had here.
package com.ge.dspmicro.websocketriver.send.host;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A WebSocket server on 127.0.0.1 that answers each ingestion message with
 * {"statusCode":N,"messageId":"..."}: 401 when the handshake did not carry "Bearer TOKEN", 400 when
 * the message has no non-empty body of entries with name and datapoints, else 202. Jetty answers
 * pings with pongs by itself.
 */
public final class IngestServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Server server = new Server();
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private ServerConnector connector;

    private IngestServer() {
    }

    /** Usage: IngestServer PORT TOKEN [REPLY_DELAY_MS] */
    public static void main(String[] args) throws Exception {
        IngestServer ingest = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Long.parseLong(args[2]) : 0);
        System.out.println("Ingestion server listening on ws://127.0.0.1:" + ingest.getPort() + "/");
        ingest.server.join();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static IngestServer start(int port, final String token, final long replyDelayMs) throws Exception {
        final IngestServer ingest = new IngestServer();
        ingest.connector = new ServerConnector(ingest.server);
        ingest.connector.setHost("127.0.0.1");
        ingest.connector.setPort(port);
        ingest.server.addConnector(ingest.connector);
        ingest.server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> ingest.new IngestSocket(
                        ("Bearer " + token).equals(request.getHeader("Authorization")), replyDelayMs));
            }
        });
        ingest.server.start();
        return ingest;
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    /** Every text message received, in order. */
    public BlockingQueue<String> received() {
        return received;
    }

    public void stop() throws Exception {
        replies.shutdownNow();
        server.stop();
    }

    private final class IngestSocket extends WebSocketAdapter {
        private final boolean authorized;
        private final long replyDelayMs;

        IngestSocket(boolean authorized, long replyDelayMs) {
            this.authorized = authorized;
            this.replyDelayMs = replyDelayMs;
        }

        @Override
        public void onWebSocketText(String message) {
            received.add(message);
            ObjectNode reply = MAPPER.createObjectNode();
            JsonNode request;
            try {
                request = MAPPER.readTree(message);
            } catch (IOException e) {
                request = MAPPER.createObjectNode();
            }
            reply.put("statusCode", authorized ? (validBody(request.path("body")) ? 202 : 400) : 401);
            reply.put("messageId", request.path("messageId").getTextValue());
            replies.schedule(() -> getRemote().sendStringByFuture(reply.toString()), replyDelayMs, TimeUnit.MILLISECONDS);
        }

        private boolean validBody(JsonNode body) {
            if (!body.isArray() || body.size() == 0) {
                return false;
            }
            for (JsonNode entry : body) {
                if (!entry.has("name") || !entry.has("datapoints")) {
                    return false;
                }
            }
            return true;
        }
    }
}
