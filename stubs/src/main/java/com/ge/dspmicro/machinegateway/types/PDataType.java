// Stand-in for the host platform's machine gateway types, which are the maker's and can't be had here.
package com.ge.dspmicro.machinegateway.types;

/**
 * The type of a data value.
 */
public enum PDataType {
    DOUBLE, FLOAT, LONG, SHORT, INTEGER, BOOLEAN,
    /** Any value of another type. */
    OTHER;

    public static PDataType typeOf(Object value) {
        if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Float) {
            return FLOAT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Short) {
            return SHORT;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        }
        return OTHER;
    }
}
