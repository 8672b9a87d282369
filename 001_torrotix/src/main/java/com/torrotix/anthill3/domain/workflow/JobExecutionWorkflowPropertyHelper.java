/*
 * Computes a workflow property's value by running a configured job on an agent and reading a
 * property of the same name from the finished job's trace. Each typed getter checks the property
 * type, then calls executeAndWait. executeAndWait builds a request through createJobRequest,
 * submits it, blocks until the job ends and returns a freshly restored trace only if the job
 * succeeded. The getters convert that trace property's string into the requested form, and a
 * missing trace property is an error rather than an empty value.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobRequest;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.AgentManager;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.jobs.AgentSelector;
import com.torrotix.anthill3.services.jobs.FilteredAgentSelector;
import com.torrotix.anthill3.services.jobs.GenericJobDelegate;
import com.torrotix.anthill3.services.jobs.Job;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobRequest;
import com.torrotix.anthill3.services.jobs.JobService;
import com.torrotix.anthill3.services.jobs.WaitingJobEndEventListener;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.HashMap;
import java.util.Map;

public class JobExecutionWorkflowPropertyHelper extends DynamicWorkflowPropertyHelper {

    public JobExecutionWorkflowPropertyHelper() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelper#getTextValue()
     */
    @Override
    public String getTextValue() throws Exception {
        // Accepted types are text, text area and secure text; the check runs before the job, so a
        // wrong type never starts one.
        if (!WorkflowPropertyTypeEnum.TEXT.equals(this.getProperty().getType())
                && !WorkflowPropertyTypeEnum.TEXT_AREA.equals(this.getProperty().getType())
                && !WorkflowPropertyTypeEnum.TEXT_SECURE.equals(this.getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String array from "
                    + "the value script. It must be one of type: " + WorkflowPropertyTypeEnum.TEXT + ", "
                    + WorkflowPropertyTypeEnum.TEXT_AREA + " or " + WorkflowPropertyTypeEnum.TEXT_SECURE);
        }
        JobTrace jobTrace = this.executeAndWait(-1);
        // The job must have set a property named exactly like the workflow property; null here
        // means it never did.
        String result = jobTrace.getProperty(this.getProperty().getName());
        if (result == null) {
            throw new Exception("Workflow Property job execution for property '" + this.getProperty().getName()
                    + "' did not set the property value on the job: " + jobTrace.getId());
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelper#getTextValues()
     */
    @Override
    public String[] getTextValues() throws Exception {
        if (!WorkflowPropertyTypeEnum.MULTI_SELECT.equals(this.getProperty().getType())
                && !WorkflowPropertyTypeEnum.SELECT.equals(this.getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a String from the "
                    + "value script. It must be one of type: " + WorkflowPropertyTypeEnum.MULTI_SELECT + " or "
                    + WorkflowPropertyTypeEnum.SELECT);
        }
        JobTrace jobTrace = this.executeAndWait(-1);
        String result = jobTrace.getProperty(this.getProperty().getName());
        if (result == null) {
            throw new Exception("Workflow Property job execution for property '" + this.getProperty().getName()
                    + "' did not set the property value on the job: " + jobTrace.getId());
        }

        // Splits on commas, the inverse of the join in determineValue; Java's split drops trailing
        // empty strings, so "a,b," gives {"a", "b"}.
        return result.split(",");
    }

    /**
     * @see com.torrotix.anthill3.domain.workflow.DynamicWorkflowPropertyHelper#getBooleanValue()
     */
    @Override
    public Boolean getBooleanValue() throws Exception {
        if (!WorkflowPropertyTypeEnum.CHECKBOX.equals(this.getProperty().getType())) {
            throw new IllegalArgumentException("Workflow Property is of the wrong type to return a Booolean from the "
                    + "value script. It must be one of type: " + WorkflowPropertyTypeEnum.CHECKBOX);
        }
        JobTrace jobTrace = this.executeAndWait(-1);
        String result = jobTrace.getProperty(this.getProperty().getName());
        if (result == null) {
            throw new Exception("Workflow Property job execution for property '" + this.getProperty().getName()
                    + "' did not set the property value on the job: " + jobTrace.getId());
        }

        // Boolean.valueOf is true only for "true" in any letter case, so any other text the job
        // sets, such as "yes", becomes false.
        return Boolean.valueOf(result);
    }

    /**
     * Executes the job and waits for it to end.
     * @param timeout not used
     * @throws Exception
     */
    protected JobTrace executeAndWait(long timeout) throws Exception  {
        // Guards against use on a property whose value is not a job execution, since the request
        // built next reads the property's job config and agent filter.
        if (!this.getProperty().isJobExecutionValue()) {
            throw new Exception("Property '" + this.getProperty().getName() + "' is not a job execution property");
        }

        // create the job request
        JobRequest request = this.createJobRequest();

        // create the job
        Job job = new Job(request);

        // create an event listener and register it
        WaitingJobEndEventListener jobListener = new WaitingJobEndEventListener(request);

        // run the job
        try {
            // The listener is registered before the request is submitted so the job's end event
            // cannot arrive unheard, and the finally block removes it whether the run or the wait
            // completes or throws.
            EventService.getInstance().registerEventListener(jobListener);

            JobService jobService = JobService.getInstance();

            // submit and wait while holding the listener's lock
            synchronized (jobListener) {
                // submit the request
                jobService.run(request);

                // wait for the job end event
                jobListener.waitForEvent();
            }

        }
        finally {
            // stop listening for events
            EventService.getInstance().removeEventListener(jobListener);
        }

        // make sure that this a valid job trace
        JobTrace jobTrace = job.getJobTrace();
        // A null trace after the wait means no job ran to produce a value, so the caller gets an
        // exception with the property name instead of a null dereference.
        if (jobTrace == null) {
            throw new Exception("No job produced to create the property value for " + this.getProperty().getName());
        }

        // ok, lets forcefully evict this job from the cache
        UnitOfWork.getCurrent().evict(jobTrace);

        // re-read the job id as a separate instance
        jobTrace = VanillaJobTraceFactory.getInstance().restore(jobTrace.getId());

        // Success is checked on the restored trace, so the status comes from the reloaded instance
        // rather than the one held by the Job; a failed job reports its status in the message.
        boolean success = jobTrace.isSuccess();
        if (!success) {
            throw new Exception("Job to create the property value for " + this.getProperty().getName() + " failed"
                    + " with a status of " + jobTrace.getStatus());
        }

        return jobTrace;
    }

    /**
     * Create a job request to execute the job
     * @throws Exception 
     */
    protected JobRequest createJobRequest() throws Exception {
        // Both the agent filter and the job config come from the workflow property; the config is
        // also put in the filter context under the key "jobConfig".
        AgentFilter agentFilter = this.getProperty().getJobExecutionAgentFilter();
        JobConfig jobConfig = this.getProperty().getJobExecutionJobConfig();

        Map<String, Object> filterContext = new HashMap<String, Object>();
        filterContext.put("jobConfig", jobConfig);

        // configure the agent selector to select the agent according to the selected agent filter
        ServiceEndpoint[] endpoints;
        // With an environment set, only agents configured for that server group are candidates;
        // otherwise every configured endpoint is offered to the filter.
        if (this.getEnvironment() != null) {
            endpoints = AgentManager.getInstance()
                    .getConfiguredEndpointArray(this.getEnvironment());
        }
        else {
            endpoints = AgentManager.getInstance().getConfiguredEndpointArray();
        }
        AgentSelector agentSelector = new FilteredAgentSelector(endpoints, agentFilter, null, filterContext);

        // A generic delegate runs the job config; the request below is named after that config,
        // attributed to the current unit of work's user and marked as manual.
        JobDelegate delegate = new GenericJobDelegate(jobConfig);

        // create a job request
        JobRequest request = new VanillaJobRequest(jobConfig.getName(), this.getProject(), RequestSourceEnum.MANUAL,
                UnitOfWork.getCurrent().getUser(), delegate, agentSelector, null);

        BuildLife buildLife = this.getBuildLife();
        // The build life id, when there is one, is passed as the request property
        // "context.buildLifeId"; without a build life that property is not set.
        if (buildLife != null) {
            request.setProperty("context.buildLifeId", String.valueOf(buildLife.getId()));
        }

        return request;
    }
}
