/*
 * Tests that PredixTimeSeriesServiceRequestFormatter wraps a data stream in one JSON message, with
 * the given id as messageId and an array of entries as body. A stream holding one JSON entry
 * becomes the sole body element, and PDataValues written by one ObjectOutputStream become one
 * entry each. Any other input must raise RiverException. RiverJobsTest reuses the serialize and
 * text helpers.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PDataValue.QualityEnum;
import com.ge.dspmicro.river.api.RiverException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class PredixTimeSeriesServiceRequestFormatterTest {

    private final PredixTimeSeriesServiceRequestFormatter formatter = new PredixTimeSeriesServiceRequestFormatter();
    /**
     * One random id per test instance, which generate requires every message to carry back as
     * messageId.
     */
    private final UUID id = UUID.randomUUID();

    /** PDataValues written one after another with one ObjectOutputStream. */
    static InputStream serialize(PDataValue... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A single ObjectOutputStream writes one stream header followed by all values, which is
        // the layout PDataUtil.deserializeDataValue reads with one ObjectInputStream until end of
        // stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            for (PDataValue value : values) {
                out.writeObject(value);
            }
        }
        // By this point the try block has closed, and so flushed, the object stream, before its
        // bytes are copied out.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses the formatter's output, requires its messageId to be this test's id, and returns the
     * body array for the test to inspect.
     */
    private JsonNode generate(InputStream data) throws IOException {
        JsonNode message = new ObjectMapper().readTree(formatter.generateRequest(id, data));
        assertEquals(id.toString(), message.get("messageId").getTextValue());
        return message.get("body");
    }

    @Test
    public void wrapsOneJsonEntry() throws IOException {
        String entry = "{\"name\":\"temp\",\"datapoints\":[[1000,21.5,3]],\"attributes\":{\"site\":\"a\"}}";
        JsonNode body = generate(text(entry));
        assertEquals(1, body.size());
        // Compared as parsed trees, so only structure and values must match, not spacing.
        assertEquals(new ObjectMapper().readTree(entry), body.get(0));
    }

    @Test
    public void convertsEachPDataValue() throws IOException {
        JsonNode body = generate(serialize(
                new PDataValue("f", 1.5f, 1000, QualityEnum.BAD, "opc:tag=1", "REAL"),
                new PDataValue("s", (short) 7, 2000, null, null, "cat:a"),
                new PDataValue("t", true, 3000, QualityEnum.UNCERTAIN, null, "REAL"),
                new PDataValue("n", false, 4000, QualityEnum.NOT_SUPPORTED, null, "REAL"),
                new PDataValue("g", 5, 5000, QualityEnum.GOOD, null, "REAL")));
        // The formatter must give one entry per value, in input order. Each datapoints row is time
        // and value, plus a quality code when there is one: BAD 0, UNCERTAIN 1, NOT_SUPPORTED 2,
        // GOOD 3. True and false become 1 and 0. Colons and equal signs become hyphens, so
        // opc:tag=1 gives opc-tag-1. A null address leaves out the address attribute, and datatype
        // follows the value's Java type (Float gives FLOAT) rather than the category argument
        // REAL.
        assertEquals(5, body.size());
        assertEquals("[[1000,1.5,0]]", body.get(0).get("datapoints").toString());
        assertEquals("f", body.get(0).get("name").getTextValue());
        assertEquals("opc-tag-1", body.get(0).get("attributes").get("address").getTextValue());
        assertEquals("FLOAT", body.get(0).get("attributes").get("datatype").getTextValue());
        assertEquals("[[2000,7]]", body.get(1).get("datapoints").toString());
        assertFalse(body.get(1).get("attributes").has("address"));
        assertEquals("cat-a", body.get(1).get("attributes").get("category").getTextValue());
        assertEquals("[[3000,1,1]]", body.get(2).get("datapoints").toString());
        assertEquals("[[4000,0,2]]", body.get(3).get("datapoints").toString());
        assertEquals("[[5000,5,3]]", body.get(4).get("datapoints").toString());
    }

    @Test
    public void refusesUnsupportedValueAndUnknownData() throws IOException {
        InputStream[] refused = {
                serialize(new PDataValue("x", "text", 1000, null, null, "REAL")),
                text("neither form"),
                text("")};
        for (InputStream data : refused) {
            try {
                formatter.generateRequest(id, data);
                // fail throws an AssertionError, which is not a RiverException, so an accepted
                // input escapes the catch and fails the test.
                fail("formatted " + data);
            } catch (RiverException expected) {
                // refused
            }
        }
    }
}
