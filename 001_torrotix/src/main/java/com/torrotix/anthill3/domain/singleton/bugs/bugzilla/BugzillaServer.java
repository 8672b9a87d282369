/*
 * Bugzilla bug-server settings that expose the BugServer username under a second userName
 * property. They add an optional certificate-check flag, which marks the object dirty only when it
 * changes. Unlike the AccuWork and ClearQuest settings, these report running server-side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.bugzilla;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.commons.util.ObjectUtil;

public class BugzillaServer extends BugServer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Boolean rather than boolean, so null records that the flag was never set.
	 */
	private Boolean noCheckCertificate = null;
    
	
    public BugzillaServer() {}
    
    public BugzillaServer(boolean isNew) {
        super(isNew);
    }


    
    /**
     * @return the userName
     */
    public String getUserName() {
        // An alias over the inherited username, so the userName and username properties read and
        // write the same value.
        return getUsername();
    }
    
    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        setUsername(userName);
    }

    /**
     * @return the noCheckCertificate
     */
    public Boolean getNoCheckCertificate() {
    	return noCheckCertificate;
    }

    /**
     * @param newNoCheckCertificate the noCheckCertificate to set
     */
    public void setNoCheckCertificate(Boolean newNoCheckCertificate) {
        if (!ObjectUtil.isEqual(this.noCheckCertificate, newNoCheckCertificate)) {
            this.setDirty();
            this.noCheckCertificate = newNoCheckCertificate;
        }
    }
    
    
    @Override
    public String getIssueTrackerName() {
        return "BUGZILLA";
    }


    @Override
    public boolean isRunServerSide() {
        return true;
    }
}
