/*
 * Base PersistentRegistrar giving subclasses DAO lookup by object or by class, both delegating to
 * Dao.getDao.
 */
package com.torrotix.anthill3.domain.persistent;

public abstract class AbstractUnitOfWork
implements PersistentRegistrar {

    protected <T extends Persistent> Dao<T> getDao(T object) {
        return Dao.getDao(object);
    }

    protected <T extends Persistent> Dao<T> getDao(Class<T> targetClass) {
        return Dao.getDao(targetClass);
    }
}
