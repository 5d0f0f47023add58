/*
 * Part of the stand-in for the Firebase Realtime Database client (not the real library): how
 * Java values become tree values and back. A tree value is null (absent), a String, Boolean,
 * Integer, Long or Double, or a TreeMap of child key to tree value kept in key order. Beans are
 * written through their public getters and read back through their public setters. Also reads
 * the JSON file the database starts from. Package-private; callers use the public classes.
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<String, Object>();
    }

    /** Copies a tree value so the copy shares no map with the original. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> out = newMap();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    /** Turns a value passed to setValue into a fresh tree value; null means "no data". */
    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        TreeMap<String, Object> out = newMap();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(out, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            beanToMap(value, out);
        }
        return out.isEmpty() ? null : out;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            map.put(key, child);
        }
    }

    /** Reads every public getter (getX(), or isX() returning boolean) into field "x". */
    private static void beanToMap(Object bean, TreeMap<String, Object> out) {
        // Only public getters are written, so a public field without a getter is left out of the
        // stored map. The Firebase client also stores public fields.
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String name = m.getName();
            String field;
            if (name.startsWith("get") && name.length() > 3) {
                field = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                field = name.substring(2);
            } else {
                continue;
            }
            field = Character.toLowerCase(field.charAt(0)) + field.substring(1);
            try {
                m.setAccessible(true);
                putChild(out, field, m.invoke(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Can't read " + name + " of " + bean.getClass(), e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(name + " of " + bean.getClass() + " failed",
                        e.getCause());
            }
        }
    }

    /** Converts a tree value to the requested type: a plain value, a Map, or a bean. */
    @SuppressWarnings("unchecked")
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        Class<?> t = box(type);
        if (t == Object.class) {
            return copy(value);
        }
        if (t == String.class) {
            if (value instanceof Map) {
                throw cannot(value, t);
            }
            // Any value that is not a map comes back as its String form here, for example 42
            // becomes "42". The Firebase client instead fails when a String is asked for and the
            // stored value is not a String.
            return value instanceof String ? value : String.valueOf(value);
        }
        if (t == Integer.class) {
            return number(value, t).intValue();
        }
        if (t == Long.class) {
            return number(value, t).longValue();
        }
        if (t == Double.class) {
            return number(value, t).doubleValue();
        }
        if (t == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            // A stored String gives true only for "true" in any letter case and false for every
            // other text. The Firebase client refuses to turn a String into a boolean.
            if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
            throw cannot(value, t);
        }
        if (!(value instanceof Map)) {
            throw cannot(value, t);
        }
        if (t.isAssignableFrom(TreeMap.class)) {
            return copy(value);
        }
        return toBean((Map<String, Object>) value, t);
    }

    private static Number number(Object value, Class<?> t) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Text such as " 7 " is trimmed and parsed, first as a long and then as a double. The
        // Firebase client does not parse text into numbers; it fails on a String when a number is
        // asked for.
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException notLong) {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException notDouble) {
                    throw cannot(value, t);
                }
            }
        }
        throw cannot(value, t);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }

    private static IllegalArgumentException cannot(Object value, Class<?> type) {
        return new IllegalArgumentException("Can't convert a value of type "
                + value.getClass().getName() + " to " + type.getName());
    }

    /**
     * Makes a bean through its no-argument constructor, then for each field calls the public
     * one-argument setter whose name after "set" equals the field's key, ignoring case. Fields
     * without a setter are skipped.
     */
    private static Object toBean(Map<String, Object> map, Class<?> type) {
        Object bean;
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName()
                    + " needs a constructor without arguments", e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Can't create " + type.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructor of " + type.getName() + " failed",
                    e.getCause());
        }
        Method[] methods = type.getMethods();
        // Only setters are filled, so a public field without a setter stays at its default. The
        // Firebase client also sets public fields.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            for (Method m : methods) {
                String name = m.getName();
                if (!name.startsWith("set") || m.getParameterTypes().length != 1
                        || Modifier.isStatic(m.getModifiers())
                        || !name.substring(3).equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                Class<?> param = m.getParameterTypes()[0];
                Object arg = convert(e.getValue(), param);
                if (arg == null && param.isPrimitive()) {
                    break;
                }
                try {
                    m.setAccessible(true);
                    m.invoke(bean, arg);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException("Can't call " + name + " of " + type, ex);
                } catch (InvocationTargetException ex) {
                    throw new IllegalStateException(name + " of " + type + " failed",
                            ex.getCause());
                }
                break;
            }
        }
        return bean;
    }

    /** Parses the text of a JSON object into a tree value; numbers stay numbers. */
    static Object fromJson(String text) throws JSONException {
        return fromJsonValue(new JSONObject(text));
    }

    private static Object fromJsonValue(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        TreeMap<String, Object> out = newMap();
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = fromJsonValue(object.get(key));
                if (child != null) {
                    out.put(key, child);
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object child = fromJsonValue(array.get(i));
                if (child != null) {
                    out.put(String.valueOf(i), child);
                }
            }
        } else {
            return toTree(json);
        }
        return out.isEmpty() ? null : out;
    }
}
