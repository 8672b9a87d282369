/*
 * Holds AccuWork issue-tracker settings on top of the shared BugServer credentials, and adds one
 * issue database value. Its setter marks the object dirty only when the value really changes. The
 * settings report running client-side, and as a NoServerUrl they carry no server URL.
 */
package com.torrotix.anthill3.domain.singleton.bugs.accuwork;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.commons.util.ObjectUtil;

public class AccuWorkSettings extends BugServer implements NoServerUrl {

    private static final long serialVersionUID = 0L;
    
    
    /**
     * Defaults to a "${gvy:...}" expression string stored as-is; nothing in this class evaluates
     * it.
     */
    private String issueDB = "${gvy:SourceConfigLookup.current.repository.depot}";
    
    
    public AccuWorkSettings() {
        
    }
    
    /**
     * Package-private so the XML marshaller can rebuild stored settings with isNew set to false.
     */
    AccuWorkSettings(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return the issueDB
     */
    public String getIssueDB() {
        return issueDB;
    }

    /**
     * @param issueDB the issueDB to set
     */
    public void setIssueDB(String issueDB) {
        if (!ObjectUtil.isEqual(this.issueDB, issueDB)) {
            this.setDirty();
            this.issueDB = issueDB;
        }
    }

    
    @Override
    public String toString() {
        String s = "AccuWorkSettings [";
        s += " issueDB: " + getIssueDB();
        s += " userName: " + getUsername();
        // A fixed mask always stands in for the password, whatever its value, including null.
        s += " password: ****";
        s += "]";
        return s;
    }


    @Override
    public String getIssueTrackerName() {
        return "AccuWork";
    }
    
    @Override
    public boolean isRunServerSide() {
        return false;
    }
}
