/*
 * Wraps a failure from JSONClient.post together with the HTTP status seen, or 0 when none was
 * recorded.
 */
package com.privodex.services.core;

/**
 * The Class WsException.
 */
public class WsException extends Exception {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    public WsException(Exception ws, int errorCode)
    {
        super(ws);
        this.errorCode = errorCode;
    }
	
	
}
