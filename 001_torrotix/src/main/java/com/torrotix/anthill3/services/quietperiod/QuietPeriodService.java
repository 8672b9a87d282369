package com.torrotix.anthill3.services.quietperiod;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;

/**
 * Base class for quiet period services.
 */
public abstract class QuietPeriodService {

    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************
    /**
     * Return the desired workspace date.
     *
     * @param buildRequest the build request
     * @return the quiet period result holding the workspace date and whether source
     *         changes were found.
     * @throws PersistenceException
     */
    public abstract QuietPeriodUpdateResult updateWorkspaceDate(BuildRequest buildRequest)
            throws PersistenceException;

    /**
     * Stops any quiet-period work in progress for the request. Implementations may do nothing when
     * no work is running for it.
     */
    public abstract void abort(BuildRequest request);

}
