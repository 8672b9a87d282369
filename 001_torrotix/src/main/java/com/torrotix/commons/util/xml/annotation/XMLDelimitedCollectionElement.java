/*
 * A runtime annotation on a field or accessor method that maps a collection or array to the
 * delimited text of one element. collectionType and itemType name the container class and the
 * class of each item. delimiter separates the items and defaults to a comma, and the two strategy
 * classes default as declared.
 */
package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.DelimitedCollectionElementMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

/**
 * A collection or array written as the delimited text of one element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLDelimitedCollectionElement {
    String name();

    Class<?> collectionType();

    Class<?> itemType();

    String delimiter() default ",";

    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends MarshallingStrategy> strategy() default DelimitedCollectionElementMarshallingStrategy.class;
}
