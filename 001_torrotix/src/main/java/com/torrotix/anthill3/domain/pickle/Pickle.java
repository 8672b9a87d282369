/*
 * Holds a single string value as a persistent object that is saved through the current unit of
 * work.
 */
package com.torrotix.anthill3.domain.pickle;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class Pickle
        extends AbstractPersistent {
	private static final long serialVersionUID = 5618027409096745491L;
	private String               value          = null;

    /**
     * Constructor for a new pickle.
     */
    public Pickle(String value) {
        this.setDirty();
        this.value = value;
    }

    /**
     * Constructor for loading an existing pickle.
     */
    public Pickle(boolean isNew, String value) {
        // The flag goes to the superclass, so a loaded pickle can report isNew false.
        super(isNew);
        this.value = value;
    }

    protected void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public void store() {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Only a new pickle is registered; on a loaded pickle store does nothing here.
        if (this.isNew()) {
            uow.registerNew(this);
        }
    }
}
