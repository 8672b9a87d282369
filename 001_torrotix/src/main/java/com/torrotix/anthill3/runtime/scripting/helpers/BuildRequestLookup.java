package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.runtime.scripting.LookupContext;

/**
 * This class provides static methods to gain easy access to the current object 
 * relative to the script execution context.
 */
public final class BuildRequestLookup
{
    /**
     * Constructor of BuildRequestLookup
     */
    private BuildRequestLookup()
    {
        super();
    }
    
    /**
     * Get the BuildRequest.
     * @return the current BuildRequest or null if there is no current BuildRequest
     */
    public static BuildRequest getCurrent()
    {
        // Lookup order: first the lookup context, then the requester of a vanilla job trace, then
        // the current workflow case's request. The result may be null.
        BuildRequest result = null;
        
        LookupContext context = LookupContext.getCurrent();
        if (context != null)
        {
            result = context.getBuildRequest();
        }
        if (result == null)
        {
            JobTrace jobTrace = JobTraceLookup.getCurrent();
            // isInstance is false for a null trace, so that case goes to the workflow case branch.
            if (VanillaJobTrace.class.isInstance(jobTrace))
            {
                VanillaJobTrace vanillaJobTrace = (VanillaJobTrace) jobTrace;
                Persistent requester = vanillaJobTrace.getRequester();
                // When the trace is a vanilla trace but its requester is not a BuildRequest, the
                // result stays null and the workflow case is not consulted.
                if (requester instanceof BuildRequest)
                {
                    result = (BuildRequest) requester;
                }
            }
            else
            {
                WorkflowCase workflowCase = WorkflowLookup.getCurrentCase();
                if (workflowCase != null)
                {
                    result = workflowCase.getRequest();
                }
            }
        }
        
        return result;
    }
}
