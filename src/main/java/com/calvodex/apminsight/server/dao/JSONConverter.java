/*
 * Turns subclasses into JSONObject and back by reflection over their instance fields, walking up
 * the class chain until JSONConverter. toJSON writes each field under its snake_case key: enums
 * become their names, and maps, collections, arrays and other objects are converted recursively.
 * getDataAsObject parses the text and creates the type through its no-argument constructor, which
 * may be private. It then sets each field whose key is present, converting the value to the
 * field's type. Because getKey is used in both directions, the keys that are written are the keys
 * that are read.
 */
package com.calvodex.apminsight.server.dao;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The JSON form of the meta data objects (transactions, components, exceptions ...): each field is a key, named
 * after the field in lower case with underscores (transactionName is transaction_name). The maps of meta data
 * (id to object) hold the objects in this form, and {@link #getDataAsObject(String, Class)} makes them objects again.
 */
public abstract class JSONConverter {

    /**
     * Null fields are included by default, so every field's key appears.
     */
    public JSONObject getDataAsJSON() {
        return getDataAsJSON(true);
    }

    /**
     * @param withNulls whether the fields that have no value are given too (as null)
     */
    public JSONObject getDataAsJSON(boolean withNulls) {
        return toJSON(this, withNulls);
    }

    /**
     * @return the JSON form of any object, of the fields that have a value
     */
    public static JSONObject getDataAsJSONExcludingNull(Object data) {
        return toJSON(data, false);
    }

    /**
     * @return the object of the type that the JSON form stands for, or null when there is no JSON
     */
    public static <T> T getDataAsObject(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            // Text that parses to something other than a JSON object fails on this cast with a
            // ClassCastException, which the catch below does not turn into
            // IllegalArgumentException.
            Map<?, ?> values = (Map<?, ?>) new JSONParser().parse(json);
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T data = constructor.newInstance();
            for (Field field : getFields(type)) {
                String key = getKey(field);
                // A key missing from the JSON leaves the constructor's default; a key present with
                // null sets a primitive field to 0 or false.
                if (values.containsKey(key)) {
                    field.set(data, convert(values.get(key), field.getType()));
                }
            }
            return data;
        } catch (ParseException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not the JSON of a " + type.getSimpleName() + ": " + json, e);
        }
    }

    private static JSONObject toJSON(Object data, boolean withNulls) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : getFields(data.getClass())) {
                Object value = toJSONValue(field.get(data), withNulls);
                // With withNulls false, a key whose converted value is null is left out entirely.
                if (value != null || withNulls) {
                    json.put(getKey(field), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to read " + data.getClass().getSimpleName(), e);
        }
        return json;
    }

    private static Object toJSONValue(Object value, boolean withNulls) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            ((Map<?, ?>) value).forEach((key, eachValue) -> json.put(String.valueOf(key), toJSONValue(eachValue, withNulls)));
            return json;
        } else if (value instanceof Collection || value instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object eachValue : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                json.add(toJSONValue(eachValue, withNulls));
            }
            return json;
        }
        return toJSON(value, withNulls);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            // For null, a primitive boolean gets false and other primitives get 0 converted to
            // their type; for example, convert(0L, int.class) gives 0. Wrapper and object fields
            // stay null.
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(0L, type)) : null;
        } else if (type == long.class || type == Long.class) {
            // The parser gives numbers as Long or Double, so longValue turns 3.9 into 3. Strings
            // go through Long.valueOf, which throws NumberFormatException on non-numeric text.
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        } else if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        } else if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        } else if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        } else if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        } else if (type == String.class) {
            // A nested JSON object or array bound to a String field is written back as JSON text,
            // as for the appParameterDetails of AppParameterViewInfo.
            return value instanceof String ? value : (value instanceof Map || value instanceof List ? JSONValue.toJSONString(value) : value.toString());
        } else if (type.isEnum()) {
            // Enums are matched by constant name, the same form toJSONValue writes.
            return Enum.valueOf(type.asSubclass(Enum.class), value.toString());
        }
        return value;
    }

    private static List<Field> getFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Stops before JSONConverter and Object; the subclass's own fields come before those of
        // its superclasses.
        for (Class<?> eachType = type; eachType != null && eachType != Object.class && eachType != JSONConverter.class; eachType = eachType.getSuperclass()) {
            for (Field field : eachType.getDeclaredFields()) {
                // Static constants and synthetic fields are skipped, so only instance state
                // becomes keys.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String getKey(Field field) {
        // An underscore goes between a lower-case letter or digit and the capital after it, and
        // then everything is lower-cased: dbOperationId becomes db_operation_id, while IPAddress
        // becomes ipaddress.
        return field.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ENGLISH);
    }
}
