package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.Session;
import com.torrotix.commons.service.ClassServiceProducer;
import com.torrotix.commons.service.ClassServicesConfiguration;
import com.torrotix.commons.service.ClassServicesConfigurationLoader;

import java.util.Date;
import java.util.List;

/**
 * Base class for the revision check job delegates of the source configs.
 * 
 * The static factory method createDelegate returns the specific implementation
 * of the delegate registered for the profile's source config.
 */
public abstract class RevisionCheckJobDelegate extends JobDelegate {

    /**
     * Key of the job trace property. FileSystemJobDelegate stores the quiet period end time under
     * it, as milliseconds in text.
     */
    public static final String JOB_RESULT = "job-result";

    
    private BuildProfile profile;
    private long quietPeriod;
    private Date startDate;
    private Date workspaceDate;
    /**
     * Epoch milliseconds of the newest change seen. It starts at zero, and the subclasses shown
     * only ever raise it.
     */
    private long latestChangeTime;
    private long timeout;
    
    
    /**
     * Looks up the delegate registered for the runtime class of the profile's source config, then
     * binds the profile to it. A null profile or a null source config throws
     * IllegalArgumentException.
     */
    public static RevisionCheckJobDelegate createDelegate(BuildProfile profile) {
        
        if (profile == null) {
            throw new IllegalArgumentException("Build Profile is null!");
        }
        
        if (profile.getSourceConfig() == null) {
            throw new IllegalArgumentException("No Source-Config found for this originating-workflow!");
        }

        
        ClassServicesConfigurationLoader serviceLoader = ClassServicesConfigurationLoader.getInstance();
        ClassServicesConfiguration config = serviceLoader.findConfiguration(profile.getSourceConfig().getClass());
        ClassServiceProducer producer = config.getProducer(RevisionCheckJobDelegate.class);
        
        // The profile is set on the returned delegate before it is returned, so getProfile is
        // never null on a delegate from this method.
        RevisionCheckJobDelegate result = (RevisionCheckJobDelegate) producer.getService();
        result.setProfile(profile);
        
        return result;
    }


    /**
     * @return Returns the profile.
     */
    public BuildProfile getProfile() {

        return profile;
    }


    /**
     * @param profile The profile to set.
     */
    public void setProfile(BuildProfile profile) {

        this.profile = profile;
    }


    /**
     * @return Returns the quietPeriod.
     */
    public long getQuietPeriod() {

        return quietPeriod;
    }


    /**
     * @param quietPeriod The quietPeriod to set.
     */
    public void setQuietPeriod(long quietPeriod) {

        this.quietPeriod = quietPeriod;
    }


    /**
     * @return Returns the startDate.
     */
    public Date getStartDate() {

        // Returns a copy, so callers cannot change the stored date.
        return (startDate == null) ? null : (Date) startDate.clone();
    }


    /**
     * @param startDate The startDate to set.
     */
    public void setStartDate(Date startDate) {

        // Stores a copy, so later changes to the argument's Date do not affect this delegate.
        this.startDate = (startDate == null) ? null : (Date) startDate.clone();
    }


    /**
     * @return Returns the latestChangeTime.
     */
    public long getLatestChangeTime() {

        return latestChangeTime;
    }


    /**
     * @param latestChangeTime The latestChangeTime to set.
     */
    public void setLatestChangeTime(long latestChangeTime) {

        this.latestChangeTime = latestChangeTime;
    }


    /**
     * @return Returns the workspaceDate.
     */
    public Date getWorkspaceDate() {

        // Returns a copy, so callers cannot change the stored date.
        return (workspaceDate == null) ? null : (Date) workspaceDate.clone();
    }


    /**
     * @param workspaceDate The workspaceDate to set.
     */
    public void setWorkspaceDate(Date workspaceDate) {

        // Stores a copy, so later changes to the argument's Date do not affect this delegate.
        this.workspaceDate = (workspaceDate == null) ? null : (Date) workspaceDate.clone();
    }
    
    /**
     * @return Returns the timeout.
     */
    public long getTimeout() {

        return timeout;
    }


    /**
     * @param timeout The timeout to set.
     */
    public void setTimeout(long timeout) {

        this.timeout = timeout;
    }
    
    /**
     * Check if there are any revisions
     * 
     * @param session
     * @param sourceConfig
     * @return boolean if there are any revisions
     */
    abstract protected boolean areThereAnyRevisions(Session session, SourceConfig sourceConfig);


    /**
     * Children should implement this to add their job/source config specific steps
     * @param stepList
     */
    protected abstract void includeAdditionalSteps(List<StepConfig> stepList);
    
    /**
     * Does nothing by default. PerforceJobDelegate overrides it to remove a clientspec created
     * from a template.
     */
    protected void includeFinalSteps(List<StepConfig> stepList) {
    }


}
