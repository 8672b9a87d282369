/*
 * A runtime annotation on a field or accessor method that maps a collection or array to an outer
 * element with one nested element per item. collectionType and itemType name the container class
 * and the class of each item. itemStrategy and strategy can be set to other classes and default to
 * DefaultItemMarshallingStrategy and NestedCollectionElementMarshallingStrategy.
 */
package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;
import com.torrotix.commons.util.xml.NestedCollectionElementMarshallingStrategy;

/**
 * A collection or array written as an element (name) holding one child element (nestedName) per
 * item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLNestedCollectionElement {
    String name();

    String nestedName();

    Class<?> collectionType();

    Class<?> itemType();

    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends MarshallingStrategy> strategy() default NestedCollectionElementMarshallingStrategy.class;
}
