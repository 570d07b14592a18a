/*
 * Runtime-retained annotation for types, holding a decider string, a package name and an
 * extendsClass flag, which default to empty strings and false.
 */
package com.teltatec.signalssdk.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonClass {
    String decider() default "";

    String packageName() default "";

    boolean extendsClass() default false;
}
