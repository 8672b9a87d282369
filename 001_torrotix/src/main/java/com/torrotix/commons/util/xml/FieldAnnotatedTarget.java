/*
 * Reads and writes one object field by reflection on behalf of the XML marshalling code, paired
 * with the annotation that chose how the field is marshalled. Each package-private constructor
 * takes one of the five supported annotation types and stores it through setAnnotation. Before
 * that, the private constructor validates the field and makes it accessible. get and set then act
 * on a given instance.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Wraps an annotated field and provides multiple strategies to marshal/unmarshal
 * an object to/from XML.
 */
public class FieldAnnotatedTarget extends AbstractAnnotatedTarget {
    /**
     * The path this target should take to get set to the marshalled object.
     */
    private Field field = null;

    /**
     * Constructor for @XMLAttribute.
     */
    FieldAnnotatedTarget(Field field, XMLAttribute attribute) {
        this(field);
        setAnnotation(attribute);
    }

    /**
     * Constructor for @XMLBasicElement.
     */
    FieldAnnotatedTarget(Field field, XMLBasicElement element) {
        this(field);
        setAnnotation(element);
    }

    /**
     * Constructor for @XMLDelimitedCollectionElement.
     */
    FieldAnnotatedTarget(Field field, XMLDelimitedCollectionElement collectionElement) {
        this(field);
        setAnnotation(collectionElement);
    }

    /**
     * Constructor for @XMLNestedCollectionElement.
     */
    FieldAnnotatedTarget(Field field, XMLNestedCollectionElement collectionElement) {
        this(field);
        setAnnotation(collectionElement);
    }

    /**
     * Constructor for @XMLNestedMapElement.
     */
    FieldAnnotatedTarget(Field field, XMLNestedMapElement mapElement) {
        this(field);
        setAnnotation(mapElement);
    }

    /**
     * Constructor.
     */
    private FieldAnnotatedTarget(Field field) {
        super();

        if (field == null) {
            throw new IllegalArgumentException("The parameter field must be non-null.");
        }

        if (field.getType() == null || void.class.equals(field.getType())) {
            throw new IllegalArgumentException("The type of the field parameter must be non-null and " +
                "non-void.");
        } else {
            this.field = field;
            // setAccessible lets get and set reach private fields without going through accessors.
            this.field.setAccessible(true);
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#get(java.lang.Object)
     */
    public Object get(Object o)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Rejecting null gives a clear argument error instead of the NullPointerException that
        // Field.get raises for an instance field.
        if (o == null) {
            throw new IllegalArgumentException("The parameter o must be non-null.");
        } else {
            return field.get(o);
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object o, Object value)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // A null for a primitive field is skipped, so the field keeps its current value; Field.set
        // would otherwise throw IllegalArgumentException. This matters because
        // DefaultItemMarshallingStrategy returns null for empty text even for primitive types, so
        // an empty int element leaves the int unchanged.
        if (!getType().isPrimitive() || value != null) {
            field.set(o, value);
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#getType()
     */
    public Class getType() {
        // Returns the declared type, so a field declared as List reports List whatever its runtime
        // value is.
        return field.getType();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(": field name = '");
        s.append(field.getName());
        s.append("', type = '");
        s.append(getType().getSimpleName());
        s.append("', marshalling strategy = '");
        try {
            // Guarded because getMarshallingStrategy may throw; its exception text is printed
            // instead.
            s.append(getMarshallingStrategy().getClass().getName());
        } catch (Exception e) {
            s.append(e.toString());
        }
        s.append("']");

        return s.toString();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Identity rests on the field alone: two targets for the same field with different
        // annotations are equal and hash alike.
        return field.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final FieldAnnotatedTarget other = (FieldAnnotatedTarget) obj;

        if (field != other.field
        &&  (field == null || !field.equals(other.field))) {
            return false;
        }

        return true;
    }
}
