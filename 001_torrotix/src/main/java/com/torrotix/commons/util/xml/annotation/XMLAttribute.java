/*
 * A runtime annotation on a field or accessor method that names the attribute it maps to. The two
 * class members let a use replace the item conversion and the writing strategy; they default to
 * DefaultItemMarshallingStrategy and AttributeMarshallingStrategy.
 */
package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.torrotix.commons.util.xml.AttributeMarshallingStrategy;
import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

/**
 * A field or property written as an attribute of the enclosing element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLAttribute {
    String name();

    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends MarshallingStrategy> strategy() default AttributeMarshallingStrategy.class;
}
