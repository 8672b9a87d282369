/*
 * Concrete Delegate that stores the call description in fields set by its constructors. The
 * parameter-type and argument arrays are cloned both on the way in and on the way out. This way
 * neither the caller's arrays nor those handed out by the getters can alter the stored call, and a
 * null array stays null.
 */
package com.torrotix.anthill3.persistence;

public class GenericDelegate extends Delegate {
    /*
     * Class Members
     */
    private static final long serialVersionUID = 7967830172318712245L;
    
    /*
     * Instance Members
     */
    Class<?> targetClass = null;
    String methodName = null;
    /**
     * These empty defaults are replaced by the constructor, which stores copies of what it is
     * given, null included.
     */
    Class<?>[] parameterTypes = new Class[0];
    Object[] arguments = new Object[0];
    
    /*
     * Constructors
     */
    public GenericDelegate(
            Class<?> targetClass, 
            String methodName) {
        
        // The empty varargs makes the argument array zero-length, describing a call with no
        // parameters.
        this(targetClass, methodName, new Class[0]);
    }
    
    public GenericDelegate(
            Class<?> targetClass, 
            String methodName, 
            Class<?> [] parameterTypes,
            Object ... arguments) {
        
       this.targetClass = targetClass;
       this.methodName = methodName;
       
       setParameterTypes(parameterTypes);
       setArguments(arguments);
    }
    
    
    /*
     * Property Accessors and Mutators
     */
    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return (parameterTypes == null) ? null : parameterTypes.clone();
    }

    void setParameterTypes(Class<?>[] params) {
        this.parameterTypes = (params == null) ? null : params.clone();
    }

    public Object[] getArguments() {
        // The clone is shallow: the argument objects themselves are shared with the caller.
        return (arguments == null) ? null : arguments.clone();
    }

    void setArguments(Object[] args) {
        this.arguments = (args == null) ? null : args.clone();
    }
}
