package com.teltatec.signalssdk.json;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltatec.signalssdk.util.Logger;

/**
 * Reads what JsonUtils.toJsonObject writes back into an instance of the class, through its
 * no-argument constructor; superclass fields are read only when the class is marked
 * JsonClass(extendsClass = true).
 */
class JsonReader implements Closeable {
    private String json;

    JsonReader(String json) {
        this.json = json;
    }

    /**
     * A null jsonObject means this reader's text. Returns null when the text does not parse or the
     * class cannot be created; a field that cannot be read is left as the constructor set it.
     */
    public <T> Object read(Class<T> classType, JSONObject jsonObject) {
        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject(json);
            }
            Constructor<T> constructor = classType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();

            for (Class<?> clazz = classType; clazz != null && Object.class.equals(clazz) == false; clazz = superclassToRead(clazz)) {
                for (Field jsonField : clazz.getDeclaredFields()) {
                    int modifiers = jsonField.getModifiers();
                    String jsonName = JsonFieldUtils.getJsonName(jsonField);
                    // Absent and null values are skipped, as toJsonObject leaves null fields out.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || jsonObject.isNull(jsonName)) {
                        continue;
                    }
                    // Generic erasure hides element types, so collections and maps take their
                    // class from type and their elements' class from value.
                    JsonField annotation = jsonField.getAnnotation(JsonField.class);
                    Class<?> type = annotation == null || annotation.type() == Object.class ? jsonField.getType() : annotation.type();
                    try {
                        jsonField.setAccessible(true);
                        jsonField.set(object, toValue(jsonObject.get(jsonName), type, annotation == null ? Object.class : annotation.value()));
                    } catch (IllegalArgumentException | JSONException | ReflectiveOperationException e) {
                    }
                }
            }
            return object;
        } catch (Exception e) {
            Logger.debug("Failed to read json into " + classType.getName());
            return null;
        }
    }

    private static Class<?> superclassToRead(Class<?> clazz) {
        JsonClass jsonClass = clazz.getAnnotation(JsonClass.class);
        return jsonClass != null && jsonClass.extendsClass() ? clazz.getSuperclass() : null;
    }

    /**
     * Arrays fill a new collection of the type (ArrayList, HashSet), objects a new map of the type
     * or a new instance read field by field, and numbers are converted to the wanted width.
     */
    private Object toValue(Object value, Class<?> type, Class<?> valueType) throws JSONException, ReflectiveOperationException {
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            Collection<Object> collection = (Collection<Object>) type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < jsonArray.length(); i++) {
                collection.add(toValue(jsonArray.get(i), valueType, Object.class));
            }
            return collection;
        } else if (value instanceof JSONObject && Map.class.isAssignableFrom(type)) {
            JSONObject jsonObject = (JSONObject) value;
            Map<String, Object> map = (Map<String, Object>) type.getDeclaredConstructor().newInstance();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toValue(jsonObject.get(key), valueType, Object.class));
            }
            return map;
        } else if (value instanceof JSONObject) {
            return read(type, (JSONObject) value);
        } else if (value instanceof Number) {
            // The parser gives Integer, Long or Double by the text, and a whole Double is written
            // without a fraction, so 2.0 comes back as an Integer.
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            } else if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        }
        return value;
    }

    @Override
    public void close() throws IOException {
        json = null;
    }
}
