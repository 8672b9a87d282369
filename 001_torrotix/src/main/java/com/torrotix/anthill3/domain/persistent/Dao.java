package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.commons.util.ObjectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base for per-class DAOs. The user is the current unit of work's user when the DAO was fetched.
 */
public abstract class Dao <P extends Persistent> {
    
    protected static <T extends Persistent> Dao<T> getDao(T object) {
        return (Dao<T>) getDao(object.getClass());
    }
    
    /**
     * Each call fetches the "dao" bean for the class and, when it is a DaoSql, sets its statements.
     * A bean that is no Dao fails the cast. A lookup failure is rethrown with the class name. The
     * user stays unset when no unit of work is current.
     */
    protected static <T extends Persistent> Dao<T> getDao(Class<T> targetClass) {
        Dao<T> result = null;
        try {
            result = (Dao<T>) SpringSupport.getInstance().getBeanFor(targetClass, "dao");
        }
        catch (RuntimeException e) {
            throw new RuntimeException("Failed to find DAO for class " + targetClass + ": " + e.getMessage(), e);
        }

        if (result instanceof DaoSql) {
            SqlStatements statements = SqlStatements.getStatements(targetClass);
            ((DaoSql<T>) result).setSqlStatements(statements);
        }

        if (UnitOfWork.hasCurrent()) {
            result.setUser(UnitOfWork.getCurrent().getUser());
        }

        return result;
    }
    
    /**
     * user of the current unit of work, if any
     */
    protected User user = null;

    /**
     * non-public constructor
     */
    protected Dao() {
        super();
    }

    public void setUser(User user) {
        this.user = user;
    }

    //********************************
    // Public Methods
    //********************************
    public abstract void insert(P object) throws PersistenceException;

    public abstract void update(P object) throws PersistenceException;

    public abstract P restore(Long id) throws PersistenceException;

    public abstract void delete(P object) throws PersistenceException;

    public abstract Persistent[] restoreAll() throws PersistenceException;

    /**
     * Executes a method on the delegate.
     * 
     * @param delegate The delegate message definition.
     * 
     * @return The delegate method return value. Null is returned for methods
     * that do not have a return value.
     * 
     * @throws PersistenceException if there was an error executing the delegate message.
     */
    public Object executeDelegate(Delegate delegate)
    throws PersistenceException {
        // getMethod finds only public methods, inherited ones included, and needs an exact match
        // on parameter types. The target's exception is unwrapped so its message is kept. Void
        // methods give null.
        Object result = null;
        Class clazz = this.getClass();
        String methodName = delegate.getMethodName();
        Class[] parameterTypes = delegate.getParameterTypes();
        Object[] arguments = delegate.getArguments();

        try {
            Method method = clazz.getMethod(methodName, parameterTypes);
            result = method.invoke(this, arguments);
        }
        catch (NoSuchMethodException e) {
            throw new PersistenceException(e);
        }
        catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
        catch (InvocationTargetException e) {
            if (e.getCause() != null) {
                throw new PersistenceException(e.getCause().getMessage(), e.getCause());
            }
            throw new PersistenceException(e);
        }

        return result;
    }

    /**
     * Returns the given array as an array of the requested type. The original
     * array is returned if its component type already matches; otherwise its
     * elements are copied into a new array of the requested component type.
     * 
     * @param original The array to convert.
     * @param newType The class of the array to return.
     * 
     * @return an array of the requested type holding the original elements.
     */
    protected <T, S> T[] cloneArrayAs(S[] original, Class<? extends T[]> newType) {
        // When the component types match, the same array is returned, so writes to the result
        // change the original. Otherwise the elements are copied; an element not assignable to the
        // new type throws ArrayStoreException. For example, a Persistent[3] holding Users with
        // User[].class gives a new User[3].
        Class<?> origComponentType = original.getClass().getComponentType();
        Class<?> newComponentType = newType.getComponentType();
        int newLength = original.length;
        
        if (ObjectUtil.isEqual(origComponentType, newComponentType)) {
            return (T[]) original;
        }
        else {
            T[] result = (T[]) Array.newInstance(newComponentType, newLength);
            System.arraycopy(original, 0, result, 0, newLength);
            return result;
        }
    }
}
