/*
 * Method-level marker retained at runtime for reflective lookup, with a require flag that defaults
 * to true.
 */
package com.tallarex.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NeedSign {
    boolean require() default true;
}
