// Stand-in for the host platform's HTTP client API, which is the maker's and can't be had here.
package com.ge.dspmicro.httpclient.api;

/**
 * The HTTP client is not configured well enough to get a token.
 */
public class ClientConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;
}
