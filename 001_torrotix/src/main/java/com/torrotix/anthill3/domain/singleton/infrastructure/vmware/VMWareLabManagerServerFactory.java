package com.torrotix.anthill3.domain.singleton.infrastructure.vmware;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

public class VMWareLabManagerServerFactory
extends SingletonFactory {

    // Attributes ----------------------------------------------------

    private static VMWareLabManagerServerFactory instance = new VMWareLabManagerServerFactory();

    // Constructors --------------------------------------------------

    /**
     * Gets the single instance of VMWareLabManagerServerFactory.
     * @return  the single instance
     */
    public static VMWareLabManagerServerFactory getInstance() {
        // One shared instance, created eagerly when the class loads.
        return instance;
    }

    /**
     * Constructs the singleton factory instance.
     */
    protected VMWareLabManagerServerFactory() {
        super();
    }

    // Public --------------------------------------------------------

    /**
     * Restores the singleton from persistent storage.
     * @return the singleton restored from disk
     * @throws PersistenceException if a persistence problem occurs
     */
    public VMWareLabManagerServer restore()
    throws PersistenceException {
        // Delegates to the generic singleton restore. The cast assumes restore(Class) hands back
        // an instance of the class it was given.
        VMWareLabManagerServer result = 
            restore(VMWareLabManagerServer.class);

        return result;
    }
}
