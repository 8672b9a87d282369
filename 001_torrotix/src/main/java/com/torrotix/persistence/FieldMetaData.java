package com.torrotix.persistence;

import java.lang.reflect.Field;

/**
 * Reflective access to one instance field of a class, whatever its visibility: reads and writes
 * the field directly, without calling getters or setters (so no dirty marking happens).
 */
public class FieldMetaData {
    private final Field field;
    private final boolean ignoreEquals;

    FieldMetaData(Field field) {
        this.field = field;
        this.field.setAccessible(true);
        this.ignoreEquals = field.isAnnotationPresent(MetaDataIgnoreEquals.class)
            || field.getType().isAnnotationPresent(MetaDataIgnoreEquals.class);
    }

    public Field getField() {
        return field;
    }

    /**
     * @return the value of this field in target
     */
    public Object extractValue(Object target) {
        try {
            return field.get(target);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + describe(), e);
        }
    }

    /**
     * Writes value into this field of target. A value of the wrong type throws
     * IllegalArgumentException.
     */
    public void injectValue(Object target, Object value) {
        try {
            field.set(target, value);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write field " + describe(), e);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot set field " + describe() + " to "
                + (value == null ? "null" : value.getClass().getName()), e);
        }
    }

    /**
     * @return true if the field is left out of metaDataEquals
     */
    boolean isIgnoreEquals() {
        return ignoreEquals;
    }

    private String describe() {
        return field.getDeclaringClass().getName() + "." + field.getName();
    }

    @Override
    public String toString() {
        return "FieldMetaData[" + describe() + "]";
    }
}
