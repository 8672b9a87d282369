/*
 * Lets a publisher command receive the job trace it publishes.
 */
package com.torrotix.anthill3.command.publishers;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;

public interface PublisherCommand {
    public void setBuildJobTrace(JobTrace trace);
 }
