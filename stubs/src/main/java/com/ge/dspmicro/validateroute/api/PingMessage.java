// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.util.Map;

/**
 * A ping whose pong goes to its notification.
 */
public class PingMessage implements IPingMessage {

    private final Map<String, Object> params;
    private final IPongNotification pongNotification;

    public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        this.params = params;
        this.pongNotification = pongNotification;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public IPongNotification getPongNotification() {
        return pongNotification;
    }

    @Override
    public void pong(String hopName, PongStatus status, String message) {
        pongNotification.pongReceived(new PongMessage(hopName, status, message));
    }
}
