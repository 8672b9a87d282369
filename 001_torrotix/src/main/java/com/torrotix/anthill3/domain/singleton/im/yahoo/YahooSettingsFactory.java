package com.torrotix.anthill3.domain.singleton.im.yahoo;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.SingletonFactory;

/**
 * Factory for the Yahoo chat settings singleton.
 */
public class YahooSettingsFactory
extends SingletonFactory {

    // Attributes ----------------------------------------------------

    private static YahooSettingsFactory instance = new YahooSettingsFactory();

    // Constructors --------------------------------------------------

    /**
     * Gets the single instance of YahooSettingsFactory.
     * @return  the single instance
     */
    public static YahooSettingsFactory getInstance() {
        // One shared instance, created eagerly when the class loads.
        return instance;
    }

    /**
     * Constructs the singleton factory instance.
     */
    protected YahooSettingsFactory() {
        super();
    }

    // Public --------------------------------------------------------

    /**
     * Restores the singleton from persistent storage.
     * @return the singleton restored from disk
     * @throws PersistenceException if a persistence problem occurs
     */
    public YahooSettings restore()
    throws PersistenceException {
        // Delegates to the generic singleton restore. The cast assumes restore(Class) hands back
        // an instance of the class it was given.
        YahooSettings result = restore(YahooSettings.class);

        return result;
    }
}
