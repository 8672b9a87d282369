package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.coverage.CoverageReport;
import com.torrotix.anthill3.domain.coverage.CoverageReportFactory;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

/**
 * This provides an abstraction for accessing coverage reports in scripts.
 */
public final class CoverageHelper {
    
    /**
     * Returns all the coverage reports of the current build life.
     * 
     * @return An array of coverage reports, or null if there is no current build life. 
     */
    public static CoverageReport[] getForCurrentBuildLife() {
        CoverageReport[] result = null;
        // When there is no current build life, the persistence layer is never queried and the
        // result stays null.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            try {
                // Every coverage report stored for the build life is returned, whatever its name.
                result = CoverageReportFactory.getInstance()
                                              .restoreAllForBuildLife(buildLife);
            }
            catch (PersistenceException e) {
                // The checked exception is rethrown unchecked with its cause kept, so script
                // callers do not have to declare or catch it.
                throw new PersistenceRuntimeException(e);
            }
        }

        // Null means there was no current build life. It is not the same as a build life that has
        // no reports.
        return result;
    }

    /**
     * Returns all the coverage reports of the specified build life.
     * 
     * @param buildLife Build life to get coverage reports for.  May be null.
     * @return An array of coverage reports, or null if the build life is null. 
     */
    public static CoverageReport[] getForBuildLife(BuildLife buildLife) {
        CoverageReport[] result = null;
        // Null input gives a null result and no lookup. It does not throw.
        if (buildLife != null) {
            try {
                result = CoverageReportFactory.getInstance()
                                              .restoreAllForBuildLife(buildLife);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return result;
    }
    
    /**
     * Returns all the coverage reports of the current job trace.
     *
     * @return An array of coverage reports, or null if there is no current job trace.
     */
    public static CoverageReport[] getForCurrentJobTrace() {
        CoverageReport[] result = null;
        // With no current job trace, null is returned without touching persistence.
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace != null) {
            try {
                result = CoverageReportFactory.getInstance()
                                              .restoreAllForJobTrace(jobTrace);
            }
            catch (PersistenceException e) {
                // Wrapped the same way as the build life lookups, so every helper method fails
                // with the same runtime exception type.
                throw new PersistenceRuntimeException(e);
            }
        }

        return result;
    }

    /**
     * Returns all the coverage reports of the specified job trace.
     *
     * @param jobTrace Job trace to get coverage reports for.  May be null.
     * @return An array of coverage reports, or null if the job trace is null.
     */
    public static CoverageReport[] getForJobTrace(JobTrace jobTrace) {
        CoverageReport[] result = null;
        // Null input gives a null result rather than an exception.
        if (jobTrace != null) {
            try {
                result = CoverageReportFactory.getInstance()
                                              .restoreAllForJobTrace(jobTrace);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return result;
    }


    /**
     * Constructor.
     */
    private CoverageHelper() {
        // not used
    }

}
