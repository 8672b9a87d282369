package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;

import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;
import com.torrotix.commons.util.xml.NestedMapElementMarshallingStrategy;

/**
 * A map written as an element (name) holding one entry element (entryName) per mapping, each
 * with a key element (keyName) and a value element (valueName).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLNestedMapElement {
    String name();

    String entryName();

    String keyName();

    String valueName();

    Class<?> keyType();

    Class<?> valueType();

    Class<?> mapType() default HashMap.class;

    Class<? extends ItemMarshallingStrategy> keyStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends ItemMarshallingStrategy> valueStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends MarshallingStrategy> strategy() default NestedMapElementMarshallingStrategy.class;
}
