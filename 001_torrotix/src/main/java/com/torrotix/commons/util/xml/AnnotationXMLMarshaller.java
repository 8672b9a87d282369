/*
 * Converts objects of one class to and from a DOM element, driven by the XML annotations on that
 * class's fields and methods and on those of its superclasses. On first use for a class, the
 * annotated members are gathered into a list of AnnotatedTarget entries, ordered superclass-first,
 * and that list is cached in a static map that every instance shares. marshal creates a root
 * element named by @XMLSerializableElement and lets each target's MarshallingStrategy add to it.
 * unmarshal reflectively creates an empty instance and lets the same strategies, in the same
 * order, fill it from the element.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnnotationXMLMarshaller<T> 
extends AbstractXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Keyed by marshalled class and shared by every marshaller instance. Each value is the
     * unmodifiable, ordered target list built by getXMLDefinitionFor.
     */
    private static final Map<Class<?>,Collection<AnnotatedTarget<?>>> definitionCache;
    
    private Class<T> marshallingClass;
    
    static {
        definitionCache = new ConcurrentHashMap<Class<?>, Collection<AnnotatedTarget<?>>>();
    }

    /**
     * The setter rejects null, so a marshaller can never be built without a class.
     */
    public AnnotationXMLMarshaller(Class<T> marshallingClass) {
        this.marshallingClass = null;
        setMarshallingClass(marshallingClass);
    }

    /**
     * The returned element is created by doc but never appended to it, so the caller must attach
     * it. Targets write into it in cached order, so elements appear superclass members first.
     */
    public Element marshal(T o, Document doc) throws MarshallingException {
        Collection<AnnotatedTarget<?>> targets = getXMLDefinition();
        
        // Throws MarshallingException before any target runs if the class lacks
        // @XMLSerializableElement.
        Element rootElement = getRootElement(doc);
        
        for (AnnotatedTarget<?> target : targets) {
            MarshallingStrategy strategy = target.getMarshallingStrategy();
            strategy.marshal(o, target, rootElement);
        }
        
        return rootElement;
    }

    /**
     * Every annotated target's strategy is applied to the fresh instance. A target whose strategy
     * finds nothing in the element leaves that member as the constructor set it.
     */
    public T unmarshal(Element rootElement) throws MarshallingException {
        try {
            T o = newInstance();
            Collection<AnnotatedTarget<?>> targets = getXMLDefinition();
            
            for (AnnotatedTarget<?> target : targets) {
                MarshallingStrategy strategy = target.getMarshallingStrategy();
                strategy.unmarshal(o, target, rootElement);
            }
            return o;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            MarshallingException ex = new MarshallingException(
                "Unable to unmarshall object '" + getMarshallingClass().getName() + "': " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * AbstractPersistent subclasses are built through their declared single-boolean constructor,
     * called with false. Other classes use a no-arg constructor. setAccessible lets a non-public
     * constructor be invoked.
     */
    private T newInstance() 
    throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        T o;
        if (AbstractPersistent.class.isAssignableFrom(getMarshallingClass())) {
            Constructor<T> c = getMarshallingClass().getDeclaredConstructor(boolean.class);
            c.setAccessible(true);
            o = c.newInstance(false);
        }
        else {
            Constructor<T> c;
            // Public no-arg constructors are tried first, including those a superclass does not
            // hide. If none exists, a declared non-public one of this class is used. If that is
            // also missing, NoSuchMethodException reaches unmarshal and is wrapped.
            try {
                c = getMarshallingClass().getConstructor();
            } catch (NoSuchMethodException e) {
                c = getMarshallingClass().getDeclaredConstructor();
            }
            
            c.setAccessible(true);
            
            o = c.newInstance();
        }
        return o;
    }

    private Element getRootElement(Document doc) 
    throws MarshallingException {
        // Must run before the annotation lookup below. It throws a MarshallingException when the
        // annotation is missing, so the next call can dereference the annotation without a null
        // check.
        String rootNodeName = getRootNodeName();
        Element rootElement = doc.createElement(rootNodeName);
        
        // When isClassnameAttribute is set, a class attribute holding the fully qualified name is
        // written. Readers can then restore a subtype of the declared type.
        if (getMarshallingClass().getAnnotation(XMLSerializableElement.class).isClassnameAttribute()) {
            rootElement.setAttribute("class", getMarshallingClass().getName());
        }
        
        return rootElement;
    }

    protected Class<T> getMarshallingClass() {
        return marshallingClass;
    }

    protected void setMarshallingClass(Class<T> marshallingClass) {
        if (marshallingClass == null) {
            throw new IllegalArgumentException("The parameter marshallingClass must be non-null.");
        }
        
        this.marshallingClass = marshallingClass;
    }

    private String getRootNodeName() 
    throws MarshallingException {
        XMLSerializableElement serializableElement = getMarshallingClass().getAnnotation(XMLSerializableElement.class);
        if (serializableElement != null) {
            return serializableElement.name();
        } else {
            throw new MarshallingException(
                "Unable to find annotation @XMLSerializableElement on instance of type '" +
                getMarshallingClass().getName() + "'.");
        }
    }

    /**
     * Two threads that miss the cache together may each build a list, and the last put wins. The
     * lists are built the same way, so callers see equivalent definitions.
     */
    private Collection<AnnotatedTarget<?>> getXMLDefinition() {
        Class<?> klass = getMarshallingClass();
        
        Collection<AnnotatedTarget<?>> definition = definitionCache.get(klass);
        if (definition == null) {
            definition = getXMLDefinitionFor(getMarshallingClass(), new ArrayList<AnnotatedTarget<?>>());
            // Wrapped unmodifiable because the same collection is handed to every marshaller of
            // this class.
            definition = Collections.unmodifiableCollection(definition);
            definitionCache.put(klass, definition);
        }
        
        return definition;
    }

    /**
     * Recursion climbs to the root class before adding anything. For B extends A, the order
     * becomes A's fields, A's methods, B's fields, B's methods. The same list is passed down and
     * returned up, so all levels share one collection.
     */
    private Collection<AnnotatedTarget<?>> getXMLDefinitionFor(Class<?> klass, Collection<AnnotatedTarget<?>> targets) {
        // HINT: Class.getDeclaredFields and Class.getDeclaredMethods only consider the
        // current class and not its hierarchy, so superclasses must be traversed
        // recursively and their XML definitions copied onto this one...
        
        if (klass.getSuperclass() != null) {
            targets = getXMLDefinitionFor(klass.getSuperclass(), targets);
        }
        
        targets.addAll(getXMLFieldDefinitions(klass));
        targets.addAll(getXMLMethodDefinitions(klass));
        
        return targets;
    }
    
    /**
     * Within a class, members come in the order getDeclaredFields returns, which the JDK does not
     * specify.
     */
    private Collection<AnnotatedTarget<?>> getXMLFieldDefinitions(Class<?> klass) {
        if (klass == null) {
            throw new IllegalArgumentException("The parameter klass must be non-null.");
        }
        
        Collection<AnnotatedTarget<?>> targets = new ArrayList<AnnotatedTarget<?>>();

        Field[] fields = klass.getDeclaredFields();
        for (Field field : fields) {
            AnnotatedTarget<?> target = null;
            
            // Precedence runs attribute, basic element, delimited collection, nested collection,
            // nested map. Only the first annotation found becomes a target, and any others on the
            // same field are ignored.
            XMLAttribute xmlAttribute = field.getAnnotation(XMLAttribute.class);
            if (xmlAttribute != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlAttribute);
            }
            
            XMLBasicElement xmlElement = field.getAnnotation(XMLBasicElement.class);
            if (target == null && xmlElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlElement);
            }
            
            XMLDelimitedCollectionElement xmlCollectionElement = field.getAnnotation(XMLDelimitedCollectionElement.class);
            if (target == null && xmlCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlCollectionElement);
            }
            
            XMLNestedCollectionElement xmlNestedCollectionElement = field.getAnnotation(XMLNestedCollectionElement.class);
            if (target == null && xmlNestedCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlNestedCollectionElement);
            }
            
            XMLNestedMapElement xmlNestedMapElement = field.getAnnotation(XMLNestedMapElement.class);
            if (target == null && xmlNestedMapElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(field, xmlNestedMapElement);
            }
            
            // Fields with none of the five annotations produce no target and are not marshalled.
            if (target != null) {
                targets.add(target);
            }
        }
        
        return targets;
    }

    /**
     * Mirrors the field scan for annotated methods, using the same precedence. The factory decides
     * how a method is used for get and set.
     */
    private Collection<AnnotatedTarget<?>> getXMLMethodDefinitions(Class<?> klass) {
        if (klass == null) {
            throw new IllegalArgumentException("The parameter klass must be non-null.");
        }
        
        Collection<AnnotatedTarget<?>> targets = new ArrayList<AnnotatedTarget<?>>();

        Method[] methods = klass.getDeclaredMethods();
        for (Method method : methods) {
            AnnotatedTarget<?> target = null;
            
            XMLAttribute xmlAttribute = method.getAnnotation(XMLAttribute.class);
            if (xmlAttribute != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlAttribute);
            }
            
            XMLBasicElement xmlElement = method.getAnnotation(XMLBasicElement.class);
            if (target == null && xmlElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlElement);
            }
            
            XMLDelimitedCollectionElement xmlCollectionElement = method.getAnnotation(XMLDelimitedCollectionElement.class);
            if (target == null && xmlCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlCollectionElement);
            }
            
            XMLNestedCollectionElement xmlNestedCollectionElement = method.getAnnotation(XMLNestedCollectionElement.class);
            if (target == null && xmlNestedCollectionElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlNestedCollectionElement);
            }
            
            XMLNestedMapElement xmlNestedMapElement = method.getAnnotation(XMLNestedMapElement.class);
            if (target == null && xmlNestedMapElement != null) {
                target = AnnotatedTargetFactory.getInstance().newInstance(method, xmlNestedMapElement);
            }
            
            if (target != null) {
                targets.add(target);
            }
        }
        
        return targets;
    }
}
