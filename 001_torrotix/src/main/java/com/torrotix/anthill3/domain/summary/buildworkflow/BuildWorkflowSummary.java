/*
 * Holds a persistent snapshot of one workflow run on a build life, flattened into ids, names,
 * dates, counts and a result indicator. Both public constructors pass a workflow case and its
 * build life to populateSummaryInfo. That method copies fields from the case and its request, then
 * totals test reports, issues and change sets loaded through their factories. It also sets the
 * result indicator by comparing this run's status with the originating workflow of the previous
 * build life. Getters mostly return stored values; dates are copied on the way in and out, and
 * duration and requester are computed on first use into transient fields that serialization skips.
 */
package com.torrotix.anthill3.domain.summary.buildworkflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueFactory;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSet;
import com.torrotix.anthill3.domain.repository.RepositoryChangeSetFactory;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.test.TestReport;
import com.torrotix.anthill3.domain.test.TestReportFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.commons.util.Duration;

import java.util.Date;

public class BuildWorkflowSummary extends AbstractPersistent {
    private static final long serialVersionUID = 2L;
    
    // Result indicator values
    public static final int CONTINUED_SUCCESS = 1;
    public static final int CONTINUED_FAILURE = 2;
    public static final int NEW_SUCCESS = 3;
    public static final int NEW_FAILURE = 4;
    /**
     * FIRST_* is chosen only when the build life has no previous build life; NEW_* marks a change
     * of outcome from the previous run, and CONTINUED_* marks the same outcome.
     */
    public static final int FIRST_SUCCESS = 5;
    public static final int FIRST_FAILURE = 6;
    
    protected Long buildLifeId;
    protected Long projectId;
    protected Long profileId;
    protected Long workflowId;
    protected Long caseId;
    protected Long userId;
    /**
     * These are written only through the setters below, which store copies, so callers cannot
     * change the stored dates afterwards.
     */
    private Date startDate;
    private Date endDate;
    protected Long environmentId;
    protected WorkflowStatusEnum status;
    protected Long requestId;
    protected RequestSourceEnum requestSource;
    protected Handle requesterHandle;
    protected int numberOfTests;
    protected int numberOfSuccesses;
    protected int numberOfIssues;
    protected int numberOfChanges;
    protected int numberOfFilesChanged;
    protected int resultIndicator;
    
    protected String projectName;
    
    protected String workflowName;
    
    protected String latestStamp;
    
    protected boolean buildLifeActive;
    
    
    /**
     * These are caches filled on first access; being transient, they start null again after
     * deserialization and are rebuilt.
     */
    private transient Persistent requester;
    private transient String duration;

    /**
     * The factory uses this to build an empty summary for a profile that never ran, so every field
     * it does not set stays null or zero.
     */
    protected BuildWorkflowSummary() {
        super(false);
    }
    
    public BuildWorkflowSummary(BuildLife buildLife) {
        WorkflowCase wcase = buildLife.getOriginatingWorkflow();
        populateSummaryInfo(wcase, buildLife);
    }
    
    public BuildWorkflowSummary(WorkflowCase wcase) {
        BuildLife buildLife = wcase.getBuildLife();
        populateSummaryInfo(wcase, buildLife);
    }
    
    private void populateSummaryInfo(WorkflowCase wcase, BuildLife buildLife) {
        this.buildLifeId = buildLife.getId();
        this.projectId = wcase.getProject().getId();
        this.projectName = wcase.getProject().getName();
        BuildProfile profile = buildLife.getProfile();
        this.profileId = profile.getId();
        this.workflowId = wcase.getWorkflow().getId();
        this.workflowName = wcase.getWorkflow().getName();
        this.caseId = wcase.getId();
        
        BuildRequest request = wcase.getRequest();

        // A request without a user leaves userId null.
        User user = request.getUser();
        if (user != null) {
            userId = user.getId();
        }
        
        setStartDate(wcase.getStartDate());
        setEndDate(wcase.getEndDate());
        this.environmentId = wcase.getServerGroup().getId();
        this.status = wcase.getStatus();
        this.requestId = request.getId();
        this.requestSource = request.getRequestSource();
        // Only a handle to the requester is stored; getRequester resolves it on demand.
        this.requesterHandle = Handle.valueOf(request.getRequester());
        
        this.numberOfTests = 0;
        this.numberOfSuccesses = 0;
        this.latestStamp = buildLife.getLatestStampValue();
        this.buildLifeActive = buildLife.isActive();
        
        // Totals are summed over every test report of the build life, e.g. reports of 10 tests/8
        // passed and 5/5 give 15 tests and 13 successes.
        try {
            TestReport[] tests = TestReportFactory.getInstance().restoreAllForBuildLife(buildLife);
            for(TestReport test:tests) {
                numberOfTests += test.getNumberOfTests();
                numberOfSuccesses += test.getNumberOfSuccesses();
            }
        }
        catch (PersistenceException e) {
            // Wrapping the checked exception lets the constructors avoid declaring
            // PersistenceException.
            throw new PersistenceRuntimeException(e);
        }
        
        this.numberOfIssues = 0;
        try {
            Issue[] issues = IssueFactory.getInstance().restoreAllForBuildLife(buildLife);
            numberOfIssues = issues.length;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        this.numberOfChanges = 0;
        this.numberOfFilesChanged = 0;
        try {
            RepositoryChangeSet[] changeSets = RepositoryChangeSetFactory
                    .getInstance().restoreAllForBuildLife(buildLife);
            // Change sets and files are counted differently: two change sets touching 3 and 4
            // files give numberOfChanges 2 and numberOfFilesChanged 7.
            for (RepositoryChangeSet changeSet : changeSets) {
                numberOfFilesChanged += changeSet.getFilesChanged();
            }

            numberOfChanges = changeSets.length;
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        BuildLife prevBuildLife = buildLife.getPrevBuildLife();
        // A null status counts as a failure in every branch below.
        if (prevBuildLife == null) {
            if (status != null && status.isSuccess()) {
                resultIndicator = FIRST_SUCCESS;
            }
            else {
                resultIndicator = FIRST_FAILURE;
            }
        }
        else {
            WorkflowCase prevWorkflow = 
                    prevBuildLife.getOriginatingWorkflow();
            if (prevWorkflow != null) {
                // A null previous status counts as not successful, so a successful run after it
                // becomes NEW_SUCCESS.
                WorkflowStatusEnum prevStatus = 
                        prevBuildLife.getOriginatingWorkflow().getStatus();
                if (status != null && status.isSuccess()) {
                    if (prevStatus != null && prevStatus.isSuccess()) {
                        resultIndicator = CONTINUED_SUCCESS;
                    }
                    else {
                        resultIndicator = NEW_SUCCESS;
                    }
                }
                else {
                    if (prevStatus != null && prevStatus.isSuccess()) {
                        resultIndicator = NEW_FAILURE;
                    }
                    else {
                        resultIndicator = CONTINUED_FAILURE;
                    }
                }
            }
            else {
                // If the previous build life has no originating workflow, there is nothing to
                // continue from, so the outcome is reported as NEW_SUCCESS or NEW_FAILURE.
                if (status != null && status.isSuccess()) {
                    resultIndicator = NEW_SUCCESS;
                }
                else {
                    resultIndicator = NEW_FAILURE;
                }
            }
        }
    }
    
    /**
     * @return Returns the buildLifeId.
     */
    public Long getBuildLifeId() {
        return buildLifeId;
    }

    /**
     * @return the buildLifeActive
     */
    public boolean isBuildLifeActive() {
        return buildLifeActive;
    }

    /**
     * @return Returns the projectId.
     */
    public Long getProjectId() {
        return projectId;
    }

    /**
     * @return Returns the projectName.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * @return Returns the caseId.
     */
    public Long getCaseId() {
        return caseId;
    }

    /**
     * @return Returns the workflowId.
     */
    public Long getWorkflowId() {
        return workflowId;
    }
    
    /**
     * @return Returns the workflowName.
     */
    public String getWorkflowName() {
        return workflowName;
    }
    
    public String getLatestStamp() {
    	// A build life without a stamp yields an empty string, never null.
    	String result;
    	result = this.latestStamp;
    	if (this.latestStamp == null) {
    		result = "";
    	}
    	return result;
    }

    /**
     * @return Returns the status.
     */
    public WorkflowStatusEnum getStatus() {
        return status;
    }
    
    public String getStatusColor() {
        // Returns null when no status was recorded.
        String color = null;
        if (status != null) {
            color = status.getColor();
        }
        
        return color;
    }
    
    /**
     * @return Returns the startDate.
     */
    public Date getStartDate() {
        // Returns a copy so changes made by the caller do not reach the stored date.
        return this.startDate == null ? null : (Date)startDate.clone();
    }

    /**
     * @return Returns the endDate.
     */
    public Date getEndDate() {
        return this.endDate == null ? null : (Date)endDate.clone();
    }
    
    public String getDuration() {
        // The value is computed once and cached. If the run has no end date, it is measured up to
        // the moment of the first call, and later calls keep returning that frozen value. A null
        // start date gives a duration of zero.
        if (duration == null) {
            long millis = startDate == null ? 0 : (endDate == null ? (new Date()).getTime() - startDate.getTime() : 
                endDate.getTime() - startDate.getTime());
            
            Duration temp = new Duration(millis);
            duration =  temp.getLeastUnit(true, false);
        }
        
        return duration;
    }
    

    /**
     * @param endDate The endDate to set.
     */
    protected void setEndDate(Date endDate) {
        this.endDate = endDate == null ? null : (Date)endDate.clone();
    }
    
    /**
     * @param startDate The startDate to set.
     */
    protected void setStartDate(Date startDate) {
        this.startDate = startDate == null ? null : (Date)startDate.clone();
    }
    
    /**
     * @return Returns the requestSource.
     */
    public RequestSourceEnum getRequestSource() {
        return requestSource;
    }
    
    /**
     * @return Returns the requester.
     */
    public Persistent getRequester() {
        if (requester == null) {
            // The handle is dereferenced once, and the result is kept for later calls.
            requester = requesterHandle.dereference();
        }
        return requester;
    }
    
    /**
     * @return Returns the numberOfTests.
     */
    public int getNumberOfTests() {
        return numberOfTests;
    }
    
    /**
     * @return Returns the numberOfSuccesses.
     */
    public int getNumberOfSuccesses() {
        return numberOfSuccesses;
    }
    
    /**
     * @return the percent of tests succeeded
     */
    public int getTestSuccessPercent() {
        int percent = 0;
        
        // Integer division truncates, e.g. 2 successes of 3 tests gives 66, not 67.
        if (numberOfTests > 0 && numberOfSuccesses > 0) {
            percent = numberOfSuccesses * 100 / numberOfTests;
        }
        
        return percent;
    }
    
    /**
     * @return the percent of tests failed
     */
    public int getTestFailPercent() {
        int percent = 0;
        
        if (numberOfTests > 0) {
            // Derived as the complement of the truncated success percent, so 2 of 3 gives 34 and
            // the two percents always add up to 100 when tests exist. With tests but no successes
            // this returns 100.
            percent = 100 - getTestSuccessPercent();
        }
        
        return percent;
    }
    
    /**
     * @return Returns the numberOfIssues.
     */
    public int getNumberOfIssues() {
        return numberOfIssues;
    }
    
    /**
     * @return Returns the numberOfChanges.
     */
    public int getNumberOfChanges() {
        return numberOfChanges;
    }
    
    /**
     * @return Returns the numberOfFilesChanged.
     */
    public int getNumberOfFilesChanged() {
        return numberOfFilesChanged;
    }
    
    /**
     * @return Returns the resultIndicator.
     */
    public int getResultIndicator() {
        return resultIndicator;
    }
}
