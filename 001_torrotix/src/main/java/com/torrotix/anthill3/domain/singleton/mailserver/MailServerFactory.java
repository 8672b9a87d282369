/*
 * Gives access to the mail server settings object through one shared factory instance. restore()
 * hands MailServer.class to the inherited generic restore and returns the result typed as
 * MailServer.
 */
package com.torrotix.anthill3.domain.singleton.mailserver;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

/**
 * The MailServerFactory.
 */
public class MailServerFactory extends SingletonFactory {
    
    /**
     * Factory method
     * @return a MailServerFactory instance
     */
    public static MailServerFactory getInstance() {
        return instance;
    }
    
    /**
     * Constructor
     */
    protected MailServerFactory() {
    }
    
    @Override
    public MailServer restore() throws PersistenceException {
        MailServer result = restore(MailServer.class);
        return result;
    }
    
    private static MailServerFactory instance = new MailServerFactory();
}
