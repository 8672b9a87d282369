package com.torrotix.anthill3.runtime.jobdelegates.cleanup;

import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.step.cleanup.CleanupBuildLifesStep;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BuildProfileCleanupBuildLivesJobDelegate extends BaseCleanupJobDelegate {
    /* Constants. */
    private static final Logger log = Logger.getLogger(BuildProfileCleanupBuildLivesJobDelegate.class);
    /**
     * A single U+2026 character, so abbreviating costs one character instead of three dots.
     */
    private static final String UTF8_ELLIPSIS = "\u2026";
    /* Members. */
    private BuildProfile buildProfile;
    /* Method Implementations. */
    public BuildProfileCleanupBuildLivesJobDelegate(BuildProfile buildProfile) {
        this.buildProfile = buildProfile;
    }
    
    @Override
    public void perform() throws Throwable {
        // Obtained before the try so that both the catch and the finally can reach it.
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            BuildProfile buildProfile = getBuildProfile();
            CleanupConfig cleanupConfig = getBuildProfile().getProject().getLifeCycleModel().getCleanupConfig();
            // delete build lives per profile.
            CleanupBuildLifesStep deleteBuildLifeStep =
                new CleanupBuildLifesStep(cleanupConfig, buildProfile);
            String name = buildProfile.getProjectAndWorkflowName();
            final String PREFIX = "Cleanup Build Lives From \"";
            final String SUFFIX = "\"";
            int paddingLen = PREFIX.length() + SUFFIX.length();
            // PREFIX is 26 characters and SUFFIX is 1, so the name is cut in the middle to at most
            // 223 characters, keeping the whole step name within 250.
            name = StringUtils.abbreviateMiddle(name, UTF8_ELLIPSIS, 250-paddingLen);
            // Ordinary step failures are absorbed inside this call; only aborts, suspensions and
            // Errors reach the catch below.
            ignoreFailuresExecuteStep(log, deleteBuildLifeStep, PREFIX+name+SUFFIX);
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
            // (all caught exceptions were handled in this throwt/finally block,
            //  therefore, it is safe to commit)
            //
            uow.commit();
        }
    }
    
    public BuildProfile getBuildProfile() {
        return buildProfile;
    }
}
