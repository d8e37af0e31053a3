package com.calvodex.apminsight.server;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to users, from the messages file ApplicationResources.properties, and the formats of numbers
 * and times shown with them.
 */
public class I18NHandlerApi {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("ApplicationResources", Locale.ENGLISH);

    /**
     * @return the text of the key; the key itself when the messages file has none, "" for an empty key
     */
    public static String getString(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        try {
            return MESSAGES.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the text of the key with {0}, {1}... replaced by the arguments
     */
    public static String getString(String key, Object... args) {
        return new MessageFormat(getString(key), Locale.ENGLISH).format(args);
    }

    /**
     * @return the number with one or two decimals, e.g. an agent version "5.7"
     */
    public static String formatDecimal(float value) {
        return new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    /**
     * @return the time (epoch milliseconds) as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getDateAndTimeString(Long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(time));
    }

    /**
     * @return a formatter of times as ISO 8601 local times with their offset, e.g. "2024-05-01T10:05:00+02:00";
     * the time series of graphs are keyed so
     */
    public static SimpleDateFormat getISOFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);
    }
}
