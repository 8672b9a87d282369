/*
 * Base class for domain objects tracked by a unit of work, holding an IdentityWrapper with the id,
 * a version number and a bit mask of new, deleted and dirty flags. Flagging an object that is not
 * new as deleted or dirty registers it at once with the PersistentRegistrar obtained from the
 * provider, and store() registers it whatever its flags. An instance is bound to at most one
 * UnitOfWork at a time through setUnitOfWork. The unit and provider are transient, so
 * deserialization and initCopy both restore the provider singleton and leave the object unbound.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.UnitOfWorkPersistentRegistrarProvider;
import com.torrotix.persistence.MetaDataIgnoreEquals;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class AbstractPersistent
implements Persistent {
    private static final long serialVersionUID = 6622618485273881707L;

    private final static Logger log = Logger.getLogger(AbstractPersistent.class);

    /**
     * Identity
     */
     @MetaDataIgnoreEquals
    private IdentityWrapper wrapper;
    
     @MetaDataIgnoreEquals
    private long version;

    /**
     * State bits: 1 = new, 2 = deleted, 4 = dirty
     */
    @MetaDataIgnoreEquals
    private int state;

    @MetaDataIgnoreEquals
    private transient UnitOfWork uow;

    /**
     * Transient, so readObject and initCopy reset it to the UnitOfWorkPersistentRegistrarProvider
     * singleton; setDeleted, setDirty and store need it set.
     */
    private transient PersistentRegistrarProvider persistentRegistrarProvider;

    private HashSet<PersistentDependent> dependents;


    //********************************
    // Constructor(s)
    //********************************
    protected AbstractPersistent() {
        this(true);
    }

    protected AbstractPersistent(boolean isNew) {
        this(UnitOfWorkPersistentRegistrarProvider.getInstance(), isNew);
    }

    protected AbstractPersistent(PersistentRegistrarProvider persistentRegistrarProvider, boolean isNew) {
        super();

        // setNew only flips bit 1 and never asks for the registrar, so it can run before the
        // provider is assigned below.
        setNew(isNew);
        init();
        this.persistentRegistrarProvider = persistentRegistrarProvider;
    }

    protected void init() {
        this.wrapper = new IdentityWrapper();
    }

    /**
     * An unbound object takes uowParam; a bound one ignores the same unit, is unbound by null, and
     * throws IllegalStateException for any other unit.
     */
    public void setUnitOfWork(UnitOfWork uowParam) {
        log.trace("setUnitOfWork() class: "+this.getClass().getName()+", uow: "+uowParam);
        if (uow != null) {
            if (!uow.equals(uowParam)) {
                if (uowParam != null) {
                    throw new IllegalStateException("Object already bound to a UnitOfWork:"+uow.toString() + 
                                                    ":" + uow.getBoundThreadName() + ".  Cannot change to UnitOfWork:" +
                                                    uowParam.toString()+":"+uowParam.getBoundThreadName()+". Object is "+String.valueOf(this));
                }
                else {
                    uow = null;
                }
            }
        }
        else {
            uow = uowParam;
        }
    }

    public UnitOfWork getUnitOfWork() {
        return uow;
    }

    /**
     * The lock is released and the object evicted while the unit is still referenced; clearing it
     * last lets the object bind to another unit later.
     */
    public void separateFromCurrentUnitOfWork() {
        if (uow != null) {
            // Release the lock held on this object.
            uow.releaseObjectLock(this);

            // Remove the object from the Unit of Work.
            uow.evict(this);

            // Discard the old UnitOfWork.
            setUnitOfWork(null);
        }
    }

    protected PersistentRegistrar getPersistentRegistrar() {
        return persistentRegistrarProvider.getPersistentRegistrar();
    }

    /**
     * This method may return null if the id has not been assigned
     *  (such as if the row has not yet been inserted into the database)
     */
    @Override
    public Long getId() {
        return getWrapper().getId();
    }

    /**
     * This method should only be called by the IdentityGenerator and any
     *  persistence tools (Anything that uses the defined constructor with no
     *  Id and/or is using reflection to set the Id)
     * @param id
     */
    @Override
    public void setId(Long id) {
        // The wrapper's IllegalStateException is rethrown with the concrete class name prefixed so
        // the failing type shows.
        try {
            getWrapper().setId(id);
        } catch (IllegalStateException e) {
            String msg = e.getMessage();
            throw new IllegalStateException(getClass().getName() + ": " +msg);
        }
    }

    public IdentityWrapper getWrapper() {
        if (wrapper == null) {
            wrapper = new IdentityWrapper();
        }
        return wrapper;
    }

    /**
     * Display name; defaults to the simple class name.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    public long getVer() {
        return this.version;
    }

    public void setVer(long version) {
        this.version = version;
    }

    /**
     * Without an id the identity hash is used; with one it is id.intValue() plus 7 times the class
     * hash, folded to an int. Example: id 5 and class hash 10 give 75. The value changes once an
     * id is assigned.
     */
    public int hashCode() {
        long result = super.hashCode();
        if (getWrapper() != null && getWrapper().getId() != null) {
            result = getWrapper().getId().intValue();
            result += (7 * this.getClass().hashCode());
        }

        return (int)(result ^ (result >>> 32));
    }

    /**
     * Requires exactly the same runtime class and equal IdentityWrappers, so a subclass instance
     * never equals a superclass instance.
     */
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        }
        else if (o == null || !getClass().equals(o.getClass())) {
            result = false;
        }
        else {
            AbstractPersistent compare = (AbstractPersistent) o;
            if (getWrapper() != null && getWrapper().equals(compare.getWrapper())) { 
                result = true;
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNew() {
        setNew(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNew(boolean cond) {
        if (cond) {
            state |= 1;
        }
        else {
            state &= ~1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNew() {
        return ((state & 1) != 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeleted() {
        setDeleted(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDeleted(boolean cond) {
        if (cond) {
            state |= 2;
            // New objects are only flagged; others are registered with the registrar on every
            // setDeleted(true) call, even when the bit was already set.
            if (!isNew()) {
                getPersistentRegistrar().registerDeleted(this);
            }
        }
        else {
            state &= ~2;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return ((state & 2) != 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty() {
        setDirty(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirty(boolean cond) {
        if (cond) {
            state |= 4;
            // Same rule as setDeleted.
            if (!isNew()) {
                getPersistentRegistrar().registerDirty(this);
            }
        }
        else {
            state &= ~4;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty() {
        return ((state & 4) != 0);
    }

    @Override
    public void store() {
        getPersistentRegistrar().register(this);
    }

    @Override
    public void delete()
    throws UnableToDeleteException {
        setDeleted(true);
    }

    public void resetState() {
        // Clears the new, deleted and dirty bits together and cascades to every registered
        // dependent.
        this.state = 0;

        if (dependents != null && !dependents.isEmpty()) {
            for (PersistentDependent p : dependents) {
                p.resetState();
            }
        }
    }

    /**
     * Returns null here, as do the two hooks below, so callers must handle null.
     */
    public Persistent[] getMaterializedReferenceArray() {
        return null;
    }

    public Persistent[] getPreCommitPersistentArray() {
        return null;
    }

    public Persistent[] getPostCommitPersistentArray() {
        return null;
    }

    //********************************
    //** Dependents
    //********************************
    public void registerDependent(PersistentDependent dependent) {
        if (dependents == null) {
            dependents = new HashSet<PersistentDependent>();
        }
        dependents.add(dependent);
    }

    public void removeDependent(PersistentDependent dependent) {
        if (dependents != null) {
            dependents.remove(dependent);
        }
    }

    public PersistentDependent[] getDependentArray() {
        if (dependents != null) {
            return dependents.toArray(
                new PersistentDependent[dependents.size()]);
        }
        else {
            return new PersistentDependent[0];
        }
    }

    @Override
    public String toString() {
        String s = this.getClass().getSimpleName();
        if (getName() != null && getName().length() > 0) {
            s += " - " + getName(); 
        }
        // With the default getName, an Order with id 42 prints as Order - Order (42), or Order -
        // Order (null) before an id exists.
        s += " (" + getId() + ")";

        return s; 
    }

    /**
     * Default reading restores wrapper, version, state and dependents; the provider is then
     * re-pointed at the singleton, while the UnitOfWork stays null.
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.persistentRegistrarProvider =
            UnitOfWorkPersistentRegistrarProvider.getInstance();
    }


    //********************************
    //** Copy
    //********************************
    protected void initCopy(AbstractPersistent copy) {
        // The copy gets its own IdentityWrapper with the same id rather than sharing the source's;
        // a null wrapper stays null.
        copy.wrapper = this.wrapper;
        if (copy.wrapper != null) {
            copy.wrapper = new IdentityWrapper(copy.wrapper.getId());
        }
        copy.version = this.version;

        copy.state = this.state;
        // Copies start unbound, so they can join another unit without setUnitOfWork throwing;
        // state bits are copied but nothing is registered.
        copy.uow = null;
        copy.persistentRegistrarProvider = 
            UnitOfWorkPersistentRegistrarProvider.getInstance();

        // The copy briefly shares the source's set; an empty set becomes null, a non-empty one
        // goes to initCopyDependents, which a subclass must override because this version throws.
        copy.dependents = this.dependents;
        if (copy.dependents != null) {
            if (copy.dependents.isEmpty()) {
                copy.dependents = null;
            }
            else {
                initCopyDependents(copy);
            }
        }
    }

    protected void initCopyDependents(AbstractPersistent copy) {
        throw new UnsupportedOperationException();
    }
}
