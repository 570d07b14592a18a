/*
 * Runtime-retained field annotation. JsonFieldUtils reads two of its attributes: name, which
 * replaces the Java field name when non-empty, and complex, which makes a field serialize as a
 * nested object.
 */
package com.teltatec.signalssdk.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    boolean complex() default false;

    Class<?> type() default Object.class;

    Class<?> value() default String.class;

    Class<?> key() default String.class;

    Class<?> innerValue() default String.class;

    String name() default "";
}
