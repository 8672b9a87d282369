/*
 * Server-side half of the unit-of-work remoting service, registered under the shared service name.
 * Restore, restore-all and delegate requests pass unchanged to the unit of work returned by
 * UnitOfWork.getCurrent(), and the result goes back as is. getCommitResponse condenses a commit
 * request into plain id and version arrays, so the client does not receive whole objects back. The
 * User argument each operation takes is not read by these bodies.
 */
package com.torrotix.anthill3.persistence.remoting.devilfish;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.common.CommitRequest;
import com.torrotix.anthill3.persistence.remoting.common.CommitResponse;
import com.torrotix.devilfish.server.Service;

import org.apache.log4j.Logger;

public class RemoteUnitOfWorkService implements Service {
    /**
     * Logger
     */
    private static Logger log = Logger.getLogger(RemoteUnitOfWorkService.class);

    /**
     * Constructor
     */
    public RemoteUnitOfWorkService() {
    }

    @Override
    public String getServiceName() {
        // Must equal the name the client writes first on each connection, which is why both sides
        // read it from the same constants interface.
        return RemoteUnitOfWorkServiceConstants.SERVICE_NAME;
    }

    /**
     * Builds a response holding the ids of the new objects and the versions of the updated objects.
     */
    public CommitResponse getCommitResponse(CommitRequest request) {
        // Works from the objects in the request as they stand when called, so ids and versions
        // reflect whatever the commit has already applied to them.
        CommitResponse result = null;

        Persistent[] newArray = request.getNewArray();
        Persistent[] updatedArray = request.getUpdatedArray();

        // The output arrays are parallel to the request arrays: index i of idArray belongs to
        // newArray[i]. For example, new objects with ids 7 and 9 plus one updated object at
        // version 3 give {7, 9} and {3}. Both request arrays must be non-null because their
        // lengths are read, while empty arrays give empty results.
        Long[] idArray = new Long[newArray.length];
        long[] verArray = new long[updatedArray.length];

        for (int i = 0; i < newArray.length; i++) {
            idArray[i] = newArray[i].getId();
        }

        for (int i = 0; i < updatedArray.length; i++) {
            verArray[i] = updatedArray[i].getVer();
        }

        result = new CommitResponse(idArray, verArray);

        return result;
    }

    public Persistent restore(User user, Class clazz, Long id) throws PersistenceException {
        Persistent result = null;

        // The unit of work is looked up on every call rather than held in a field, so each request
        // uses whichever one is current at that moment.
        result = UnitOfWork.getCurrent().restore(clazz, id);

        return result;
    }

    public Persistent[] restoreAll(User user, Class clazz) throws PersistenceException {
        Persistent[] result = null;

        result = UnitOfWork.getCurrent().restoreAll(clazz);

        return result;
    }

    public Object executeDelegate(User user, Delegate delegate) throws PersistenceException {
        Object result = null;

        result = UnitOfWork.getCurrent().executeDelegate(delegate);

        return result;
    }
}
