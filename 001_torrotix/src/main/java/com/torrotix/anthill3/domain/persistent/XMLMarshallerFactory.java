package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.util.xml.AnnotationXMLMarshaller;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.concurrent.ConcurrentHashMap;

/**
 *  XMLMarshallerFactory, caches class lookups to quickly get marshallers for classes
 */
public class XMLMarshallerFactory {
    
    private static XMLMarshallerFactory factory = new XMLMarshallerFactory();
    public static XMLMarshallerFactory getInstance() {
        return factory;
    }
    
    /**
     * Anonymous-class sentinel cached for names that failed to load, so Class.forName is not
     * retried for them. A real marker value is needed because ConcurrentHashMap cannot hold null.
     */
    private static final Class<?> CLASS_DOES_NOT_EXIST = new Object(){}.getClass();
    
    /**
     * Maps class names to Class objects, including the sentinel for missing ones. It is shared by
     * target-class lookups and the "<ClassName>XMLMarshaller" probes.
     */
    private ConcurrentHashMap<String, Class<?>> marshallerClassCache;
    
    
    private XMLMarshallerFactory() {
        this.marshallerClassCache = new ConcurrentHashMap<String, Class<?>>();
    }
    
    /**
     *  Returns a XMLMarshaller for the class of the provided instance object.
     *  The marshaller will either be a {@link AnnotationXMLMarshaller} or a custom implementation.
     *  @param o the instance of which a marshaller is to be resolved.
     *  @return an {@link XMLMarshaller} corresponding to the targeted object type.
     *  @throws MarshallingException if no appropriate custom marshaller can be resolved
     *          and there is no appropriate annotation configuration available.
     */
    @SuppressWarnings("unchecked")
    public <T, O extends T> XMLMarshaller<T> getXMLMarshaller(O o) throws MarshallingException {
        if (o == null) {
            throw new IllegalArgumentException("The parameter o must be non-null.");
        }
        // Uses the runtime class, so a subclass instance resolves its own marshaller rather than
        // the declared type's.
        Class<? extends T> klass = (Class<? extends T>) o.getClass();
        return getXMLMarshaller(klass);
    }
    
    /**
     *  Returns the XMLMarshaller for the provided classname.
     *  Builds the appropriate marshaller object knowing the name of the class that it marshals.
     *  @param classname the class name of the target to be marshalled.
     *  @return a concrete instance of {@link XMLMarshaller}.
     *  @exception IllegalArgumentException if the parameter "classname" is null or length-0.
     */
    @SuppressWarnings("unchecked")
    public <T> XMLMarshaller<T> getXMLMarshaller(String classname) throws MarshallingException {
        if (classname == null) {
            throw new IllegalArgumentException("The parameter classname must be non-null.");
        }
        if (classname.length() == 0) {
            throw new IllegalArgumentException("The parameter classname must be non-empty.");
        }
        try {
            // The target class is cached like marshaller names. A missing class surfaces as
            // MarshallingException, not ClassNotFoundException.
            Class<? extends T> klass = (Class<? extends T>) classForName(classname);
            XMLMarshaller<T> marshaller = getXMLMarshaller(klass);
            return marshaller;
        }
        catch (ClassNotFoundException e) {
            MarshallingException ex = new MarshallingException(
                    "Class requesting XMLMarshaller was not found: " + classname, e);
            throw ex;
        }
    }
    
    /**
     * Returns an instance of a concrete XMLMarshaller built of the class
     * @param klass the class to be marshalled; must be non-null.
     * @return a concrete instance of {@link XMLMarshaller}.
     * @throws MarshallingException if no marshaller can be found or created.
     */
    @SuppressWarnings("unchecked")
    public <T> XMLMarshaller<T> getXMLMarshaller(Class<? extends T> klass)
    throws MarshallingException {
        if (klass == null) {
            throw new IllegalArgumentException("The parameter klass must be non-null.");
        }
        
        XMLMarshaller<T> marshaller = null;
        Class<?> currentTargetClass = klass;
        
        // The annotation wins: when present, the search below never runs, even if a custom
        // marshaller class exists.
        if(isAnnotated(klass)) {
            marshaller = new AnnotationXMLMarshaller<T>((Class<T>) klass);
        }
        
        try {
            // Walks superclasses until one has a marshaller. For B extends A, it tries
            // BXMLMarshaller, then AXMLMarshaller, then java.lang.ObjectXMLMarshaller, and ends
            // when getSuperclass returns null. Interfaces are never searched.
            while (currentTargetClass != null && marshaller == null) {
                try {
                    // Custom marshallers are named <ClassName>XMLMarshaller.
                    String marshallerClassName = currentTargetClass.getName() + "XMLMarshaller";
                    
                    Class<? extends XMLMarshaller<T>> marshallerClass =
                        (Class<? extends XMLMarshaller<T>>) classForName(marshallerClassName);
                    
                    if (marshallerClass != null) {
                        // Needs an accessible no-arg constructor. A fresh marshaller is built on
                        // every call; only the Class is cached.
                        marshaller = marshallerClass.newInstance();
                        break;
                    }
                }
                catch (ClassNotFoundException e) {
                    // If the marshaller is not found, move up the inheritance tree.
                }
                
                currentTargetClass = currentTargetClass.getSuperclass();
            }
        }
        catch (InstantiationException e) {
            MarshallingException ex = new MarshallingException(
                    "XMLMarshaller for '" + klass + "' could not be created.");
            ex.initCause(e);
            throw ex;
        }
        catch (IllegalAccessException e) {
            MarshallingException ex = new MarshallingException(
                    "XMLMarshaller for '" + klass + "' could not be created.");
            ex.initCause(e);
            throw ex;
        }
        
        // Reached when the class is not annotated and no class in its hierarchy has a marshaller.
        if (marshaller == null) {
            MarshallingException ex = new MarshallingException(
                    "No XMLMarshaller for '" + klass + "' could not be found.");
            throw ex;
        }
        
        return marshaller;
    }
    
    /**
     *  Check if the supplied class is annotated with at least
     *  the 'XMLSerializableElement' marker annotation.
     *  
     * @param klass The class to test.
     * @return true if the class is annotated; false otherwise.
     */
    public boolean isAnnotated(Class<?> klass) {
        boolean isAnnotated = klass.isAnnotationPresent(XMLSerializableElement.class);
        return isAnnotated;
    }
    

    /**
     * Return the Class object for the class name, using an internal cache of
     * class names to Class objects, and an internal marker for non-existent
     * classes, which will result in throwing a ClassNotFoundException.
     */
    private Class<?> classForName(String name) throws ClassNotFoundException {
        Class<?> result = marshallerClassCache.get(name);
        // Identity check against the sentinel: a cached miss throws without touching the class
        // loader.
        if (result == CLASS_DOES_NOT_EXIST) {
            throw new ClassNotFoundException(name);
        }
        // Two threads may both miss and both call Class.forName. Each put stores the same outcome,
        // so the race only repeats the lookup.
        if (result == null) {
            try {
                result = Class.forName(name);
                marshallerClassCache.put(name, result);
            }
            catch (ClassNotFoundException e) {
                marshallerClassCache.put(name, CLASS_DOES_NOT_EXIST);
                throw e;
            }
        }
        return result;
    }
}
