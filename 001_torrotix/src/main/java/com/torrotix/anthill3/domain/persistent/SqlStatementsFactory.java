/*
 * Base for Spring-initialized factories that build the SqlStatements for a persistent class. Setup
 * happens in afterPropertiesSet, ahead of any createStatementsFor call.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.domain.InitializationException;

import org.springframework.beans.factory.InitializingBean;

/**
 * A Factory for creating SqlStatements.
 */
public abstract class SqlStatementsFactory implements InitializingBean {
    /**
     * Constructor.
     */
    protected SqlStatementsFactory() {
        // Nothing to do.
    }
    
    public abstract void afterPropertiesSet() throws InitializationException;
    
    public abstract SqlStatements createStatementsFor(Class clazz);
}
