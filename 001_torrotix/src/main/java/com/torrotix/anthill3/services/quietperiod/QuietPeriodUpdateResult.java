/*
 * Carries the outcome of a quiet period check: the chosen workspace date, whether source changes
 * were found, and log text built up one line at a time.
 */
package com.torrotix.anthill3.services.quietperiod;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Result wrapper for the use with {@link QuietPeriodService#updateWorkspaceDate(com.torrotix.anthill3.domain.buildrequest.BuildRequest)}.
 */
public class QuietPeriodUpdateResult {
    
    private Date quietPeriodDate;
    private boolean sourceChangeFound;
    private StringBuilder sb = new StringBuilder();
    
    public Date getQuietPeriodDate() {
        // Returns a copy of the stored date; a null date stays null.
        return ObjectUtils.clone(quietPeriodDate);
    }

    public void setQuietPeriodDate(Date quietPeriodDate) {
        // Stores the reference as given, without copying it.
        this.quietPeriodDate = quietPeriodDate;
    }

    public boolean isSourceChangeFound() {
        return sourceChangeFound;
    }

    public void setSourceChangeFound(boolean sourceChangeFound) {
        this.sourceChangeFound = sourceChangeFound;
    }

    public String getLogMessage() {
        return sb.toString();
    }
    
    public void logMessage(String s) {
        // Each message is followed by a newline. Logging "a" then "b" gives "a\nb\n".
        sb.append(s).append("\n");
    }
}
