/*
 * Differs from GenericDelegate only in isReadOnly; its constructors just forward to the parent, so
 * stored call details, defensive copies and result handling are inherited.
 */
package com.torrotix.anthill3.persistence;

/**
 * A generic delegate whose call is not read-only.
 */
public class GenericWriteTransactionDelegate 
extends GenericDelegate {
    /*
     * Class Members
     */
    private static final long serialVersionUID = 7967830172318712245L;
    
    /*
     * Constructors
     */
    public GenericWriteTransactionDelegate(
            Class<?> targetClass, 
            String methodName) {
        
        // No parameters; the empty varargs makes the argument array zero-length.
        this(targetClass, methodName, new Class[0]);
    }
    
    public GenericWriteTransactionDelegate(
            Class<?> targetClass, 
            String methodName, 
            Class<?> [] parameterTypes,
            Object ... arguments) {

        super(targetClass, methodName, parameterTypes, arguments);
    }
    
    @Override
    public boolean isReadOnly() {
        return false;
    }
}
