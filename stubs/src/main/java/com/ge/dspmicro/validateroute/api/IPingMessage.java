// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.util.Map;

/**
 * A ping with its parameters, answered by a pong.
 */
public interface IPingMessage {

    Map<String, Object> getParams();

    IPongNotification getPongNotification();

    void pong(String hopName, PongStatus status, String message);
}
