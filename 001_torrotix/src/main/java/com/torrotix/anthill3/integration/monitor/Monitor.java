/*
 * Contract for a monitoring service. Given credentials, it lists originating workflows, returns
 * recent events for a set of workflow ids, and answers a ping with a message.
 */
package com.torrotix.anthill3.integration.monitor;

import com.torrotix.anthill3.services.monitor.RecentWorkflowEvent;

public interface Monitor {

    public OriginatingWorkflow[] getWorkflows(Credentials credentials) throws Exception;

    public RecentWorkflowEvent[] getRecentEvents(Credentials credentials, long[] workflowIds) throws Exception;

    public String ping(Credentials credentials, String message) throws Exception;
}
