// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

/**
 * Receives the pong that answers a ping.
 */
public interface IPongNotification {

    void pongReceived(PongMessage pong);
}
