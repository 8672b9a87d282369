package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class RestoreNamedHandleDelegate extends Delegate {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 3547252850290898987L;
    
    private Class targetClass = null;
    private Long id = null;
    
    /**
     * Constructor.
     * 
     * @param targetClass    the class to restore
     * @param id           the id to restore
     */
    public RestoreNamedHandleDelegate(Class targetClass, Long id) {
        this.targetClass = targetClass;
        this.id = id;
    }
    
    /**
     * Gets the target class.
     * 
     * @return    the targetClass
     */
    public Class getTargetClass() {
        return targetClass;
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    public String getMethodName() {
        // Together with the methods below, this describes the call restoreNamedHandle(Long id) on
        // targetClass.
        return "restoreNamedHandle";
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    public Class[] getParameterTypes() {
        // Boxed Long, the same type as the id field, which may hold null.
        return new Class[] { Long.class };
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    public Object[] getArguments() {
        return  new Object[] {id};
    }

    /**
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object, com.torrotix.anthill3.persistence.UnitOfWork)
     */
    public Object handleResult(Object result, UnitOfWork uow) {
        // The restored value is passed back unchanged, and the UnitOfWork is not used.
        return result;
    }
}
