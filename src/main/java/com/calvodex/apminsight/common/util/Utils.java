package com.calvodex.apminsight.common.util;

import java.util.Arrays;

public class Utils {

    /**
     * @return the path segment that follows the pattern in the URI (/arh/connect gives connect), or null
     */
    public static String findOperation(String uri, String pattern) {
        int index = uri == null ? -1 : uri.indexOf(pattern);
        if (index < 0) {
            return null;
        }
        String operation = uri.substring(index + pattern.length());
        int end = operation.indexOf('/');
        return end < 0 ? operation : operation.substring(0, end);
    }

    public static <T> T[] mergeArrays(T[] first, T[] second) {
        T[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * @return count elements from start; places past the end of the array are null
     */
    public static Object[] spliceArray(Object[] array, int start, int count) {
        Object[] part = new Object[count];
        for (int i = 0; i < count && start + i < array.length; i++) {
            part[i] = array[start + i];
        }
        return part;
    }
}
