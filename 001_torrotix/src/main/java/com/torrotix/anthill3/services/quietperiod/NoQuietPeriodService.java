package com.torrotix.anthill3.services.quietperiod;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;

import java.util.Date;

/**
 * Quiet period service that skips the quiet period
 */
public class NoQuietPeriodService extends QuietPeriodService {

    //**********************************************************************************************
    // Class Data
    //**********************************************************************************************
    private static NoQuietPeriodService instance = new NoQuietPeriodService();

    //**********************************************************************************************
    // Class Methods
    //**********************************************************************************************

    /**
     * @return this singleton instance
     */
    public static NoQuietPeriodService getInstance() {
        // Eagerly created singleton shared by all callers.
        return instance;
    }


    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************
    /**
     * Hide singleton constructor.
     */
    private NoQuietPeriodService() {
        super();
    }

    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    /**
     * Skips the quiet period: uses the current date and marks source changes as found
     *
     * @param buildRequest the build request
     * @return the result with the current date
     */
    @Override
    public QuietPeriodUpdateResult updateWorkspaceDate(BuildRequest buildRequest) {
        // Always reports the current time and a source change. The build therefore proceeds at
        // once, with no revision check job and no waiting.
        QuietPeriodUpdateResult result = new QuietPeriodUpdateResult();
        result.setQuietPeriodDate(new Date());
        result.setSourceChangeFound(true);
        // This message is what the result's log shows for a skipped quiet period.
        result.logMessage("Skipping Quiet Period");
        return result;
    }

    /**
     * There is nothing to abort, because updateWorkspaceDate never starts a job.
     */
    @Override
    public void abort(BuildRequest request) {
    }

}
