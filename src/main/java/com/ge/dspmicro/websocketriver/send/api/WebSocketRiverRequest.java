package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

/**
 * A request sent over a websocket river: data to be ingested, or a ping.
 */
public class WebSocketRiverRequest {

    /**
     * What the request sends: a data message or a websocket ping.
     */
    public enum WebSocketSendType {
        DATA, PING
    }

    /**
     * Set only by the constructor, so a request keeps the same type for its whole life.
     */
    private WebSocketSendType type;
    private String riverName;
    private InputStream data;
    /** Absolute deadline of the request, in epoch milliseconds. */
    private long timeout;

    /**
     * Creates a DATA request.
     */
    public WebSocketRiverRequest() {
        this(WebSocketSendType.DATA);
    }

    public WebSocketRiverRequest(WebSocketSendType type) {
        this.type = type;
    }

    public WebSocketSendType getType() {
        return type;
    }

    public String getRiverName() {
        return riverName;
    }

    public void setRiverName(String riverName) {
        this.riverName = riverName;
    }

    public InputStream getData() {
        return data;
    }

    public void setData(InputStream data) {
        this.data = data;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Takes an absolute time, not a duration: for a five-second limit starting at 1000, pass 6000.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
