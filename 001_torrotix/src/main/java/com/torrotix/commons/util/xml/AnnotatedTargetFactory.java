package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stateless singleton that picks the target implementation by annotation type. Overloads are
 * resolved from the static type of the annotation argument, so a caller holding a plain Annotation
 * cannot reach them without a cast.
 */
public class AnnotatedTargetFactory {
    private static final AnnotatedTargetFactory instance = new AnnotatedTargetFactory();
    
    /**
     * Returns this singleton instance.
     * @return the instance
     */
    public static AnnotatedTargetFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructs the object.
     */
    private AnnotatedTargetFactory() {
    }
    
    /**
     * Creates a new AnnotatedTarget.
     * @param method the method that will access the target
     * @param attribute the annotation of the target
     * @return the AnnotatedTarget
     */
    public AnnotatedTarget newInstance(Method method, XMLAttribute attribute) {
        // Attribute and basic element annotations get the plain method target. The collection and
        // map annotations below wrap the same kind of target in an adapter.
        return new MethodAnnotatedTarget(method, attribute);
    }

    /**
     * Creates a new AnnotatedTarget.
     * @param method the method that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedTarget
     */
    public AnnotatedTarget newInstance(Method method, XMLBasicElement element) {
        return new MethodAnnotatedTarget(method, element);
    }

    /**
     * Creates a new AnnotatedCollectionTarget.
     * @param method the method that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedCollectionTarget
     */
    public AnnotatedCollectionTarget newInstance(Method method, XMLDelimitedCollectionElement element) {
        // Delimited and nested collection forms share one adapter. The annotation inside the
        // wrapped target later selects the marshalling strategy.
        return new DefaultAnnotatedCollectionTarget(new MethodAnnotatedTarget(method, element));
    }
    
    /**
     * Creates a new AnnotatedCollectionTarget.
     * @param method the method that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedCollectionTarget
     */
    public AnnotatedCollectionTarget newInstance(Method method, XMLNestedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new MethodAnnotatedTarget(method, element));
    }

    /**
     * Creates a new AnnotatedMapTarget.
     * @param method the method that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedMapTarget
     */
    public AnnotatedMapTarget newInstance(Method method, XMLNestedMapElement element) {
        // Only the map annotation yields an AnnotatedMapTarget.
        return new DefaultAnnotatedMapTarget(new MethodAnnotatedTarget(method, element));
    }
    
    /**
     * Creates a new AnnotatedTarget.
     * @param field the field that will access the target
     * @param attribute the annotation of the target
     * @return the AnnotatedTarget
     */
    public AnnotatedTarget newInstance(Field field, XMLAttribute attribute) {
        // The field overloads mirror the method overloads one for one, building a field-based
        // target instead.
        return new FieldAnnotatedTarget(field, attribute);
    }
    
    /**
     * Creates a new AnnotatedTarget.
     * @param field the field that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedTarget
     */
    public AnnotatedTarget newInstance(Field field, XMLBasicElement element) {
        return new FieldAnnotatedTarget(field, element);
    }
    
    /**
     * Creates a new AnnotatedCollectionTarget.
     * @param field the field that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedCollectionTarget
     */
    public AnnotatedCollectionTarget newInstance(Field field, XMLDelimitedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new FieldAnnotatedTarget(field, element));
    }
    
    /**
     * Creates a new AnnotatedCollectionTarget.
     * @param field the field that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedCollectionTarget
     */
    public AnnotatedCollectionTarget newInstance(Field field, XMLNestedCollectionElement element) {
        return new DefaultAnnotatedCollectionTarget(new FieldAnnotatedTarget(field, element));
    }

    /**
     * Creates a new AnnotatedMapTarget.
     * @param field the field that will access the target
     * @param element the annotation of the target
     * @return the AnnotatedMapTarget
     */
    public AnnotatedMapTarget newInstance(Field field, XMLNestedMapElement element) {
        return new DefaultAnnotatedMapTarget(new FieldAnnotatedTarget(field, element));
    }
}
