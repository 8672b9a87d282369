package com.torrotix.commons.util.xml.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.torrotix.commons.util.xml.BasicElementMarshallingStrategy;
import com.torrotix.commons.util.xml.DefaultItemMarshallingStrategy;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.MarshallingStrategy;

/**
 * A field or property written as a child element. With hasSuperfluousContainer a marshallable
 * value is wrapped in an extra element of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XMLBasicElement {
    String name();

    Class<? extends ItemMarshallingStrategy> itemStrategy() default DefaultItemMarshallingStrategy.class;

    Class<? extends MarshallingStrategy> strategy() default BasicElementMarshallingStrategy.class;

    boolean hasSuperfluousContainer() default false;
}
