/*
 * Records which kind of parent a job belongs to (a workflow, a build request, or neither) and that
 * parent's id. associate then routes an ActiveJob to its parent, looked up by id in the supplied
 * maps, or to the shared list of loose jobs.
 */
package com.torrotix.anthill3.domain.currentactivity;

import java.util.List;
import java.util.Map;

class Assoc {
    static enum Type {
        WORKFLOW,
        REQUEST,
        MISC
    }

    ////
    //// Instance
    ////

    private Type type;
    private long id;
    
    Assoc(Type type, long id) {
        this.type = type;
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    /**
     * @param id2request map Request.Id=>Request
     * @param id2workflow Map Workflow.id=>Workflow
     * @param miscJobs list of jobs not tied to a request or workflow
     */
    public void associate(
            ActiveJob job,
            Map<Long, ActiveBuildRequest> id2request,
            Map<Long, ActiveWorkflow> id2workflow,
            List<ActiveJob> miscJobs) {
        // A REQUEST or WORKFLOW id with no entry in its map drops the job entirely; it is not
        // moved to miscJobs.
        switch (type) {
        case REQUEST:
            ActiveBuildRequest request = id2request.get(id);
            if (request != null) {
                request.add(job);
            }
            break;
        case WORKFLOW:
            ActiveWorkflow workflow = id2workflow.get(id);
            if (workflow != null) {
                workflow.add(job);
            }
            break;
        case MISC:
            miscJobs.add(job);
            break;
        default:
            // Reached only if a constant is added to Type without a matching case here.
            throw new IllegalStateException();
        }
    }
}
