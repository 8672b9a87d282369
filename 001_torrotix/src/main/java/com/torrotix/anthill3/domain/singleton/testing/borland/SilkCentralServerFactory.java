/*
 * Gives shared access to the stored SilkCentralServer settings through one factory created when
 * the class loads. restore passes the class token to the inherited restore and returns the typed
 * result directly.
 */
package com.torrotix.anthill3.domain.singleton.testing.borland;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class SilkCentralServerFactory extends SingletonFactory {
    private static SilkCentralServerFactory instance = new SilkCentralServerFactory();

    public static SilkCentralServerFactory getInstance() {
        return instance;
    }

    protected SilkCentralServerFactory() {
    }

    /**
     * @see com.torrotix.anthill3.domain.singleton.SingletonFactory#restore()
     */
    public SilkCentralServer restore() throws PersistenceException {
        return restore(SilkCentralServer.class);
    }
}
