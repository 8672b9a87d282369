/*
 * Abstract source of UnitOfWork instances. getInstance fetches the Spring bean named
 * action-scope-factory on every call, and its create builds a unit of work for the given user.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.spring.SpringSupport;

public abstract class UnitOfWorkFactory {
    /*----------------------------------------------------------
     * ActionScopeFactory implementation
     *---------------------------------------------------------*/
    public static synchronized UnitOfWorkFactory getInstance() {
        UnitOfWorkFactory result = null;
        
        result = (UnitOfWorkFactory)SpringSupport.getInstance().getBean("action-scope-factory");

        return result;
    }


    /*----------------------------------------------------------
     * Implementation
     *---------------------------------------------------------*/
    abstract public UnitOfWork create(User user);
}
