package com.calvodex.apminsight.server;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process cache: simple values, maps and lists of strings under keys, each key with an optional expiry.
 * Keys of one user's data carry the user id ({@link #getCacheKeyWithUserId}); system keys are shared by all.
 */
public class APMInsightCacheAPI {

    /**
     * Values and expiry times are kept in separate maps. A key can have a value with no expiry,
     * and it never expires then.
     */
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRY = new ConcurrentHashMap<>();

    public static String getCacheKeyWithId(String prefix, long id) {
        // For example, prefix "X" and id 42 give "X_42". A null Long id gives "X_null".
        return prefix + "_" + id;
    }

    public static String getCacheKeyWithId(String prefix, Long id) {
        return prefix + "_" + id;
    }

    public static String getCacheKeyWithUserId(String prefix) {
        return getCacheKeyWithId(prefix, InsightUtilApi.getActualUserId());
    }

    /**
     * Expiry is checked lazily, only when a key is read. An expired key is removed before the
     * lookup, so its old value is never returned.
     */
    private static synchronized Object get(String key) {
        Long expiry = EXPIRY.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            removeFromCache(key);
        }
        return VALUES.get(key);
    }

    /**
     * Keeps a simple value (as its string), or a copy of a map.
     */
    public static synchronized void addToCache(String key, Object value) {
        // Storing a value clears any earlier expiry, so setExpire has to be called after
        // addToCache.
        EXPIRY.remove(key);
        // Anything that is not a Map is stored as String.valueOf: null becomes "null" and true
        // becomes "true".
        VALUES.put(key, value instanceof Map ? copyOf((Map<?, ?>) value) : String.valueOf(value));
    }

    public static String getSimpleValue(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public static synchronized long incrementValue(String key) {
        // A missing key counts as 0, so the first call returns 1. A stored "41" becomes 42. A
        // value that is not a number throws NumberFormatException. Any expiry already set is kept.
        long value = getSimpleValue(key) == null ? 1L : Long.parseLong(getSimpleValue(key)) + 1;
        VALUES.put(key, String.valueOf(value));
        return value;
    }

    public static void setExpire(String key, int seconds) {
        // The multiplication is done in long, so large second counts do not overflow int. Zero or
        // negative seconds expire the key at its next read.
        EXPIRY.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public static void removeFromCache(String key) {
        VALUES.remove(key);
        EXPIRY.remove(key);
    }

    private static Map<String, String> copyOf(Map<?, ?> map) {
        // ConcurrentHashMap takes no nulls; String.valueOf turns null fields and values into
        // "null".
        Map<String, String> copy = new ConcurrentHashMap<>();
        map.forEach((field, value) -> copy.put(String.valueOf(field), String.valueOf(value)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> mapOf(String key) {
        Object map = get(key);
        // A simple value or a list under the key is replaced by an empty map. Any expiry set on
        // the key stays.
        if (!(map instanceof Map)) {
            map = new ConcurrentHashMap<String, String>();
            VALUES.put(key, map);
        }
        return (Map<String, String>) map;
    }

    /**
     * @return a copy of the map kept under the key, empty when there is none
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getMap(String key) {
        Object map = get(key);
        // Changes to the returned map do not reach the cache.
        return map instanceof Map ? new HashMap<>((Map<String, String>) map) : new HashMap<>();
    }

    public static void addToMap(String key, String field, String value) {
        mapOf(key).put(field, value);
    }

    public static void updateMap(String key, Map<String, String> fields) {
        mapOf(key).putAll(fields);
    }

    public static void removeFromMap(String key, Long field) {
        removeFromMap(key, new String[]{String.valueOf(field)});
    }

    public static void removeFromMap(String key, String[] fields) {
        Map<String, String> map = mapOf(key);
        for (String field : fields) {
            map.remove(field);
        }
    }

    public static String getSystemValue(String key) {
        return getSimpleValue(key);
    }

    public static Map<String, String> getSystemMap(String key) {
        return getMap(key);
    }

    public static void addSystemMap(String key, Map<String, String> map) {
        addToCache(key, map);
    }

    public static void addToSystemMap(String key, String field, String value) {
        addToMap(key, field, value);
    }

    public static void removeFromSystemMap(String key, String[] fields) {
        removeFromMap(key, fields);
    }

    /**
     * Pushes the values on the list: LPUSH at its head, RPUSH at its tail.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void addToList(String key, String command, String[] values) {
        Object list = get(key);
        // A value that is not a list is replaced by an empty list.
        if (!(list instanceof LinkedList)) {
            list = new LinkedList<String>();
            VALUES.put(key, list);
        }
        for (String value : values) {
            // Each value is pushed in turn, so LPUSH of [a, b] leaves b at the head. Any command
            // other than LPUSH appends at the tail.
            if ("LPUSH".equals(command)) {
                ((LinkedList<String>) list).addFirst(value);
            } else {
                ((LinkedList<String>) list).addLast(value);
            }
        }
    }

    /**
     * Pops a value off the list: RPOP from its tail, LPOP from its head.
     *
     * @return the value, or null when the list is empty
     */
    @SuppressWarnings("unchecked")
    public static synchronized String popFromList(String key, String command) {
        Object list = get(key);
        if (!(list instanceof LinkedList) || ((LinkedList<String>) list).isEmpty()) {
            return null;
        }
        // Any command other than RPOP takes the value from the head.
        return "RPOP".equals(command) ? ((LinkedList<String>) list).removeLast() : ((LinkedList<String>) list).removeFirst();
    }

    /**
     * @return a copy of the list kept under the key, or null when there is none
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> getList(String key) {
        Object list = get(key);
        // This returns null when the key is absent, unlike getMap, which returns an empty map.
        return list instanceof LinkedList ? new ArrayList<>((LinkedList<String>) list) : null;
    }
}
