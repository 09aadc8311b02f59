// Stand-in for the host platform's HTTP client API, which is the maker's and can't be had here.
package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * Supplies the OAuth access token sent as the bearer token.
 */
public interface ITokenGetter {

    String getAccessToken() throws HttpException, ClientConfigurationException;
}
