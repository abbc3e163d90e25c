/*
 * Stand-in for Google Play billing's result of a billing call: success or failure, nothing more.
 */
package com.google.vending.billing;

public class IabResult {

    private final boolean _success;

    /**
     * The library takes a response code and message instead.
     */
    public IabResult(boolean success) { _success = success; }

    public boolean isSuccess() { return _success; }

    public boolean isFailure() { return !_success; }
}
