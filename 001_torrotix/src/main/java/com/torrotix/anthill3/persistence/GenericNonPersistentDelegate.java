/*
 * Delegate variant whose results bypass the unit of work: handleResult returns the value
 * untouched, with no caching or postRestore. It throws IllegalArgumentException when the value's
 * runtime class is Persistent or an array of it.
 */
package com.torrotix.anthill3.persistence;

public class GenericNonPersistentDelegate extends GenericDelegate {
    private static final long serialVersionUID = 1l;
    
    public GenericNonPersistentDelegate(
            Class<?> targetClass, 
            String methodName) {
        
        this(targetClass, methodName, new Class[0]);
    }
    
    public GenericNonPersistentDelegate(
            Class<?> targetClass, 
            String methodName, 
            Class<?> [] parameterTypes,
            Object ... arguments) {
        
       super(targetClass, methodName, parameterTypes, arguments);
    }

    public Object handleResult(Object value, UnitOfWork uow) {
        // Checks only the value's own class, so a List holding Persistent objects passes through.
        if (value != null && isValuePersistent(value)) {
            throw new IllegalArgumentException("Delegate unable to handle results of type '" + value.getClass().getName() + "'.");            
        }
        
        return value;
    }
}
