/*
 * Satisfies the get-users step for a file-based source without running any command on the agent:
 * it hands an empty user-to-date map to recordRepositoryUsers.
 */
package com.torrotix.anthill3.step.vcs.file;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.source.file.FileGetUsersStepConfig;
import com.torrotix.anthill3.domain.source.file.FileSourceConfig;
import com.torrotix.anthill3.step.vcs.GetUsersStep;
import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.HashMap;

public class FileGetUsersStep extends GetUsersStep {

    private static final long serialVersionUID  = 7849675620843928135L;

    public FileGetUsersStep(FileGetUsersStepConfig stepConfig) {
    }

    /**
     * Reads the build profile's source config and casts it to the file source type.
     */
    public FileSourceConfig getFileSourceConfig(JobTrace jobTrace) {
        FileSourceConfig sourceConfig =
            (FileSourceConfig) jobTrace.getBuildProfile().getSourceConfig();
        return sourceConfig;
    }

    @Override
    public void perform() throws CommandException {
        recordRepositoryUsers(new HashMap<String, Date>());
    }
}
