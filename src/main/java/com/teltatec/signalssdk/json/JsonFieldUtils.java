package com.teltatec.signalssdk.json;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JsonFieldUtils {
    /**
     * Only the first declared annotation is examined, so a JsonField placed after another
     * annotation is ignored here.
     */
    static String getJsonName(Field jsonField) {
        Annotation jsonAnnotation;
        if (jsonField.getDeclaredAnnotations() != null && jsonField.getDeclaredAnnotations().length > 0 && (jsonAnnotation = jsonField.getDeclaredAnnotations()[0]).annotationType().equals(JsonField.class) && !"".equals(((JsonField) jsonAnnotation).name())) {
            return ((JsonField) jsonAnnotation).name();
        } else {
            return jsonField.getName();
        }
    }

    static boolean isMap(Field jsonField) {
        Class objClass = jsonField.getType();
        return Map.class.isAssignableFrom(objClass);
    }

    static boolean isList(Field jsonField) {
        Class objClass = jsonField.getType();
        return List.class.isAssignableFrom(objClass);
    }

    static boolean isSet(Field jsonField) {
        Class objClass = jsonField.getType();
        return Set.class.isAssignableFrom(objClass);
    }

    /**
     * Same first-annotation rule as getJsonName; fields without JsonField are never complex.
     */
    static boolean isComplex(Field jsonField) {
        Annotation annotation;
        return jsonField.getDeclaredAnnotations() != null && jsonField.getDeclaredAnnotations().length != 0 ? (!(annotation = jsonField.getDeclaredAnnotations()[0]).annotationType().equals(JsonField.class) ? false : ((JsonField) annotation).complex()) : false;
    }

    /**
     * Exact class match: subclasses such as BigDecimal and nulls are not primitive, and a null
     * element throws.
     */
    static boolean isPrimitive(Object fieldObject) {
        Class objClass = fieldObject.getClass();
        return objClass.equals(Boolean.class) || objClass.equals(Integer.class) || objClass.equals(Character.class) || objClass.equals(Byte.class) || objClass.equals(Short.class) || objClass.equals(Double.class) || objClass.equals(Long.class) || objClass.equals(Float.class) || objClass.equals(String.class);
    }
}
