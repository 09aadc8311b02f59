package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.RiverException;

import java.io.InputStream;
import java.util.UUID;

/**
 * The RiverRequestFormatter interface defines a method for adapting data sent over a websocket river. The transformer 
 * accepts the InputStream that is sent to the websocket river and generates a String to be used as the body for the 
 * websocket message request.  
 */
public interface IRiverRequestFormatter {

    /**
     * Generate request string from the supplied data input stream
     * 
     * @param transferId UUID of data payload
     * @param data data inputstream to be framed within a request string
     * @return generated websocket request messagebody
     * @throws RiverException invalid data format
     */
    public String generateRequest(UUID transferId, InputStream data) throws RiverException;
    
}
