// Stand-in for the host platform's river API, which is the maker's and can't be had here.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * The status of one transfer of a river.
 */
public class TransferStatus {

    /** Outcome of a transfer. */
    public enum State {
        SUCCESSFUL, FAILED
    }

    private final UUID transferId;
    private final String riverName;
    private final int statusCode;
    private final String statusMessage;

    public TransferStatus(UUID transferId, String riverName, int statusCode, String statusMessage) {
        this.transferId = transferId;
        this.riverName = riverName;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public UUID getTransferUuid() {
        return transferId;
    }

    public String getRiverName() {
        return riverName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "TransferStatus [transferId=" + transferId + ", riverName=" + riverName + ", statusCode=" + statusCode
                + ", statusMessage=" + statusMessage + "]";
    }
}
