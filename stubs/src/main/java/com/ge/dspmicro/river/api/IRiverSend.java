// Stand-in for the host platform's river API, which is the maker's and can't be had here.
package com.ge.dspmicro.river.api;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * A river that sends data to a destination.
 */
public interface IRiverSend {

    /**
     * Send data over the river.
     * @return the id under which the transfer's status is reported
     */
    UUID transfer(InputStream data, Map<String, String> properties);

    String getRiverName();

    UUID getRiverId();
}
