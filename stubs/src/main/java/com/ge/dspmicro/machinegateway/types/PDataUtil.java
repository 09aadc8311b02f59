// Stand-in for the host platform's machine gateway types, which are the maker's and can't be had here.
package com.ge.dspmicro.machinegateway.types;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads data values that were written one after another with one ObjectOutputStream.
 */
public final class PDataUtil {

    private PDataUtil() {
    }

    /**
     * Reads PDataValues until the end of the stream. The stream is left open.
     * @throws IOException when the stream is empty or holds anything but PDataValues
     */
    public static List<PDataValue> deserializeDataValue(InputStream data) throws IOException {
        ObjectInputStream in = new ObjectInputStream(data);
        List<PDataValue> values = new ArrayList<>();
        while (true) {
            Object value;
            try {
                value = in.readObject();
            } catch (EOFException end) {
                return values;
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
            if (!(value instanceof PDataValue)) {
                throw new IOException("Not a PDataValue: " + value);
            }
            values.add((PDataValue) value);
        }
    }
}
