package com.base.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Reads values out of nested JSONObjects by '/'-separated paths such as "error/code". A null
 * object, a missing key, a non-object on the way or JSONObject.NULL gives the default.
 */
public final class JsonUtils {

    private JsonUtils() {
        // static methods only
    }

    /**
     * The JSON object in text, or null when text is null, malformed or not an object.
     */
    public static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        // Text that is valid JSON but not an object, such as "[1]", also gives null.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Object getObject(JSONObject o, String path, Object def) {
        Object value = lookup(o, path);
        return value == null ? def : value;
    }

    /**
     * A non-String value gives its toString.
     */
    public static String getString(JSONObject o, String path, String def) {
        Object value = lookup(o, path);
        return value == null ? def : value.toString();
    }

    public static int getInt(JSONObject o, String path, int def) {
        Number number = toNumber(lookup(o, path));
        // intValue drops the fraction, so "3.9" gives 3. Values beyond the int range do not keep
        // their value.
        return number == null ? def : number.intValue();
    }

    /**
     * Numbers and numeric strings give their int value; anything else gives def.
     */
    public static Integer getInteger(JSONObject o, String path, Integer def) {
        Number number = toNumber(lookup(o, path));
        return number == null ? def : Integer.valueOf(number.intValue());
    }

    /**
     * A Boolean, or the strings "true"/"false" (any case).
     */
    public static boolean getBoolean(JSONObject o, String path, boolean def) {
        Object value = lookup(o, path);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            // Surrounding spaces are ignored, so " TRUE " gives true. Strings like "1" or "yes"
            // give def.
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return def;
    }

    /**
     * Any Number and any numeric String become a Double; other values are returned as they are.
     */
    public static Object convertValue(Object v) {
        Number number = toNumber(v);
        // For example, "42" gives 42.0 and 7 gives 7.0. JSONObject.NULL and booleans pass through.
        return number == null ? v : Double.valueOf(number.doubleValue());
    }

    public static String asString(Object v) {
        return v == null ? null : v.toString();
    }

    /**
     * Walks the path; null when any step is missing, not an object, or the value is JSONObject.NULL.
     */
    private static Object lookup(JSONObject o, String path) {
        if (o == null || path == null) {
            return null;
        }
        // For example, "error/code" gives ["error", "code"]. Trailing empty keys are dropped, so
        // "a/" looks up just "a".
        String[] keys = path.split("/");
        JSONObject current = o;
        // Every key but the last must lead to a nested JSONObject.
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.opt(keys[i]);
            if (!(next instanceof JSONObject)) {
                return null;
            }
            current = (JSONObject) next;
        }
        Object value = current.opt(keys[keys.length - 1]);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * The Number itself, a decimal String parsed, or null.
     */
    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            try {
                // BigDecimal accepts "1e3" and " 5 ". It rejects "NaN", "0x10" and "", which give
                // null.
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
