/*
 * Abstract base for persistent objects that SingletonFactory restores by class, adding nothing to
 * AbstractPersistent.
 */
package com.torrotix.anthill3.domain.singleton;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

public abstract class Singleton extends AbstractPersistent {
    private static final long serialVersionUID = 317989802694566438L;

    public Singleton() {
    }
    
    public Singleton(boolean isNew) {
        super(isNew);
    }
}
