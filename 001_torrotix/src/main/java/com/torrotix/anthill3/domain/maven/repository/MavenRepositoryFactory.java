/*
 * Loads MavenRepository entities through the unit of work returned by UnitOfWork.getCurrent(),
 * either one by its oid or all of them sorted by name, so a caller needs such a unit of work in
 * place. The single shared factory is created when the class loads and is handed out by
 * getInstance.
 */
package com.torrotix.anthill3.domain.maven.repository;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class MavenRepositoryFactory
extends Factory {

    private static MavenRepositoryFactory instance =
        new MavenRepositoryFactory();

    /**
     * @return the singleton instance.
     */
    public static MavenRepositoryFactory getInstance() {
        return instance;
    }

    public MavenRepository restore(Long oid)
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        MavenRepository result = 
            scope.restore(MavenRepository.class, oid);

        return result;
    }

    public MavenRepository[] restoreAll()
    throws PersistenceException {

        UnitOfWork scope = UnitOfWork.getCurrent();
        Persistent[] temp = scope.restoreAll(MavenRepository.class);

        // System.arraycopy checks each element as it copies, which gives a typed array of the same
        // length; an empty restore yields an empty array.
        MavenRepository[] result = new MavenRepository[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);


        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
}
