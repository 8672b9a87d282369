/*
 * Persistent value object holding the parameters of a preflight build: the requesting user, the
 * developer host and port to build against, and a thread count. The four-argument constructor
 * creates a new object, while the boolean constructor lets the caller mark it as new or existing.
 * Each setter compares the old and new values with ObjectUtil.isEqual. It calls setDirty and
 * assigns only when they differ, so setting the current value again leaves the dirty state as it
 * was.
 */
package com.torrotix.anthill3.domain.preflight;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.ObjectUtil;

public class PreflightBuildParams extends AbstractPersistent {
    private static final long serialVersionUID = -3848950349742603132L;

    /**
     * May stay null, in which case toString reports only the class name.
     */
    protected User user = null; // requesting user
    
    // to build against
    protected String devHost; // may be ip addr
    /**
     * Zero until set when the object is built through the boolean constructor, as is maxThreads.
     */
    protected int devPort;
    
    protected int maxThreads; // # of threads

    /**
     * @param isNew
     */
    public PreflightBuildParams(boolean isNew) {
        super(isNew);
    }

    /**
     * @param user
     * @param devHost
     * @param devPort
     * @param maxThreads
     */
    public PreflightBuildParams(User user, String devHost, int devPort, int maxThreads) {
        // Passes true, so objects built from explicit values start out as new.
        super(true);
        
        this.user = user;
        this.devHost = devHost;
        this.devPort = devPort;
        this.maxThreads = maxThreads;
    }

    /**
     * @return user
     */
    public User getUser() {
        return user;
    }

    /**
     * @return devHost
     */
    public String getDevHost() {
        return devHost;
    }
    
    /**
     * @return devPort
     */
    public int getDevPort() {
        return devPort;
    }
    
    /**
     * @return maxThreads
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    @Override
    public String toString() {
        // Example: host devbox, port 7000, 4 threads and a user named tester give
        // "PreflightBuildParams: devbox:7000, threads: 4, requested by tester".
        if (user != null) {
            return getClass().getSimpleName() + ": " + devHost + ":"
                    + devPort + ", " + "threads: " + maxThreads + ", requested by "
                    + user.getName();
        }
        else {
            return getClass().getSimpleName();
        }
    }

    /** 
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getMaterializedReferenceArray()
     */
    @Override
    public Persistent[] getMaterializedReferenceArray() {
        // Returns null here, so no referenced persistent objects, the user included, are reported
        // by this method.
        return null;
    }
    
    /** 
     * @param user
     */
    public void setUser(User user) {
        if (!ObjectUtil.isEqual(this.user, user)) {
            setDirty();
            
            this.user = user;
        }
    }

    /** 
     * @param devHost
     */
    public void setDevHost(String devHost) {
        if (!ObjectUtil.isEqual(this.devHost, devHost)) {
            setDirty();
            
            this.devHost = devHost;
        }
    }

    /** 
     * @param devPort
     */
    public void setDevPort(int devPort) {
        // The ints are boxed for ObjectUtil.isEqual; setting 7000 when the port is already 7000
        // skips both setDirty and the assignment.
        if (!ObjectUtil.isEqual(this.devPort, devPort)) {
            setDirty();
            
            this.devPort = devPort;
        }
    }

    /**
     * @param maxThreads
     */
    public void setMaxThreads(int maxThreads) {
        if (!ObjectUtil.isEqual(this.maxThreads, maxThreads)) {
            setDirty();
            
            this.maxThreads = maxThreads;
        }
    }
}
