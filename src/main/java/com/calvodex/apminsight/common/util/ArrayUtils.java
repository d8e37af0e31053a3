package com.calvodex.apminsight.common.util;

/**
 * Operations on arrays.
 */
public class ArrayUtils {

    /**
     * @return a copy of the array with the element put in at the index, the elements from the index on moved up one
     */
    public static Object[] insertElement(Object[] array, Object element, int index) {
        Object[] result = new Object[array.length + 1];
        System.arraycopy(array, 0, result, 0, index);
        result[index] = element;
        System.arraycopy(array, index, result, index + 1, array.length - index);
        return result;
    }
}
