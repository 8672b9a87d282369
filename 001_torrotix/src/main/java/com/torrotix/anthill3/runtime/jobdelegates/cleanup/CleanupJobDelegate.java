/*
 * Cleans up one project inside the current unit of work. It first runs a build-life cleanup step
 * for each of the project's build profiles, then a misc-job cleanup and a build-request cleanup,
 * each bounded by a cutoff date derived from an expiry in days taken from the cleanup config.
 * Every step runs through ignoreFailuresExecuteStep, so an ordinary step failure is logged and the
 * next step still runs, while abort and suspend exceptions propagate out. Anything that escapes is
 * caught, cancels the unit of work, is reported to the exception service and rethrown; the finally
 * block commits either way.
 */
package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupBuildLifesStep;
import com.torrotix.anthill3.step.cleanup.CleanupMiscJobsStep;
import com.torrotix.anthill3.step.cleanup.CleanupRequestsStep;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This job delegate cleans up all build life, misc jobs and build requests based on given a 
 * project.
 */
@Deprecated
public class CleanupJobDelegate extends BaseCleanupJobDelegate {
    /*
     * Fields
     */
    private static final Logger log = Logger.getLogger(CleanupJobDelegate.class);
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000. The 1000L literal makes the whole product, and every
     * expiry times this constant, long arithmetic, so large day counts do not overflow int.
     */
    private static final long MS_PER_DAY = 1000L * 60 * 60 * 24;
    private static final String UTF8_ELLIPSIS = "\u2026";

    /*
     * Constructors
     */
    public CleanupJobDelegate(CleanupConfig cleanupConfig, Project project) {
        this.cleanupConfig = cleanupConfig;
        this.project = project;
    }

    /*
     * Properties
     */
    private CleanupConfig cleanupConfig = null;
    @Override
    public void perform() throws Throwable {
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            BuildProfileFactory profileFactory = BuildProfileFactory.getInstance();
            BuildProfile[] profileArray = profileFactory.restoreAllForProject(project);

            // One profile's failing step does not stop the loop, because ignoreFailuresExecuteStep
            // logs and swallows everything except abort and suspend.
            for (BuildProfile element : profileArray) {
                // delete build lives per profile.
                CleanupBuildLifesStep deleteBuildLifeStep =
                    new CleanupBuildLifesStep(cleanupConfig, element);
                String name = element.getWorkflowNamedHandle().getName();
                final String PREFIX = "Cleanup Build Lives From \"";
                final String SUFFIX = "\"";
                int paddingLen = PREFIX.length() + SUFFIX.length();
                // Keeps the full step label within 250 characters. The prefix is 26 characters and
                // the suffix 1, so the name is cut to at most 223 characters, with its middle
                // replaced by the ellipsis when it is longer.
                name = StringUtils.abbreviateMiddle(name, UTF8_ELLIPSIS, 250-paddingLen);
                ignoreFailuresExecuteStep(log, deleteBuildLifeStep, PREFIX+name+SUFFIX);
            }

            // The time is read once, so both cutoffs below are measured from the same instant.
            long nowMillis = System.currentTimeMillis();
            // Integer.MAX_VALUE is treated as never expire; the subtraction below is not attempted
            // for it.
            if (cleanupConfig.getMiscExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Misc Job Cleanup: never cleanup");
            } else {
                // With an expiry of 30 days the cutoff is now minus 30 * 86,400,000 =
                // 2,592,000,000 ms, exactly 30 days earlier.
                long safeDateMillis = nowMillis - (cleanupConfig.getMiscExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis);
                // delete misc jobs
                CleanupMiscJobsStep cleanupMiscJobsStep = new CleanupMiscJobsStep(project, safeDate);
                ignoreFailuresExecuteStep(log, cleanupMiscJobsStep, "Delete Miscellaneous Jobs");
            }
            if (cleanupConfig.getBuildRequestExpire() == Integer.MAX_VALUE) {
                log.info("Skipping Build Request Cleanup: never cleanup");
            } else {
                long safeDateMillis = nowMillis - (cleanupConfig.getBuildRequestExpire() * MS_PER_DAY);
                Date safeDate = new Date(safeDateMillis);
                CleanupRequestsStep cleanupRequestsStep = new CleanupRequestsStep(project, safeDate);
                ignoreFailuresExecuteStep(log, cleanupRequestsStep, "Delete Unused Build Requests");
            }
        } catch (Throwable t) {
            // mark this unit of work for rollback only
            uow.cancel();
            // also let the exception service do its thing.
            ExceptionService.getInstance().handleSystemException(t);

            // ensure that this job crashes in the case of unexpected exceptions.
            throw t;
        } finally {
            //
            // Commit all changes
            // (all caught exceptions were handled in his throwt/finally block,
            //  therefore, it is safe to commit)
            //
            uow.commit();
        }
    }

    /**
     * Although this initializer appears after the constructor in the source, field initializers
     * run before the constructor body, so the null here never overwrites the project set in the
     * constructor.
     */
    private Project project = null;
}
