/*
 * Eagerly created singleton factory that loads the stored CookieKey by running a GenericDelegate
 * for CookieKey's no-argument "restore" operation in the current UnitOfWork.
 */
package com.torrotix.anthill3.domain.cookiekey;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class CookieKeyFactory 

    extends Factory {

    public static CookieKeyFactory getInstance() {
        return instance;
    }
    
    /**
     * Created when the class initializes, before getInstance can be called, so getInstance never
     * returns null.
     */
    private static final CookieKeyFactory instance = new CookieKeyFactory();

    private CookieKeyFactory() {
    }

    public CookieKey restore()
        throws PersistenceException {
        
        // restore depends on the unit of work that UnitOfWork.getCurrent returns; the delegate's
        // result is cast to CookieKey and returned.
        UnitOfWork scope = UnitOfWork.getCurrent();
        GenericDelegate delegate = new GenericDelegate(
                CookieKey.class, "restore", new Class[0]);
        
        CookieKey result = null;
        
        result = (CookieKey) scope.executeDelegate(delegate);
        
        return result;
    }
}
