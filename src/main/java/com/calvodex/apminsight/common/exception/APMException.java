/*
 * A checked exception with a message, optionally wrapping the cause it came from.
 */
package com.calvodex.apminsight.common.exception;

public class APMException extends Exception {

    public APMException(String message) {
        super(message);
    }

    public APMException(String message, Throwable cause) {
        super(message, cause);
    }
}
