/*
 * TFS issue-tracker settings built on BugServer that runs client side rather than server side. It
 * adds a TFS version that may only take a value from a fixed, sorted list of supported versions.
 * Setting the version marks the object dirty only when the value actually changes.
 */
package com.torrotix.anthill3.domain.singleton.bugs.tfs;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.WithoutCredentials;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Arrays;

/**
 * Object that represents a TFS server.
 */
public class TfsServer extends BugServer implements WithoutCredentials {
    public TfsServer() {
    }
    
    public TfsServer(boolean isNew) {
        super(isNew);
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#getIssueTrackerName()
     */
    public String getIssueTrackerName() {
        return "TFS";
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#isRunServerSide()
     */
    public boolean isRunServerSide() {
        // Unlike the Rally and TeamTrack servers, this one reports false here.
        return false;
    }
    
    
    public String getTfsVersion() {
        return tfsVersion;
    }


    /**
     * @param tfsVersion one of the supported TFS versions
     */
    public void setTfsVersion(String tfsVersion) { 
        // Binary search works only because the supported list is sorted. For example, "2010" is
        // found at index 2, while "2009" gives a negative insertion point and is rejected. A null
        // argument makes String.compareTo throw NullPointerException before the check completes.
        if (Arrays.binarySearch(getTfsVersionsSupported(), tfsVersion) < 0) {
            throw new IllegalArgumentException(tfsVersion + " is not an acceptable TFS version");
        }
        // Validation comes first, so a rejected value never marks the object dirty. Setting the
        // current value again, such as "2008" on a default object, changes nothing.
        if (!ObjectUtil.isEqual(this.tfsVersion, tfsVersion)) {
            setDirty();
            this.tfsVersion = tfsVersion;
        }
    }
    
    
    public String[] getTfsVersionsSupported() {
        // A copy is returned so callers cannot reorder or change the shared array that the binary
        // search depends on.
        return TFS_VERSIONS_SUPPORTED.clone();
    }

    
    private static final long serialVersionUID = 1L;
    
    /** Supported TFS versions, kept sorted for binary search */
    private static final String[] TFS_VERSIONS_SUPPORTED = new String[] {
        "2005",
        "2008",
        "2010",
        "2012",
    };

    /** Default TFS version: 2008 */
    private static final String DEFAULT_TFS_VERSION = "2008";
    
    
    /**
     * Initialised to the default, so it holds "2008" until a setter or unmarshalled data replaces
     * it.
     */
    protected String tfsVersion = DEFAULT_TFS_VERSION;
}
