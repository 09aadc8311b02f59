package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.machinegateway.types.PDataType;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.RiverException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PredixTimeSeriesService expects requests in a format that differs
 * from the way data points are represented locally, therefore requiring data
 * compilation and adaptation via the <code>PredixTimeSeriesServiceEntry</code>
 * class. 
 */
public class PredixTimeSeriesServiceRequestBody {
    
    private String messageId;
    private List<PredixTimeSeriesServiceEntry> body;
    private static final WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();
    
    public String getMessageId() {
        return messageId;
    }
    
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    public List<PredixTimeSeriesServiceEntry> getBody() {
        return body;
    }
    
    public void setBody(List<PredixTimeSeriesServiceEntry> body) {
        this.body = body;
    }
    
    /**
     * The JSON object passed to the Predix Time Series service is formatted as
     * <code>[Time Series Name]:[Data Point List]:[Attribute Map]</code>
     */
    public static class PredixTimeSeriesServiceEntry {
        private String name;
        private List<Number[]> datapoints;
        private Map<String, String> attributes;
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public List<Number[]> getDatapoints() {
            return datapoints;
        }
        
        public void setDatapoints(List<Number[]> datapoints) {
            this.datapoints = datapoints;
        }
        
        public Map<String, String> getAttributes() {
            return attributes;
        }
        
        public void setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
        }
        
        /**
         * Collect serialized PDataValues then create a local instance of a 
         * PredixTimeSeriesServiceEntry object.
         * 
         * @param pData the data value to adapt
         * @return single value time series entry with optional data quality indicator
         */
        public static PredixTimeSeriesServiceEntry fromPDataValue(PDataValue pData) {
            PredixTimeSeriesServiceEntry pDataTimeSeriesEntry = new PredixTimeSeriesServiceEntry();
            List<Number[]> dataPoints = new ArrayList<Number[]>();
            Map<String, String> attributes = new HashMap<String, String>();
            Number value;
            
            //adapt data types
            PDataType type = PDataType.typeOf(pData.getEnvelope().getValue());
            // The type comes from the envelope's value, but the number is parsed from
            // getValue().toString(). For example, FLOAT 1.5 becomes Double 1.5 and SHORT 7 becomes
            // Long 7.
            if (type.equals(PDataType.DOUBLE) || type.equals(PDataType.FLOAT)) {
                value = Double.valueOf(pData.getValue().toString());
            }
            else if (type.equals(PDataType.LONG)|| type.equals(PDataType.SHORT) || 
                                        type.equals(PDataType.INTEGER)) {
                value = Long.valueOf(pData.getValue().toString());
            }
            else if (type.equals(PDataType.BOOLEAN)) {
                // "true" in any letter case maps to 1, and every other string maps to 0.
                if (pData.getValue().toString().equalsIgnoreCase("true")) {
                    value = 1;
                }
                else {
                    value = 0;
                }
            }
            else {
                // Any other type throws RiverException. The formatter does not catch it, so one
                // unsupported value fails the whole request.
                throw new RiverException(_resources.getString("PredixTimeSeriesServiceRequestBody.unsupported_data", pData.getValue().toString()));
            }
            
            //adapt optional data quality to predix time series service specification
            if (pData.getQuality() != null) {
                int quality;
                // Quality codes sent to the service are BAD 0, UNCERTAIN 1, NOT_SUPPORTED 2, and 3
                // for any other quality.
                switch(pData.getQuality().getQualityEnum()) {
                    case BAD:
                        quality = 0;
                        break;
                    case UNCERTAIN:
                        quality = 1;
                        break;
                    case NOT_SUPPORTED:
                        quality = 2;
                        break;
                    default:
                        quality = 3;
                }
                // The tuple is [timestamp millis, value, quality]. Without a quality it is
                // [timestamp millis, value], so consumers must accept both lengths.
                dataPoints.add(new Number[]{pData.getTimestamp().getTimeMilliseconds(), value, quality});
            } else {
                dataPoints.add(new Number[]{pData.getTimestamp().getTimeMilliseconds(), value});
            }
            
            //add attributes as specified in predix time series service specification
            if (pData.getAddress() != null && !pData.getAddress().toString().equals("null")) {
                // ':' and '=' become '-', so "opc:tag=1" is stored as "opc-tag-1". The same
                // applies to category below.
                attributes.put("address", pData.getAddress().toString().replaceAll("[:=]", "-"));
            }
            // Category is always written, with no null check, so every value must carry one.
            attributes.put("category", pData.getCategory().toString().replaceAll("[:=]", "-"));
            attributes.put("datatype", PDataType.typeOf(pData.getEnvelope().getValue()).toString());
            
            // The series name is the node name as given, without character replacement.
            pDataTimeSeriesEntry.setName(pData.getNodeName());
            pDataTimeSeriesEntry.setDatapoints(dataPoints);
            pDataTimeSeriesEntry.setAttributes(attributes);
            
            return pDataTimeSeriesEntry;
        }
        
    }
}
