package com.calvodex.apminsight.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Conversions between the loosely typed values of JSON, SQL results and request parameters, and CSV lists.
 */
public class StringUtils {

    /**
     * Each unit is 1024 of the one before; the scaling loop stops at TB.
     */
    private static final String[] DATA_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean areAllNulls(Object[] values) {
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return the number the value stands for, or -1 when it stands for none
     */
    public static long getAsLong(Object value) {
        if (value instanceof Number) {
            // longValue truncates toward zero, e.g. 2.9 gives 2.
            return ((Number) value).longValue();
        }
        // Other values go by their text, so -1 means both "none" and an actual -1.
        return value == null ? -1L : getAsLong(value.toString());
    }

    public static long getAsLong(String value) {
        if (isEmptyString(value)) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Text such as "12.7" or "1e3" fails Long.parseLong and falls back to a double,
            // truncated: 12 and 1000.
            try {
                return (long) Double.parseDouble(value.trim());
            } catch (NumberFormatException ex) {
                return -1L;
            }
        }
    }

    /**
     * @return the number the value stands for, or 0 when it stands for none
     */
    public static int getAsInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || isEmptyString(value.toString())) {
            return 0;
        }
        try {
            // The double cast clamps at the int range, so "1e10" gives Integer.MAX_VALUE and "3.9"
            // gives 3.
            return (int) Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return the number the value stands for, or 0 when it stands for none
     */
    public static double getAsDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == null ? 0d : getAsDouble(value.toString());
    }

    public static double getAsDouble(String value) {
        if (isEmptyString(value)) {
            return 0d;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * @return the value rounded to two decimal places
     */
    public static double roundOff(Double value) {
        // BigDecimal.valueOf cannot take NaN or infinity, so those, like null, become 0.
        if (value == null || value.isNaN() || value.isInfinite()) {
            return 0d;
        }
        // The decimal text of the double is rounded, so 2.345 gives 2.35 and 2.344 gives 2.34.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundOff(double value) {
        return roundOff(Double.valueOf(value));
    }

    /**
     * @param quoted whether each value is put in single quotes, for an SQL IN list of strings
     */
    public static String getAsCSV(Collection<?> values, boolean quoted) {
        if (values == null) {
            return "";
        }
        StringBuilder csv = new StringBuilder();
        for (Object value : values) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            // Single quotes are doubled for SQL, e.g. it's becomes 'it''s'; a null element becomes
            // null or 'null'.
            csv.append(quoted ? "'" + String.valueOf(value).replace("'", "''") + "'" : String.valueOf(value));
        }
        return csv.toString();
    }

    public static String getAsCSV(Object[] values, boolean quoted) {
        return values == null ? "" : getAsCSV(Arrays.asList(values), quoted);
    }

    /**
     * @return the values of a CSV list (none for an empty one)
     */
    public static String[] getAsArrayFromCSV(String csv) {
        // Items are not trimmed, and split drops trailing empty items: "a,b," gives [a, b].
        return isEmptyString(csv) ? new String[0] : csv.split(",");
    }

    public static String[] convertToStringArray(Long[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    /**
     * @return the queries joined with UNION ALL
     */
    public static String getUnionQuery(List<String> queries) {
        return String.join(" UNION ALL ", queries);
    }

    /**
     * @return the value for a quoted text of an AppLogs query, its quotes as \"; it may not end in a backslash, which
     * would escape the closing quote
     */
    public static String escapeQuotes(Object value) {
        // A null value becomes the text "null"; backslashes inside the value are kept.
        String text = String.valueOf(value);
        if (text.endsWith("\\")) {
            throw new IllegalArgumentException("A value may not end in a backslash: " + text);
        }
        return text.replace("\"", "\\\"");
    }

    /**
     * Splits a value into parts of at most maxLength characters, for matching a long value with "contains": each
     * part quoted, its quotes as \".
     */
    public static List<String> splitContainsValue(String value, int maxLength) {
        List<String> parts = new ArrayList<>();
        // maxLength must be at least 1. Example: "abcde" with 2 gives "ab", "cd", "e"; an empty
        // value gives no parts.
        for (int start = 0; start < value.length(); start += maxLength) {
            parts.add('"' + value.substring(start, Math.min(value.length(), start + maxLength)).replace("\"", "\\\"") + '"');
        }
        return parts;
    }

    /**
     * @return the divisor and the unit that suit a number of bytes: [divisor, unit]
     */
    public static List<Object> getDataThroughputUnits(Double maxBytes) {
        double divisor = 1d;
        int unit = 0;
        double value = maxBytes == null ? 0d : maxBytes;
        // Example: 5,000,000 bytes divide twice, giving divisor 1048576 and "MB". Null or anything
        // below 1024 gives 1 and "B".
        while (value >= 1024 && unit < DATA_UNITS.length - 1) {
            value /= 1024;
            divisor *= 1024;
            unit++;
        }
        return new ArrayList<>(Arrays.asList(divisor, DATA_UNITS[unit]));
    }
}
