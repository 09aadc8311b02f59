// Stand-in for the host platform's river API, which is the maker's and can't be had here.
package com.ge.dspmicro.river.api;

/**
 * Receives the status of every transfer of the rivers it is bound to.
 */
public interface IRiverStatusCallback {

    void transferStatusChange(TransferStatus status);
}
