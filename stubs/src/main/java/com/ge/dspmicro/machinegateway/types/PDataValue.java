// Stand-in for the host platform's machine gateway types, which are the maker's and can't be had here.
package com.ge.dspmicro.machinegateway.types;

import java.io.Serializable;

/**
 * One value read from a machine node, with its time and optional quality and address.
 */
public class PDataValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /** How far a value can be trusted. */
    public enum QualityEnum {
        GOOD, BAD, UNCERTAIN, NOT_SUPPORTED
    }

    /** Holds the value. */
    public static class Envelope implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object value;

        Envelope(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /** When the value was read. */
    public static class Timestamp implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long timeMilliseconds;

        Timestamp(long timeMilliseconds) {
            this.timeMilliseconds = timeMilliseconds;
        }

        public long getTimeMilliseconds() {
            return timeMilliseconds;
        }
    }

    /** The quality of the value. */
    public static class Quality implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QualityEnum qualityEnum;

        Quality(QualityEnum qualityEnum) {
            this.qualityEnum = qualityEnum;
        }

        public QualityEnum getQualityEnum() {
            return qualityEnum;
        }
    }

    private final String nodeName;
    private final Envelope envelope;
    private final Timestamp timestamp;
    private final Quality quality;
    private final String address;
    private final String category;

    /**
     * @param quality null when the value carries no quality
     * @param address null when the value carries no address
     */
    public PDataValue(String nodeName, Object value, long timeMilliseconds, QualityEnum quality, String address,
            String category) {
        this.nodeName = nodeName;
        this.envelope = new Envelope(value);
        this.timestamp = new Timestamp(timeMilliseconds);
        this.quality = quality == null ? null : new Quality(quality);
        this.address = address;
        this.category = category;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public Object getValue() {
        return envelope.getValue();
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Quality getQuality() {
        return quality;
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }
}
