package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as marshalled by annotations; name is its root element. With isClassnameAttribute
 * the root element carries the class name in a "class" attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XMLSerializableElement {
    String name();

    boolean isClassnameAttribute() default true;
}
