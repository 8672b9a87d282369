/*
 * Holds one coverage report: its name, its type, nullable line, method and branch percentages, a
 * link to its job trace and a list of named coverage groups. Each setter marks the object dirty
 * before changing its field. The job trace is kept both as an object and as a Handle, so a report
 * loaded with only the handle fetches the trace on first access. The group list is built lazily:
 * it is empty for a new report and loaded through CoverageReportFactory for a stored one. Group
 * lookup, creation and removal all run that initialization first.
 */
package com.torrotix.anthill3.domain.coverage;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.persistence.collections.PersistentArrayList;

import java.util.List;

public class CoverageReport 
extends AbstractPersistent {
    
    /**
     * Cached trace object. After a restore it is null and only jobTraceHandle is filled in.
     */
    private JobTrace jobTrace;
    private Handle jobTraceHandle;
    private String name;
    private String coverageType;
    private Double linePercentage = null;
    private Double methodPercentage = null;
    private Double branchPercentage = null;
    
    /**
     * Stays null until initCoverageGroupArray runs, so accessors call that method instead of
     * reading the field directly.
     */
    protected List<CoverageGroup> groupList = null;
    
    public CoverageReport() {
        super();
    }
    
    public CoverageReport(boolean isNew) {
        super(isNew);
    }
    
    /*
     * Trace
     */
    
    /**
     * Returns the jobTrace.
     * @return Job Trace
     */
    public JobTrace getJobTrace() {
        // Dereferences the handle once and caches the result. This needs jobTraceHandle to be set,
        // either by setJobTrace or by the DAO's restore.
        if (jobTrace == null) {
            jobTrace = (JobTrace) jobTraceHandle.dereference();
        }
        return jobTrace;
    }
    
    public void setJobTrace(JobTrace jobTrace) {
    	setDirty();
        this.jobTrace = jobTrace;
        // Keeps the handle in step with the object, so both name the same trace.
        jobTraceHandle = new Handle(jobTrace);
    }
    
    /*
     * Name
     */
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
    	setDirty();
        this.name = name;
    }
    
    public String getCoverageType() {
        return this.coverageType;
    }
    
    public void setCoverageType(String coverageType) {
        setDirty();
        this.coverageType = coverageType;
    }
    
    public Double getLinePercentage() {
        return linePercentage;
    }
    
    public void setLinePercentage(Double linePercentage) {
        setDirty();
        this.linePercentage = linePercentage;
    }
    
    public Double getMethodPercentage() {
        return methodPercentage;
    }
    
    public void setMethodPercentage(Double methodPercentage) {
        setDirty();
        this.methodPercentage = methodPercentage;
    }
    
    public Double getBranchPercentage() {
        return branchPercentage;
    }
    
    public void setBranchPercentage(Double branchPercentage) {
        setDirty();
        this.branchPercentage = branchPercentage;
    }
    
    protected void initCoverageGroupArray() {
        if (groupList == null) {
            // A new report has nothing stored, so it starts with an empty list instead of
            // querying.
            if (isNew()) {
                groupList = new PersistentArrayList<CoverageGroup>();
            }
            else {
                try {
                    // Use the factory to lookup all the groups.
                    CoverageReportFactory.getInstance().restoreGroupArrayForReport(this);
                }
                catch (PersistenceException e) {
                    // Wrapped as a runtime exception so that callers such as getCoverageGroupArray
                    // need no checked exception clause.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    public synchronized CoverageGroup createCoverageGroup(String name) {
        initCoverageGroupArray();
        setDirty();

        // Names must be unique within a report because the DAO updates and deletes stored groups
        // by report id plus name.
        if (findCoverageGroup(name) != null) {
            throw new IllegalArgumentException("Coverage group already exists in this report, name must be unique to the report.");
        }
        
        CoverageGroup result = new CoverageGroup(this, name);
        groupList.add(result);
        
        return result;
    }

    public CoverageGroup[] getCoverageGroupArray() {
        initCoverageGroupArray();
        
        CoverageGroup[] result = new CoverageGroup[groupList.size()];
        // Copies the list into a right-sized array, so callers cannot change groupList through the
        // array they get back.
        groupList.toArray(result);
        return result;
    }
    
    public void removeCoverageGroup(String name) {
        initCoverageGroupArray();
        
        CoverageGroup group = findCoverageGroup(name);
        if (group != null) {
            group.delete();
            setDirty();
        }
    }
    
    public CoverageGroup findCoverageGroup(String name) {
        CoverageGroup result = null;
    
        // A null name gives null at once, without loading groups. Any other name is matched by a
        // linear scan over a copy of the list.
        if (name != null) {
            for (CoverageGroup group : getCoverageGroupArray()) {
                if (name.equals(group.getName())) {
                    result = group;
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getPreCommitPersistentArray()
     */
    public Persistent[] getPreCommitPersistentArray() {
        // Holds the job trace only when it has been set or fetched. A restored report whose trace
        // was never dereferenced gives an array without it.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(jobTrace);
        return helper.getArray();
    }
}
