package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for factories of Persistent objects.  A factory for a class is
 * looked up by appending "Factory" to the class name.
 */
public abstract class Factory {
    
    /**
     * Caches factories by the class they were found for; only successful lookups are stored.
     * Guarded by the lock held by getFactory(Class).
     */
    private static Map<Class<?>, Factory> class2factory = new HashMap<Class<?>, Factory>();
    
    
    /**
     * Returns the instance of the Factory that is responsible for the
     * specified object.
     */
    public static Factory getFactory(Object object) {
        // The object must not be null.
        return getFactory(object.getClass());
    }
    
    /**
     * Returns the instance of the Factory that is responsible for the
     * specified class.  This version is typically used when an object is
     * not yet available.
     */
    public static synchronized Factory getFactory(Class<?> targetClass) {
        // Walks up the superclass chain, so a subclass without its own factory gets the nearest
        // ancestor's factory. Returns null when no class up to Object has one.
        Class<?> clazz = targetClass;
        Factory result = findFactory(clazz);
        
        while (result == null && clazz != Object.class) {
            clazz = clazz.getSuperclass();
            
            result = findFactory(clazz);
        }
        
        return result;
    }
    
    /**
     * Looks for a class named <className>Factory, e.g. a.b.Widget -> a.b.WidgetFactory, loaded
     * through the target's class loader. Any reflective failure means "no factory" and yields
     * null; such a class is probed again on every call since nothing is cached for it.
     */
    private static Factory findFactory(Class<?> clazz) {
        Factory result = class2factory.get(clazz);
        
        if (result == null) {
            try {
                String className = clazz.getName() + "Factory";
                @SuppressWarnings("unchecked")
                Class<? extends Factory> factoryClass = (Class<? extends Factory>) Class.forName(
                        className, true, clazz.getClassLoader());
                
                // getDeclaredMethod sees only a getInstance declared on the factory class itself,
                // not an inherited one. It is invoked with a null target, so it must be static and
                // take no arguments.
                Method method = factoryClass.getDeclaredMethod("getInstance");
                
                result = (Factory) method.invoke(null);
                
                class2factory.put(clazz, result);
            }
            catch (ClassNotFoundException e) {
                // This just means that the Persistent doesn't have a Factory
            }
            catch (NoSuchMethodException e) {
                // Without a getInstance method there isn't a proper Factory
            }
            catch (IllegalArgumentException e) {
                // Because this is illegal, there isn't a proper Factory
            }
            catch (SecurityException e) {
                // Because this is illegal, there isn't a proper Factory
            }
            catch (IllegalAccessException e) {
                // Because this is illegal, there isn't a proper Factory
            }
            catch (InvocationTargetException e) {
                // Because this is illegal, there isn't a proper Factory
            }
        }
        
        return result;
    }
    
    /**
     * Returns a defensive clone of the original array, with the type of array
     * explicitly cast.  The array in question must not be null.
     * @param original any object, must not be null
     * @param newType Class of the explicit return type.  The top-level array
     * should represent the outermost array.
     * @return a new array, of the specified type, with all items from original as shallow copies
     */
    @SuppressWarnings("unchecked")
    protected <T, U> T[] cloneArrayAs(U[] original, Class<? extends T[]> newType) {
        // Reads original.length, so original must not be null; elements are copied shallowly.
        return ObjectUtil.copyOf(original, original.length, newType);
    }
    
    /**
     * Returns the current Unit of Work
     */
    protected UnitOfWork getCurrentUow() {
        return UnitOfWork.getCurrent();
    }
}
