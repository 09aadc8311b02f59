/*
 * Adds a transfer state to a transfer status, so the request manager can report a timed-out
 * request as FAILED and an answered ping as SUCCESSFUL.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

/**
 * Transfer status that also carries the state of the transfer
 *
 */
public class WebSocketRiverTransferStatus extends TransferStatus {

	/**
	 * Set only by the constructor and never checked for null.
	 */
	private TransferStatus.State state;
	
	public WebSocketRiverTransferStatus(UUID transferId, String riverName, int statusCode, String statusMessage, TransferStatus.State state) {
		super(transferId, riverName, statusCode, statusMessage);
		this.state = state;
	}
	
	public TransferStatus.State getState() {
		return state;
	}
}
