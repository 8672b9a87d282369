/*
 * Restores coverage reports from persistence for a job trace or a build life, and loads a report's
 * groups on demand. Each query runs as a delegate in the current unit of work. One shared instance
 * serves all callers.
 */
package com.torrotix.anthill3.domain.coverage;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.List;

/**
 * Factory for coverage reports and their groups.
 */
public class CoverageReportFactory extends Factory {

    private static CoverageReportFactory instance = new CoverageReportFactory();

    public static CoverageReportFactory getInstance() {
        return instance;
    }

    protected CoverageReportFactory() {
    }

    public CoverageReport[] restoreAllForJobTrace(JobTrace jobTrace) throws PersistenceException {
        // An object without an id has not been stored yet, so no stored report can refer to it; an
        // empty array is returned without running a query.
        if (jobTrace.getId() == null) {
            return new CoverageReport[0];
        }
        GenericDelegate delegate = new GenericDelegate(CoverageReport.class, 
                "restoreAllForJobTrace", new Class[] { Long.class }, jobTrace.getId());
        return (CoverageReport[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    public CoverageReport[] restoreAllForBuildLife(BuildLife buildLife) throws PersistenceException {
        if (buildLife.getId() == null) {
            return new CoverageReport[0];
        }
        GenericDelegate delegate = new GenericDelegate(CoverageReport.class, 
                "restoreAllForBuildLife", new Class[] { Long.class }, buildLife.getId());
        return (CoverageReport[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }

    /**
     * Loads the groups of a stored report into it, each owned by the report.
     */
    void restoreGroupArrayForReport(CoverageReport report) throws PersistenceException {
        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(CoverageReport.class,
                "restoreGroupArrayForReport", new Class[] { Long.class }, report.getId());
        List<CoverageGroup> groups = (List<CoverageGroup>) UnitOfWork.getCurrent().executeDelegate(delegate);
        // Each group is made owned by the report before the list is installed, so that
        // CoverageGroup.delete() can find the report and remove itself from this same list.
        for (CoverageGroup group : groups) {
            group.setOwner(report);
        }
        report.groupList = groups;
    }
}
