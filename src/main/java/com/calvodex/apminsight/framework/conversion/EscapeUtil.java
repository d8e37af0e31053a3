package com.calvodex.apminsight.framework.conversion;

public class EscapeUtil {

    /**
     * @return the value made safe to stand inside an SQL string literal
     */
    public static String escSplCharsAsSQL(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Replaces each of the characters with the string at the same index, except where a digit follows it.
     */
    public static String replaceCharExcludeNumbersFromCheck(String value, char[] chars, String[] replacements) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            int index = new String(chars).indexOf(current);
            boolean digitFollows = i + 1 < value.length() && Character.isDigit(value.charAt(i + 1));
            result.append(index >= 0 && !digitFollows ? replacements[index] : String.valueOf(current));
        }
        return result.toString();
    }
}
