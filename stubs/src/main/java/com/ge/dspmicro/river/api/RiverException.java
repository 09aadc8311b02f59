// Stand-in for the host platform's river API, which is the maker's and can't be had here.
package com.ge.dspmicro.river.api;

/**
 * Unchecked failure of a river.
 */
public class RiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RiverException(String message) {
        super(message);
    }

    public RiverException(Throwable cause) {
        super(cause);
    }

    public RiverException(String message, Throwable cause) {
        super(message, cause);
    }
}
