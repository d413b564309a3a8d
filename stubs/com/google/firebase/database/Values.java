// Part of the Firebase Realtime Database stand-in: turns written objects into tree nodes and back.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {
    }

    /** Whole numbers are kept as Long and fractions as Double; null entries and empty maps vanish. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putNode(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putNode(map, String.valueOf(i), list.get(i));
            }
        } else {
            // A bean: its public getters (getFoo -> "foo", isFoo -> "foo") and public fields.
            try {
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                            || name.equals("getClass")) {
                        continue;
                    }
                    if (name.startsWith("get") && name.length() > 3) {
                        putNode(map, propertyName(name.substring(3)), m.invoke(value));
                    } else if (name.startsWith("is") && name.length() > 2
                            && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                        putNode(map, propertyName(name.substring(2)), m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                        putNode(map, f.getName(), f.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not serialize " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object node = toTree(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    /** "Date_added" -> "date_added", "TimeStamp" -> "timeStamp": the leading capitals go lower case. */
    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    /** A deep copy whose maps iterate in key order. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        List<String> keys = new ArrayList<>(((Map<String, Object>) node).keySet());
        Collections.sort(keys, KEY_ORDER);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            out.put(key, copy(((Map<String, Object>) node).get(key)));
        }
        return out;
    }

    /** Keys that read as 32-bit integers come first, in numeric order; the rest follow as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                int c = ia.compareTo(ib);
                return c != 0 ? c : a.compareTo(b);
            }
            if (ia != null || ib != null) {
                return ia != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static Integer intKey(String key) {
        if (!key.matches("-?[0-9]{1,10}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    /** Order of child values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    /** Fills an object of type from a node: through its setters (setFoo <- "foo") or public fields. */
    static <T> T toObject(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        if (!(node instanceof Map) || Map.class.isAssignableFrom(type)) {
            return (T) convert(node, type);
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Map<String, Object> map = (Map<String, Object>) node;
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (name.startsWith("set") && name.length() > 3 && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    String property = propertyName(name.substring(3));
                    if (map.containsKey(property)) {
                        m.invoke(object, convert(map.get(property), m.getParameterTypes()[0]));
                    }
                }
            }
            for (Field f : type.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
                    f.set(object, convert(map.get(f.getName()), f.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize to " + type.getName(), e);
        }
    }

    private static Object convert(Object node, Class<?> type) {
        if (node instanceof Number) {
            Number n = (Number) node;
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == double.class || type == Double.class) {
                return n.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return n.floatValue();
            }
        }
        if (node instanceof Map && !Map.class.isAssignableFrom(type) && type != Object.class) {
            return toObject(node, type);
        }
        if (!type.isPrimitive() && !type.isInstance(node)) {
            throw new RuntimeException("Failed to convert a value of type " + node.getClass().getName()
                    + " to " + type.getName());
        }
        return node;
    }
}
