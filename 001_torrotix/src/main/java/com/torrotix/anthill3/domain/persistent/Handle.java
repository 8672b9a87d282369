package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.custom.CustomObject;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.io.Serializable;

/**
 * Serves as a pointer to a domain model object.  Persistently storable.
 * <class>fully qualified class name of the target</class>
 * <id>id of the target</id>
 */
@XMLSerializableElement(name = "handle", isClassnameAttribute = false)
public class Handle implements Serializable {
    /**
     * Changing this makes previously serialized handles unreadable.
     */
    private static final long serialVersionUID = -6494595668963557159L;
    private static final String HANDLE_STRING_PREFIX = "Handle:";

    
    /**
     * String returned conforms to the pattern "Handle:targetClass:id" where
     * targetClass is the fully qualified name of the object this Handle points to
     * and id is the id of the object this Handle points to.
     * 
     * @param handle the handle to convert to a string, cannot be <code>null</code>
     * @return a String representation of the couple
     */
    public static String doHandle2String(Handle handle) {
        // Example: a handle to a.b.Widget with id 42 gives "Handle:a.b.Widget:42". A null id is
        // written as "null", which doString2Handle cannot parse back.
        StringBuilder result = new StringBuilder();
        
        result.append(HANDLE_STRING_PREFIX);
        result.append(handle.getTargetClass().getName());
        result.append(":");
        result.append(handle.getId());
        
        return result.toString();
    }
    
    /**
     * This method is tied to {@link Handle#doHandle2String} method.
     * 
     * @param string the String to convert to a handle, cannot be <code>null</code>
     * @return an instance of Handle based on the string
     * @throws ClassNotFoundException 
     */
    public static Handle doString2Handle(String string) throws ClassNotFoundException {
        if (string == null) {
            throw new NullPointerException("Can not create Handle from null string");
        }
        
        // The prefix check ignores case, so "handle:" is accepted too.
        if (StringUtil.startsWithIgnoreCase(string, HANDLE_STRING_PREFIX) == false) {
            throw new IllegalArgumentException("A Handle string must start with " 
                    + HANDLE_STRING_PREFIX);
        }
        
        // The first colon ends the prefix and the second separates the class name from the id.
        // Without a second colon index2 is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int index1 = string.indexOf(':');
        int index2 = string.indexOf(':', index1 + 1);
        
        String className = string.substring(index1 + 1, index2);
        String idStr = string.substring(index2 + 1);
        
        // A non-numeric id throws NumberFormatException; an unknown class name throws
        // ClassNotFoundException.
        return new Handle(className, Long.parseLong(idStr));
    }
    
    
    /**
     * Returns an array of Handles that point to the specified array of
     * referenced objects.  If an element in the array is null, the
     * corresponding spot in the output will remain null.
     */
    public static Handle[] valueOf(Persistent[] persistents) {
        // The array itself must not be null; null elements map to null.
        Handle[] handles = new Handle[persistents.length];
        
        for (int i = 0; i < persistents.length; i++) {
            handles[i] = valueOf(persistents[i]);
        }
        
        return handles;
    }
    
    /**
     * Returns a Handle that points to the specified referenced object.  If
     * <code>null</code> is provided, <code>null</code> will be returned.
     */
    public static Handle valueOf(Persistent p) {
        if (p == null) {
            return null;
        }
        
        // CustomObjects supply their own Handle
        else if (p instanceof CustomObject) {
            return ((CustomObject) p).getHandle();
        }
        
        return new Handle(p);
    }
    
    /**
     * Returns an array of NamedHandles that point to the specified array of
     * referenced objects.  If an element in the array is null, the
     * corresponding spot in the output will remain null.
     */
    public static NamedHandle[] namedValueOf(Persistent[] persistents) {
        NamedHandle[] handles = new NamedHandle[persistents.length];
        
        for (int i = 0; i < persistents.length; i++) {
            handles[i] = namedValueOf(persistents[i]);
        }
        
        return handles;
    }
    
    /**
     * Returns a NamedHandle that points to the specified referenced object.  If
     * <code>null</code> is provided, <code>null</code> will be returned.
     */
    public static NamedHandle namedValueOf(Persistent p) {
        if (p == null) {
            return null;
        }
        
        // Unlike valueOf, a CustomObject is rejected rather than asked for its handle.
        if (p instanceof CustomObject) {
            throw new IllegalArgumentException("NamedHandle can not be created for CustomObject.");        
        }
        
        return new NamedHandle(p);
    }
    
    @XMLBasicElement(name = "class")
    private Class targetClass;
    
    /**
     * For a handle made from a Persistent this is taken from persistent.getWrapper(), so its id
     * may still be null for an object not yet assigned one.
     */
    @XMLBasicElement(name = "id", itemStrategy = IdentityWrapper.IdentityWrapperItemMarshallingStrategy.class)
    private IdentityWrapper wrapper;
    
    /**
     * Default constructor.
     * <em>WARNING - </em> Should not be used for regular users.
     */
    @Deprecated
    public Handle() {
        // Leaves both fields null. They must be set before getId, toString, hashCode or equals are
        // called, since each dereferences them.
        targetClass = null;
        wrapper = null;
    }
    
    /** 
     * Creates a Handle to a Persistent Object.
     */
    @Deprecated
    public Handle(Persistent persistent) {
        // Null is rejected here; Handle.valueOf is the null-tolerant entry point.
        if (persistent == null) {
            throw new IllegalArgumentException("Handle can not be created with null Persistent");
        }
        
        targetClass = persistent.getClass();
        wrapper = persistent.getWrapper();
    }

    /** 
     * Creates a Handle to a Persistent class with an id
     */
    @Deprecated
    public Handle(Class targetClass, Long id) {
        if (targetClass == null) {
            throw new IllegalArgumentException("Handle can not be created with null targetClass");
        }
        
        // Only Persistent classes and their subtypes may be targets. Because a null id is also
        // rejected, handles built this way always carry an id.
        if (!Persistent.class.isAssignableFrom(targetClass)) {
            throw new IllegalArgumentException("Handle can not be created with targetClass " 
                + targetClass + " since it is not a Persistent.");
        }
        
        if (id == null) {
            throw new IllegalArgumentException("Handle can not be created with null Id");
        }
        
        this.targetClass = targetClass;
        this.wrapper = new IdentityWrapper(id);
    }
    
    @Deprecated
    public Handle(Class targetClass, long id) {
        this(targetClass, Long.valueOf(id));
    }
    
    @Deprecated
    public Handle(String className, Long id) throws ClassNotFoundException {
        // Class.forName resolves the name with Handle's own class loader and initializes the
        // class.
        this(Class.forName(className), id);
    }
    
    @Deprecated
    public Handle(String className, long id) throws ClassNotFoundException {
        this(Class.forName(className), Long.valueOf(id));
    }
    
    /**
     * Retrieves the object to which this <code>Handle</code> points.
     * 
     * @return the Persistent this Handle points to
     */
    public Persistent dereference() {
        Persistent result = null;
        
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            // A null id means the target was never committed. It can only be found in the cache of
            // the current UnitOfWork, and the lookup fails in any other.
            if (wrapper.getId() == null) {
                result = uow.getCachedObject(this);
                
                if (result == null) {
                    throw new PersistenceException("Handles to new objects can not be used outside of " 
                            + "the original UOW, until new object is committed");
                }
            }
            else {
                result = uow.restore(targetClass, wrapper.getId());
            }
        }
        catch (PersistenceException e) {
            // Rewraps with the PersistenceException's message and its cause, dropping the
            // PersistenceException itself. The "Handles to new objects" failure above also ends up
            // here.
            throw new PersistenceRuntimeException(e.getMessage(), e.getCause());
        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * Retrieves the name+handle for the object to which this <code>Handle</code> points.
     * the name may be null
     * 
     * @return the NamedHandle, or <code>null</code> if this Handle has no id
     */
    public NamedHandle getNamedHandle() {
        NamedHandle result = null;
        
        // Returns null without touching the UnitOfWork when the id is null.
        if (wrapper.getId() != null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                result = uow.restoreNamedHandle(targetClass, wrapper.getId());
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e.getCause());
            }
            catch (Exception e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return result;
    }
    
    /**
     * @return the class of the object this Handle points to
     */
    public Class getTargetClass() {
        return targetClass;
    }
    
    /**
     * @return the id, may be null
     */
    public Long getId() {
        return wrapper.getId();
    }
    
    @Override
    public String toString() {
        String className = targetClass.getName();
        
        // Strips the package: a.b.Widget with id 42 gives "Widget 42". A class in the default
        // package keeps its full name, since lastIndexOf returns -1.
        int lastPackage = className.lastIndexOf(".") + 1;
        
        return className.substring(lastPackage) + " " + wrapper.getId();
    }
    
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal handles hash equally.
        int result = wrapper.hashCode() + 7 * targetClass.hashCode();
        
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        
        // Requires an exact class match, so a Handle never equals a NamedHandle, even with the
        // same target and id.
        if ((o == null) || (!getClass().equals(o.getClass()))) {
            return false;
        }
                
        Handle that = (Handle) o;
        
        return (targetClass.equals(that.targetClass) && wrapper.equals(that.wrapper));
    }
}
