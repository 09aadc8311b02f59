// Stand-in for the host platform's route-validation API, which is the maker's and can't be had here.
package com.ge.dspmicro.validateroute.api;

/**
 * The answer of one hop to a ping.
 */
public class PongMessage {

    /** Outcome of a ping. */
    public enum PongStatus {
        SUCCESSFUL, FAILED
    }

    private final String hopName;
    private final PongStatus status;
    private final String message;

    public PongMessage(String hopName, PongStatus status, String message) {
        this.hopName = hopName;
        this.status = status;
        this.message = message;
    }

    public String getHopName() {
        return hopName;
    }

    public PongStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
