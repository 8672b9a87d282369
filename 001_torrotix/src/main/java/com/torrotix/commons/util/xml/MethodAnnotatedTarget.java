/*
 * Reads and writes one object property by reflection, through a no-argument accessor method and
 * its matching set method, for the XML marshalling code. Each package-private constructor takes
 * one of the five supported annotation types. The private constructor first checks the accessor,
 * derives the mutator name from it and looks up the mutator, so any constructed target has both
 * methods. get then invokes the accessor, and set invokes the mutator, on a given instance.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps an annotated method and provides multiple strategies to marshal/unmarshal
 * an object to/from XML.
 */
public class MethodAnnotatedTarget extends AbstractAnnotatedTarget {
    /**
     * The accessor used to read the value from the marshalled object.
     */
    private Method accessorMethod = null;

    /**
     * The mutator used to write the value to the unmarshalled object.
     */
    private Method mutatorMethod = null;

    /**
     * Constructor for @XMLAttribute.
     */
    MethodAnnotatedTarget(Method method, XMLAttribute attribute) {
        this(method);
        setAnnotation(attribute);
    }

    /**
     * Constructor for @XMLBasicElement.
     */
    MethodAnnotatedTarget(Method method, XMLBasicElement element) {
        this(method);
        setAnnotation(element);
    }

    /**
     * Constructor for @XMLDelimitedCollectionElement.
     */
    MethodAnnotatedTarget(Method method, XMLDelimitedCollectionElement collectionElement) {
        this(method);
        setAnnotation(collectionElement);
    }

    /**
     * Constructor for @XMLNestedCollectionElement.
     */
    MethodAnnotatedTarget(Method method, XMLNestedCollectionElement collectionElement) {
        this(method);
        setAnnotation(collectionElement);
    }

    /**
     * Constructor for @XMLNestedMapElement.
     */
    MethodAnnotatedTarget(Method method, XMLNestedMapElement mapElement) {
        this(method);
        setAnnotation(mapElement);
    }

    /**
     * Constructor.
     * 
     * @param method the method to wrap.  The method's return type and mutator (setter) cannot be 
     * <code>void</code> and must be properly setup, meaning that if the method's name is 
     * <code>getObject()</code> then the corresponding mutator must be <code>setObject(Object)</code> 
     * where 'Object' is the class name of the method's return type.
     */
    private MethodAnnotatedTarget(Method method) {
        super();

        if (method == null) {
            throw new IllegalArgumentException("The parameter method must be non-null.");
        }

        // Accessors with parameters are refused because get invokes the accessor with no
        // arguments.
        Class[] parameters = method.getParameterTypes();
        if (parameters != null && parameters.length > 0) {
            throw new IllegalArgumentException("The parameter method must not take any parameters in " +
                "its method signature: method = '" + method.getDeclaringClass().getName() + "#" + 
                method.getName() + "();");
        }

        Class returnType = method.getReturnType();
        // A void accessor has no value to marshal and no type by which to look up the mutator's
        // parameter, so it is refused.
        if (returnType == null || void.class.equals(returnType)) {
            StringBuilder msg = new StringBuilder();

            msg.append("The parameter method '");
            msg.append(method.getName());
            msg.append("' must declare a return type not '");
            msg.append((returnType == null) ? "<unknown return type>" : returnType.getName());
            msg.append("'.");

            throw new IllegalArgumentException(msg.toString());
        } else {
            StringBuilder mutatorName = new StringBuilder();
            String accessorName = method.getName();

            // Append mutator keyword
            mutatorName.append("set");

            // Strip the accessor prefix
            if (accessorName.startsWith("get")) {
                mutatorName.append(accessorName.substring(3));
            } else if (accessorName.startsWith("is")) {
                mutatorName.append(accessorName.substring(2));
            }

            // Verify that a corresponding mutator exists
            try {
                // getDeclaredMethod searches only the accessor's declaring class, not its
                // superclasses, and the parameter type must be exactly the accessor's return type:
                // long getId() needs setId(long), not setId(Long).
                mutatorMethod = method.getDeclaringClass().getDeclaredMethod(mutatorName.toString(), returnType);
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder();

                msg.append("Unable to find mutator '");
                msg.append(mutatorName.toString());
                msg.append("(");
                msg.append(returnType.getName());
                msg.append(")' for annotated accessor '");
                msg.append(method.getName());
                msg.append("'.");
                // The lookup failure is kept as the cause of the argument error.
                IllegalArgumentException ex = new IllegalArgumentException(msg.toString());
                ex.initCause(e);
                throw ex;
            }

            accessorMethod = method;
            // Both methods are made accessible so that private accessors and mutators can be
            // invoked.
            accessorMethod.setAccessible(true);
            mutatorMethod.setAccessible(true);
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#get(java.lang.Object)
     */
    public Object get(Object o)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (o == null) {
            throw new IllegalArgumentException("The parameter o must be non-null.");
        } else {
            return accessorMethod.invoke(o);
        }
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#set(java.lang.Object, java.lang.Object)
     */
    public void set(Object o, Object value)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Unlike FieldAnnotatedTarget, null is passed straight through, so a null for a primitive
        // mutator parameter makes Method.invoke throw IllegalArgumentException; exceptions thrown
        // by the mutator itself come back wrapped in InvocationTargetException.
        mutatorMethod.invoke(o, value);
    }

    /**
     * @see com.torrotix.commons.util.xml.AnnotatedTarget#getType()
     */
    public Class getType() {
        // The accessor's declared return type, which is also the mutator's parameter type.
        return accessorMethod.getReturnType();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        
        s.append("[");
        s.append(getClass().getSimpleName());
        s.append(": method name = '");
        s.append(accessorMethod.getName());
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
        // Identity rests on the accessor only, since the mutator is derived from it and the
        // annotation is not compared; two targets for the same accessor are therefore equal.
        return accessorMethod.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Exact class match, so subclass instances are never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final MethodAnnotatedTarget other = (MethodAnnotatedTarget) obj;

        if (accessorMethod != other.accessorMethod &&
        (accessorMethod == null || !accessorMethod.equals(other.accessorMethod))) {
            return false;
        }

        return true;
    }
}
