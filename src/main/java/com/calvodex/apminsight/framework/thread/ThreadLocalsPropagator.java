package com.calvodex.apminsight.framework.thread;

/**
 * Holds the values that belong to the request a thread serves, such as the API key of the user an agent reports for.
 */
public class ThreadLocalsPropagator {

    private static final ThreadLocal<String> USER_APIKEY = new ThreadLocal<>();

    public static void cleanUp() {
        USER_APIKEY.remove();
    }

    public static void cleanAndSetUserApikey(String apiKey) {
        cleanUp();
        USER_APIKEY.set(apiKey);
    }
}
