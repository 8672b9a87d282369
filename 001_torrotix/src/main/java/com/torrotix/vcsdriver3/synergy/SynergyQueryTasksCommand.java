package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Reads the tasks completed within the date range with their objects, writes them to the change
 * log file and returns the summary.
 */
public class SynergyQueryTasksCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    private String dateFormat;

    public SynergyQueryTasksCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        return writeChangeLog(readTasks(dateFormat, true));
    }

    /**
     * @param dateFormat the SimpleDateFormat pattern of the dates ccm prints
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
