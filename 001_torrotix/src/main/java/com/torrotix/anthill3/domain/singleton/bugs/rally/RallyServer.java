/*
 * Rally issue-tracker settings object built on BugServer. It exposes the inherited server URL and
 * username under the alternate property names baseUrl and userName, reports a fixed tracker name,
 * says it runs server side, and compares instances by persistent id.
 */
package com.torrotix.anthill3.domain.singleton.bugs.rally;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

public class RallyServer extends BugServer {
    
    public RallyServer() {
        // do nothing
    }
    
    public RallyServer(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Alias for the inherited server URL, so baseUrl and serverUrl always read and write the same
     * value.
     */
    public String getBaseUrl() {
        return this.getServerUrl();
    }
    
    public void setBaseUrl(String host) {
        this.setServerUrl(host);
    }
    
    /**
     * Note the case difference: getUserName here simply delegates to the inherited getUsername.
     */
    public String getUserName() {
        return getUsername();
    }
    
    public void setUserName(String userName) {
        setUsername(userName);
    }
    
    /**
     * Two Rally servers are equal only when this one has a non-null id that equals the other's id.
     * With a null id, the result is false for every argument, including this same object. Any
     * non-RallyServer argument also gives false.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof RallyServer) {
            RallyServer compare = (RallyServer) o;
            if (getId() != null && getId().equals(compare.getId()) ) {
                result = true;
            }
        }
        return result;
    }    

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#getIssueTrackerName()
     */
    public String getIssueTrackerName() {
        return "Rally";
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#isRunServerSide()
     */
    public boolean isRunServerSide() {
        return true;
    }
    
    private static final long serialVersionUID = 317989802694566438L;
}
