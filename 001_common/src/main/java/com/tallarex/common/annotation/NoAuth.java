/*
 * Method-level marker with no attributes, retained at runtime so that its mere presence can be
 * checked reflectively.
 */
package com.tallarex.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NoAuth {

}
