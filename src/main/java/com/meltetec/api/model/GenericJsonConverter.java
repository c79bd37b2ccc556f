package com.meltetec.api.model;

import com.meltetec.api.Constants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the API models. Fills fields from a JSON object by reflection: each key is turned from
 * snake_case into camelCase (plan_type to planType) and the field of that name is set, or else the
 * field named exactly as the key. Keys whose value is an object, an array of models, an enum and
 * the like are excluded by the subclasses and read by hand.
 */
public abstract class GenericJsonConverter {

    /** Returned by convert when a value does not fit the field's type. */
    private static final Object NO_VALUE = new Object();

    /**
     * Fills this object's fields from the JSON. Subclasses with nested parts override it.
     */
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true);
    }

    /**
     * Sets the fields of target from the keys of json.
     *
     * @param target any object; its class and superclasses are searched for the fields
     * @param lenient true to skip keys with no field and values of the wrong type; false to throw
     *                JSONException for them
     * @param excluded keys to skip, in camelCase or as the raw key
     */
    protected void populateObjectFromJson(Object target, JSONObject json, boolean lenient, String... excluded) throws JSONException {
        List<String> skip = Arrays.asList(excluded);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String name = toCamelCase(key);
            if (skip.contains(name) || skip.contains(key)) {
                continue;
            }

            Field field = findField(target.getClass(), name);
            if (field == null && !name.equals(key)) {
                field = findField(target.getClass(), key);
            }
            if (field == null) {
                if (lenient) {
                    continue;
                }
                throw new JSONException("No field for key " + key + " in " + target.getClass().getName());
            }

            Object value = convert(field.getType(), json.get(key));
            if (value == NO_VALUE) {
                if (lenient) {
                    continue;
                }
                throw new JSONException("Value of " + key + " does not fit field " + field.getName());
            }
            // JSON null leaves a primitive field at its default.
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }

            try {
                field.setAccessible(true);
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new JSONException("Cannot set field " + field.getName() + ": " + e);
            }
        }
    }

    /**
     * Builds one object per element of the array. A non-static inner class is created with this
     * object as its outer instance. Each element goes through loadFromJson when the class is a
     * GenericJsonConverter, else through the generic pass.
     */
    protected <T> List<T> extractObjectsFromArray(Class<T> c, JSONArray array) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            T object = newInstance(c);
            if (object instanceof GenericJsonConverter) {
                ((GenericJsonConverter) object).loadFromJson(json);
            } else {
                populateObjectFromJson(object, json, true);
            }
            list.add(object);
        }
        return list;
    }

    private <T> T newInstance(Class<T> c) throws JSONException {
        try {
            Class<?> outer = c.getEnclosingClass();
            if (outer != null && c.isMemberClass() && !Modifier.isStatic(c.getModifiers())) {
                Constructor<T> constructor = c.getDeclaredConstructor(outer);
                constructor.setAccessible(true);
                return constructor.newInstance(this);
            }
            Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new JSONException("Cannot create " + c.getName() + ": " + e);
        }
    }

    /** plan_type gives planType; a key without underscores is kept as it is. */
    static String toCamelCase(String key) {
        StringBuilder sb = new StringBuilder(key.length());
        boolean upper = false;
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch == '_' && sb.length() > 0) {
                upper = true;
            } else if (upper) {
                sb.append(Character.toUpperCase(ch));
                upper = false;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** The instance field of that name in the class or a superclass; static and final ones are skipped. */
    private static Field findField(Class<?> c, String name) {
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !field.isSynthetic()
                        && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            if (type == String.class) {
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    return NO_VALUE;
                }
                return value.toString();
            }
            if (type == int.class || type == Integer.class) {
                return (int) toDouble(value);
            }
            if (type == long.class || type == Long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return (long) toDouble(value);
            }
            if (type == double.class || type == Double.class) {
                return toDouble(value);
            }
            if (type == float.class || type == Float.class) {
                return (float) toDouble(value);
            }
            if (type == boolean.class || type == Boolean.class) {
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                if (value instanceof String) {
                    String s = (String) value;
                    if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                        return true;
                    }
                    if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                        return false;
                    }
                }
                return NO_VALUE;
            }
            if (type == Date.class) {
                return value instanceof String ? parseDate((String) value) : NO_VALUE;
            }
            if (type == Object.class || type.isInstance(value)) {
                // JSONObject and JSONArray fields take the value as it is.
                return value;
            }
        } catch (NumberFormatException e) {
            return NO_VALUE;
        }
        return NO_VALUE;
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble(((String) value).trim());
        }
        throw new NumberFormatException(String.valueOf(value));
    }

    /**
     * Parses the 2.0 form yyyy-MM-dd HH:mm:ss (GMT), else ISO-8601 with an offset or Z. Formats are
     * made per call, as SimpleDateFormat is not thread-safe.
     */
    private static Object parseDate(String s) {
        try {
            return Constants.gmt("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (ParseException e) {
            // try ISO-8601 below
        }
        String iso = s.trim();
        if (iso.endsWith("Z")) {
            iso = iso.substring(0, iso.length() - 1) + "+0000";
        } else if (iso.length() > 6 && iso.charAt(iso.length() - 3) == ':'
                && (iso.charAt(iso.length() - 6) == '+' || iso.charAt(iso.length() - 6) == '-')) {
            iso = iso.substring(0, iso.length() - 3) + iso.substring(iso.length() - 2);
        }
        try {
            return Constants.gmt("yyyy-MM-dd'T'HH:mm:ssZ").parse(iso);
        } catch (ParseException e) {
            return NO_VALUE;
        }
    }
}
