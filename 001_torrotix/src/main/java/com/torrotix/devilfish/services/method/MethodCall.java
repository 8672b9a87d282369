package com.torrotix.devilfish.services.method;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A call of a public method, by name and parameter types, on an object that the target object
 * selector picks where the call is run.
 */
public class MethodCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String methodName;

    private final Class[] parameterTypes;

    private final Object[] arguments;

    private final TargetObjectSelector targetObjectSelector;

    public MethodCall(String methodName, Class[] parameterTypes, Object[] arguments,
            TargetObjectSelector targetObjectSelector) {
        if (methodName == null) {
            throw new NullPointerException("methodName");
        }
        if (targetObjectSelector == null) {
            throw new NullPointerException("targetObjectSelector");
        }
        this.methodName = methodName;
        this.parameterTypes = parameterTypes != null ? parameterTypes : new Class[0];
        this.arguments = arguments != null ? arguments : new Object[0];
        this.targetObjectSelector = targetObjectSelector;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public TargetObjectSelector getTargetObjectSelector() {
        return targetObjectSelector;
    }

    /**
     * Makes the call on the selected target object.
     *
     * @return the value the method returned, or SingletonResult.CALL_IGNORED when the selector
     * asked for the call to be skipped
     * @throws NoSuchMethodException when there is no target object or it has no such public method
     * @throws InvocationTargetException wrapping what the method threw
     */
    public Object invoke()
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Object target = targetObjectSelector.getTargetObject();
        if (target == TargetObjectSelector.IGNORE_CALL) {
            return MethodCallResult.SingletonResult.CALL_IGNORED;
        }
        if (target == null) {
            throw new NoSuchMethodException("No target object for " + this);
        }

        Method method = target.getClass().getMethod(methodName, parameterTypes);
        // public methods of non-public classes are called too
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(methodName).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                result.append(", ");
            }
            result.append(parameterTypes[i] == null ? "null" : parameterTypes[i].getName());
        }
        return result.append(')').toString();
    }
}
