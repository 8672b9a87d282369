package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;

/**
 * Base of the DAOs for the two kinds of build life that can take part in a dependency: build lives
 * of this server and codestation build lives. A dependency row names its build life by id only,
 * and the DAO for the right kind restores it.
 */
public class CodestationCompatableBuildLifeDaoSql<T extends Persistent> extends DaoSql<T> {

    public CodestationCompatableBuildLifeDaoSql() {
        super();
    }

    /**
     * Restores the build life a given build life depends on. Only the main columns are read; the
     * child collections load when they are used.
     *
     * @param dependencyLifeId the id of the build life depended on, a build life of this DAO's kind
     * @param buildLifeId the id of the dependent build life
     * @return the build life depended on, or null if there is none with that id
     * @throws PersistenceException
     */
    public T restoreDependencyBuildLifeForBuildLife(Long dependencyLifeId, Long buildLifeId)
    throws PersistenceException {
        try {
            return restore(dependencyLifeId);
        }
        catch (PersistenceException e) {
            throw new PersistenceException("Error restoring dependency " + dependencyLifeId 
                    + " of build life " + buildLifeId, e);
        }
    }

    /**
     * Restores a build life that depends on a given build life. Only the main columns are read;
     * the child collections load when they are used.
     *
     * @param parentLifeId the id of the dependent build life, a build life of this DAO's kind
     * @param buildLifeId the id of the build life it depends on
     * @return the dependent build life, or null if there is none with that id
     * @throws PersistenceException
     */
    public T restoreParentBuildLifeForBuildLife(Long parentLifeId, Long buildLifeId)
    throws PersistenceException {
        try {
            return restore(parentLifeId);
        }
        catch (PersistenceException e) {
            throw new PersistenceException("Error restoring parent " + parentLifeId 
                    + " of build life " + buildLifeId, e);
        }
    }
}
