// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A route that route validation can ping.
 */
public interface IValidateRoute {

    /** What a route carries. */
    enum ContentCategory {
        PING
    }

    ContentCategory getContentCategory();

    /**
     * Ping the route; the answer arrives as a pong on the message's notification.
     */
    void ping(IPingMessage pingMessage);

    UUID getRouteId();

    String getRouteName();

    List<ParameterDescription> getParameterDescriptions();

    IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);
}
