package com.torrotix.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Leaves a field out of {@link ClassMetaData#metaDataEquals(Object, Object)}. On a type, every
 * field whose declared type is that type (or a subtype) is left out.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface MetaDataIgnoreEquals {
}
