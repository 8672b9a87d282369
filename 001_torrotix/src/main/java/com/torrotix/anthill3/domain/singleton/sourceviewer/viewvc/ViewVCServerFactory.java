/*
 * Gives shared access to the stored ViewVCServer settings through one factory created when the
 * class loads. restore passes the class token to the inherited restore, so callers get a
 * ViewVCServer back without casting.
 */
package com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class ViewVCServerFactory extends SingletonFactory {
    private static ViewVCServerFactory instance = new ViewVCServerFactory();
    
    public static ViewVCServerFactory getInstance() {
        return instance;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public ViewVCServer restore() throws PersistenceException {
        ViewVCServer result = restore(ViewVCServer.class);
        return result;
    }
}
