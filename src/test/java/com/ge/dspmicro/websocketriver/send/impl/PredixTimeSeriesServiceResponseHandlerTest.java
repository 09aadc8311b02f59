/*
 * Tests that PredixTimeSeriesServiceResponseHandler reads a JSON reply holding statusCode and
 * messageId into a WebSocketRiverTransferStatus for the named river. It must raise RiverException
 * for a reply it cannot tie to a message.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

import org.junit.Test;

public class PredixTimeSeriesServiceResponseHandlerTest {

    private final PredixTimeSeriesServiceResponseHandler handler = new PredixTimeSeriesServiceResponseHandler();
    private final UUID id = UUID.randomUUID();

    /**
     * Builds a reply holding the given statusCode and this test's id as messageId; the cast
     * requires the handler to return the WebSocketRiverTransferStatus subtype.
     */
    private WebSocketRiverTransferStatus handle(int statusCode) {
        return (WebSocketRiverTransferStatus) handler.handleResponse(
                "{\"statusCode\":" + statusCode + ",\"messageId\":\"" + id + "\"}", "river1");
    }

    @Test
    public void mapsStatusCodesToStates() {
        WebSocketRiverTransferStatus accepted = handle(202);
        assertEquals(TransferStatus.State.SUCCESSFUL, accepted.getState());
        assertEquals(id, accepted.getTransferUuid());
        assertEquals("river1", accepted.getRiverName());

        // Only 202 counts as accepted: 401, 503 and 500 each give FAILED, keep their code, and
        // carry a message that differs from the success message.
        for (int code : new int[] {401, 503, 500}) {
            WebSocketRiverTransferStatus failed = handle(code);
            assertEquals(TransferStatus.State.FAILED, failed.getState());
            assertEquals(code, failed.getStatusCode());
            assertNotEquals(failed.getStatusMessage(), accepted.getStatusMessage());
        }
        assertEquals("Unexpected status 500 from the time series service for message " + id,
                handle(500).getStatusMessage());
    }

    @Test
    public void refusesReplyWithoutMessageIdOrNotJson() {
        // The first reply has a valid code but no messageId, and it must be refused just like text
        // that is not JSON.
        for (String reply : new String[] {"{\"statusCode\":202}", "not json"}) {
            try {
                handler.handleResponse(reply, "river1");
                fail("accepted " + reply);
            } catch (RiverException expected) {
                // refused
            }
        }
    }
}
