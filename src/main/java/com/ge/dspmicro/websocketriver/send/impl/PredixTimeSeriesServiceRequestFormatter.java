package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;
import com.ge.dspmicro.websocketriver.send.impl.PredixTimeSeriesServiceRequestBody.PredixTimeSeriesServiceEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The PredixTimeSeriesServiceRequestFormatter compiles the data points from 
 * the websocket river request string and adapts them to the Predix Time 
 * Series service recognized format captured by the 
 * PredixTimeSeriesServiceRequestBody class.
 */
public class PredixTimeSeriesServiceRequestFormatter implements IRiverRequestFormatter {
    
    /**
     * Shared by all calls; Jackson's ObjectMapper is safe to share once configured.
     */
    private static final ObjectMapper _mapper = new ObjectMapper();
    private WebSocketRiverResources  _resources = WebSocketRiverResources.getInstance();

    @Override
    public String generateRequest(UUID transferId, InputStream data) {
        boolean validDataFormat = false;
        // The wrapper is marked at the start with no read limit, so the JSON attempt below can
        // rewind to the same bytes with reset however far the first attempt read.
        final BufferedInputStream buffStream = new BufferedInputStream(data);
        buffStream.mark(Integer.MAX_VALUE);
        PredixTimeSeriesServiceEntry entry = null;
        List<PredixTimeSeriesServiceEntry> entries = new ArrayList<>();
        
        //expect the data within a serialized PDataValue format. Note that more than a single data payload could be provided
        try {
            // One stream may hold several serialized PDataValues, and each becomes its own entry.
            List<PDataValue> pDataList = PDataUtil.deserializeDataValue(buffStream);
           
            for (PDataValue pDataEntry : pDataList) {
                entry = PredixTimeSeriesServiceEntry.fromPDataValue(pDataEntry);
                entries.add(entry);
            }
            // Reached only when every value converted. A RiverException from fromPDataValue is not
            // an IOException, so it propagates without trying JSON.
            validDataFormat = true;
            buffStream.close();
        } catch (IOException e) {
            //data does not conform to PDataValues serialized within data stream
            validDataFormat = false;
        } 
        
        //if data in PDataValue format was not received, check for JSON format then read into Predix Time Series Service format
        if (!validDataFormat) {
            // Drop entries built before the PDataValue attempt failed, so the body holds only the
            // JSON result.
            entries.clear();
            try {
                buffStream.reset();
                // Runs the Jackson read with this code's own permissions when a SecurityManager is
                // active. The JSON form always yields exactly one entry.
                entry = AccessController.doPrivileged (new PrivilegedExceptionAction<PredixTimeSeriesServiceEntry>() {
        
                    @Override
                    public PredixTimeSeriesServiceEntry run() throws Exception {
                        return _mapper.readValue(buffStream, PredixTimeSeriesServiceEntry.class);
                    }
                });
                entries.add(entry);
                validDataFormat = true;
            } catch (PrivilegedActionException | IOException e) {
                // Both parse failures end here, so a stream that is neither format gives
                // RiverException with the cause attached.
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"), e);
            }
            finally {
                try {
                    buffStream.close();
                } catch (IOException e) {
                    //gracefully fail at this point. no further action
                }
            }
        }
        
        //translate validly formatted data into format expected by Predix Time Series service
        PredixTimeSeriesServiceRequestBody request= new PredixTimeSeriesServiceRequestBody();
        // The transfer UUID is sent as messageId. The response handler parses it back with
        // UUID.fromString to identify the transfer.
        request.setMessageId(transferId.toString());
        request.setBody(entries);
        
        //return String version of PredixTimeSeriesServiceRequestBody object
        try {
            return _mapper.writeValueAsString(request);
        } catch (IOException e) {
            //in theory should never fail because the entries were already built successfully
            throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestFormatter.invalid_data_format"));
        }
    }
    
}
