package com.me.apminsight.client.api;

import com.calvodex.apminsight.server.I18NHandlerApi;

/**
 * An API request that cannot be answered, with its error code. The message is the text of the code
 * ("apminsight.api.error.&lt;code&gt;" in the messages file):
 * 6000 the URI does not fit the API's pattern, 6001 no such monitor, 6002 the JSON input cannot be read,
 * 6005 no such app parameter, 6006 no such app parameter view, 6500 the request failed.
 */
public class ApmApiException extends Exception {

    public static final int INVALID_URI = 6000;
    public static final int NO_SUCH_MONITOR = 6001;
    public static final int INVALID_INPUT = 6002;
    public static final int REQUEST_FAILED = 6500;

    private final int errorCode;

    public ApmApiException(int errorCode) {
        this(errorCode, null);
    }

    public ApmApiException(int errorCode, Throwable cause) {
        super(I18NHandlerApi.getString("apminsight.api.error." + errorCode), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
