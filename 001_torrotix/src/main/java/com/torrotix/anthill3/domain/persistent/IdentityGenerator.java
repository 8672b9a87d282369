/*
 * Keeps one cached IdentityGenerator per class, shared with subclasses, and creates missing ones
 * through a factory bean obtained from SpringSupport.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.spring.SpringSupport;

import java.util.HashMap;
import java.util.Map;

public abstract class IdentityGenerator {
    private static Map<Class, IdentityGenerator> class2instance = new HashMap<Class, IdentityGenerator>();

    /**
     * Retrieves an ID Generator for the object.  If an object was previously
     * created for the class, it will be returned. 
     */
    public static synchronized IdentityGenerator getGenerator(Object o) {
        return getGenerator(o.getClass());
    }
    
    public static synchronized IdentityGenerator getGenerator(Class c) {
        IdentityGenerator result = null;
        
        Class classToCheck = c;
        // Walks up the superclass chain, so if class A has a cached generator and B extends A, B
        // receives A's generator without creating one.
        while (result == null && classToCheck != null) {
            result = class2instance.get(classToCheck);
        
            if (result == null) {
                classToCheck = classToCheck.getSuperclass();
            }
        }
        
        if (result == null) {
            IdentityGeneratorFactory factory = (IdentityGeneratorFactory) 
                    SpringSupport.getInstance().getBeanFor(c, "identity-generator-factory");            
            result = factory.createFor(c);
           
            // The new generator is cached under the requested class itself, not under a
            // superclass.
            class2instance.put(c, result);
        }
        
        return result;
    }

    public abstract void assignIdentity(Persistent obj) throws PersistenceException;
}
