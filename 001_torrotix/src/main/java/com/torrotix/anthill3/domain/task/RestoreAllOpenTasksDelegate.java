package com.torrotix.anthill3.domain.task;

import com.torrotix.anthill3.persistence.Delegate;

/**
 * Delegate that will call the query for all the open tasks.
 */
public class RestoreAllOpenTasksDelegate extends Delegate {

    /** Standard Serial Version UID */
    private static final long serialVersionUID = -4402166453186373940L;


    /**
     * Constructor
     */
    public RestoreAllOpenTasksDelegate() {
    }


    @Override
    public Class getTargetClass() {
        return Task.class;
    }


    @Override
    public String getMethodName() {
        // Must match the query method name on the Task DAO.
        return "restoreAllOpen";
    }


    @Override
    public Class[] getParameterTypes() {
        return new Class[0];
    }


    @Override
    public Object[] getArguments() {
        return new Object[0];
    }
}
