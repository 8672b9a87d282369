package com.torrotix.anthill3.domain.integration.issues;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.BugServerFactory;
import com.torrotix.commons.util.ObjectUtil;

/**
 *  An issue tracker, linked by its name to a bug server.
 */
public class IssueTracker extends AbstractPersistent {
    private static final long serialVersionUID = 1L;

    
    
    // Attributes //////////////////////////////////////////////////////////////////////////////
    
    /** name **/
    private String name = null;


    
    // Constructors /////////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructor required by the persistence mechanism.
     */
    public IssueTracker() {
    }
    
    
    /**
     * Constructor. 
     * 
     * @param isNew Whether this is a new issue tracker.
     */
    IssueTracker(boolean isNew) {
        super(isNew);
    }

    
    
    // Attribute Accessors //////////////////////////////////////////////////////////////////////

    /**
     * Gets the value of name.
     * @return the value of name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * @param name the name.
     */
    public void setName(String name) {
        if (!ObjectUtil.isEqual(getName(), name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * @return The bug server, retrieved by a call to restore by name
     * @throws PersistenceException
     */
    public BugServer getBugServer() 
    throws PersistenceException {
    	BugServerFactory factory = BugServerFactory.getInstance();

        // The bug server is looked up by this tracker's name on every call, with no caching.
        // Renaming the tracker changes which bug server is found.
        BugServer bugServer = factory.restoreByName(getName());

        return bugServer;
    }
    
    /**
     * @return The description of this particular issue tracker
     * @throws PersistenceException
     */
    public String getDescription() 
    throws PersistenceException {
        String result = null;
        
        // Without a bug server of this name, the result is null. getServerIssueUrl below follows
        // the same rule.
        BugServer bugServer = getBugServer();
        
        if (bugServer != null) {
            result = bugServer.getIssueTrackerDescription();
        }
        
        return result;
    }
    
    
    /**
     * @return The issue URL of this particular issue tracker's bug server
     * @throws PersistenceException
     */
    public String getServerIssueUrl() 
    throws PersistenceException {
        String result = null;
        
        BugServer bugServer = getBugServer();
        
        if (bugServer != null) {
            result = bugServer.getServerIssueUrl();
        }
        
        return result;
    }
}
