/*
 * Reflection helpers that JsonUtils uses to decide how each field is written: which JSON key it
 * gets, whether its value nests as an object, and whether it is a list, set or map.
 */
package com.teltatec.signalssdk.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JsonFieldUtils {
    static String getJsonName(Field jsonField) {
        Annotation jsonAnnotation;
        if (jsonField.getDeclaredAnnotations() != null && jsonField.getDeclaredAnnotations().length > 0 && (jsonAnnotation = jsonField.getDeclaredAnnotations()[0]).annotationType().equals(JsonField.class) && !"".equals(((JsonField) jsonAnnotation).name())) {
            return ((JsonField) jsonAnnotation).name();
        } else {
            return jsonField.getName();
        }
    }

    /**
     * Tests the declared field type, not the runtime value, so an Object-typed field that holds a
     * map returns false.
     */
    static boolean isMap(Field jsonField) {
        return Map.class.isAssignableFrom(jsonField.getType());
    }

    static boolean isList(Field jsonField) {
        return List.class.isAssignableFrom(jsonField.getType());
    }

    static boolean isSet(Field jsonField) {
        return Set.class.isAssignableFrom(jsonField.getType());
    }

    /**
     * Uses the same first-annotation rule as getJsonName. Every other case, including a field with
     * no annotations, yields false.
     */
    static boolean isComplex(Field jsonField) {
        Annotation annotation;
        return jsonField.getDeclaredAnnotations() != null && jsonField.getDeclaredAnnotations().length != 0 ? (!(annotation = jsonField.getDeclaredAnnotations()[0]).annotationType().equals(JsonField.class) ? false : ((JsonField) annotation).complex()) : false;
    }

    /**
     * Exact class match: other types such as BigDecimal are not primitive, and a null argument
     * throws.
     */
    static boolean isPrimitive(Object fieldObject) {
        Class objClass = fieldObject.getClass();
        return objClass.equals(Boolean.class) || objClass.equals(Integer.class) || objClass.equals(Character.class) || objClass.equals(Byte.class) || objClass.equals(Short.class) || objClass.equals(Double.class) || objClass.equals(Long.class) || objClass.equals(Float.class) || objClass.equals(String.class);
    }
}
