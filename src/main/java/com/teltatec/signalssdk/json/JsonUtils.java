/*
 * Converts between JSON and Java objects. fromJson hands parsing to JsonReader, while toJsonObject
 * walks an object's fields by reflection and builds an org.json tree, recursing through
 * toJsonValue for nested and collection elements. JsonFieldUtils supplies each field's key and
 * decides whether it becomes a nested object, an array, a map object or a raw value. toMap copies
 * one JSONObject level into a HashMap.
 */
package com.teltatec.signalssdk.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.teltatec.signalssdk.util.Logger;

public class JsonUtils {

    public JsonUtils() {
    }

    @Nullable
    public static <T> T fromJson(String json, Class<T> classType) {
        // The reader is closed in the finally block even when read throws. An IOException from
        // close is ignored, and the result is cast unchecked to T.
        JsonReader reader = null;

        Object result;
        try {
            reader = new JsonReader(json);
            result = reader.read(classType, null);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

        }

        return (T) result;
    }

    /**
     * A null object throws NullPointerException from getClass inside toJsonObject.
     */
    public static String toJsonString(Object object) {
        return toJsonObject(object).toString();
    }

    public static JSONObject toJsonObject(Object object) {
        JSONObject json = new JSONObject();
        Class clazz = object.getClass();
        // Fields are gathered from the runtime class first, then from each superclass up to but
        // excluding Object. If a subclass field and an inherited field map to the same JSON name,
        // the inherited one is put later and overwrites it.
        List<Field> allFields = new ArrayList();

        while (clazz != null && Object.class.equals(clazz) == false) {
            allFields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }

        Iterator fieldIterator = allFields.iterator();

        // The nested loops walk the field list once. The do-while skips static fields, transient
        // fields fall through without output, and continue moves to the next field; the method
        // returns when the iterator is exhausted.
        while (true) {
            while (true) {
                Field jsonField;
                int modifiers;
                do {
                    if (!fieldIterator.hasNext()) {
                        return json;
                    }

                    jsonField = (Field) fieldIterator.next();
                    modifiers = jsonField.getModifiers();
                } while (Modifier.isStatic(modifiers));

                if (!Modifier.isTransient(modifiers)) {
                    // An IllegalArgument, JSON or IllegalAccess exception for one field is
                    // swallowed, so only that field is missing from the output.
                    try {
                        jsonField.setAccessible(true);
                        // Null-valued fields are left out of the output rather than written as
                        // JSON null.
                        if (jsonField.get(object) == null) {

                            continue;
                        }

                        String jsonName = JsonFieldUtils.getJsonName(jsonField);
                        // The complex flag is tested before the collection checks, so a complex
                        // List, Set or Map field is serialized as an object of its own fields, not
                        // as an array.
                        if (JsonFieldUtils.isComplex(jsonField)) {
                            json.put(jsonName, toJsonObject(jsonField.get(object)));
                        } else if (JsonFieldUtils.isList(jsonField)) {
                            JSONArray jsonArray = new JSONArray();
                            Iterator listIterator = ((List) jsonField.get(object)).iterator();

                            while (listIterator.hasNext()) {
                                jsonArray.put(toJsonValue(listIterator.next()));
                            }

                            json.put(jsonName, jsonArray);
                        } else if (JsonFieldUtils.isSet(jsonField)) {
                            JSONArray jsonArray = new JSONArray();
                            Iterator setIterator = ((Set) jsonField.get(object)).iterator();

                            while (setIterator.hasNext()) {
                                jsonArray.put(toJsonValue(setIterator.next()));
                            }

                            json.put(jsonName, jsonArray);
                        } else if (JsonFieldUtils.isMap(jsonField)) {
                            JSONObject jsonObj = new JSONObject();
                            Iterator entryIterator = ((Map) jsonField.get(object)).entrySet().iterator();

                            while (entryIterator.hasNext()) {
                                Entry<?, ?> entry = (Entry) entryIterator.next();
                                // Keys become strings through toString, so an Integer key 7 is
                                // written as "7".
                                jsonObj.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
                            }

                            json.put(jsonName, jsonObj);
                        } else {
                            json.put(jsonName, jsonField.get(object));
                        }

                    } catch (IllegalArgumentException e) {
                    } catch (JSONException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
            }
        }
    }

    /**
     * Null, boxed primitives and strings pass through; anything else, including nested lists, is
     * serialized field by field.
     */
    private static Object toJsonValue(Object fieldObject) {
        return fieldObject == null || JsonFieldUtils.isPrimitive(fieldObject) ? fieldObject : toJsonObject(fieldObject);
    }

    /**
     * Copies only the top-level keys; nested JSONObject and JSONArray values are stored unchanged.
     * If iteration fails, the method logs at debug level and returns the entries copied so far.
     */
    public static Map<String, Object> toMap(@NonNull JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            Logger.debug("Failed to convert json object to map");
        }
        return map;
    }
}
