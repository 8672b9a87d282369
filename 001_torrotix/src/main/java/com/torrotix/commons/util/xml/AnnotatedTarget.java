package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

/**
 * Provides access to the members of a field or property of the same name through operations that are
 * typical of other members.
 * @param <T> The return type of get and set operations of this object.
 */
public interface AnnotatedTarget<T> {
    /**
     * Returns the type associated with the target object.
     * @return the target Class type
     */
    @SuppressWarnings("unchecked")
    public Class getType();
    
    /**
     * Returns the value associated with the target object.
     * @param target the target object for which the value should be obtained
     * @return the value associated with the target object
     * @throws IllegalAccessException Thrown when an IllegalAccessException is captured.
     * @throws IllegalArgumentException Thrown when an IllegalArgumentException is captured.
     * @throws InvocationTargetException Thrown when an InvocationTargetException is captured.
     */
    public T get(Object target) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
    
    /**
     * Sets the field or property of this instance.
     * @param target the target object for which the field or property should be set.
     * @param value the value that should be set
     * @throws IllegalAccessException Thrown when an IllegalAccessException is captured.
     * @throws IllegalArgumentException Thrown when an IllegalArgumentException is captured.
     * @throws InvocationTargetException Thrown when an InvocationTargetException is captured.
     */
    public void set(Object target, T value) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
    
    /**
     * Returns this instance's annotation.
     * @return the annotation
     */
    public Annotation getAnnotation();
    
    /**
     * Returns the preconfigured marshalling strategy, overriding the default.
     * @return the preconfigured marshalling strategy
     * @throws MarshallingException when a marshalling error is detected.
     */
    public MarshallingStrategy getMarshallingStrategy() throws MarshallingException;
}
