/*
 * Single shared factory, created at class load, whose restore returns the persisted ClearQuest
 * settings through SingletonFactory's class-based lookup.
 */
package com.torrotix.anthill3.domain.singleton.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class ClearQuestFactory extends SingletonFactory {
    private static ClearQuestFactory instance = 
        new ClearQuestFactory();

    /**
     * @return the singleton instance.
     */
    public static ClearQuestFactory getInstance() {
        return instance;
    }

    /**
     * Protected, so access normally goes through getInstance while subclasses remain possible.
     */
    protected ClearQuestFactory() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    @Override
    public ClearQuest restore() throws PersistenceException {
        return restore(ClearQuest.class);
    }
}
