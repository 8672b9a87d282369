/*
 * Packages an update of one pickle by a PickleUpdater as a delegate call. The pickle itself is
 * transient, so a Handle to it is kept as well, and after deserialization the pickle is rebuilt
 * from that handle on first use. Arguments are built through getPickle, so the restored pickle is
 * passed rather than a null field.
 */
package com.torrotix.anthill3.domain.pickle;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class PickleUpdateDelegate extends Delegate {
	private static final long serialVersionUID = 170397782005475846L;
	/**
	 * Not serialized; the handle below stands in for it across serialization.
	 */
	private transient Pickle pickle = null; 
	private Handle handle = null;
    /**
     * Serialized with the delegate, which PickleUpdater allows by implementing Serializable.
     */
    private PickleUpdater updater = null;
    
    /**
     * Constructor.
     * 
     * @param pickle
     *            the pickle to update
     * @param updater
     *            calculates the new value of the pickle
     */
    public PickleUpdateDelegate(Pickle pickle, PickleUpdater updater) {
        this.pickle = pickle;
        this.handle = new Handle(pickle);
        this.updater = updater;
    }
    
    public Pickle getPickle() {
        // The pickle is transient; restore it from the handle after deserialization.
        if (pickle == null && handle != null)
            pickle = (Pickle) handle.dereference();
        
        return pickle;
    }
    
	public PickleUpdater getPickleUpdater() {
		return updater;
	}

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getTargetClass()
     */
    @Override
    public Class getTargetClass() {
        return Pickle.class;
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "doPessimisticUpdate";
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getParameterTypes()
     */
    @Override
    public Class[] getParameterTypes() {
        // Positions match getArguments: the pickle first, then the updater.
        return new Class[] 
        {Pickle.class, PickleUpdater.class};
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#getArguments()
     */
    @Override
    public Object[] getArguments() {
        return new Object[] 
        {getPickle(), updater};
    }

    /*
     * @see com.torrotix.anthill3.persistence.Delegate#handleResult(java.lang.Object,
     *      com.torrotix.anthill3.persistence.UnitOfWork)
     */
    @Override
    public Object handleResult(Object result, UnitOfWork uow) {
        // Returns the call's result unchanged, ignoring the unit of work.
        return result;
    }
}
