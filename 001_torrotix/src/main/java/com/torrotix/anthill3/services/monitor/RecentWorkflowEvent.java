/*
 * Serializable snapshot of one recent workflow completion, built by MonitorService from domain
 * objects. It holds the workflow with its project, the build life id and stamp, the status name
 * and color, and the time the event was recorded. The flat constructor wraps its arguments into
 * the nested value types. The no-argument constructor and setters let a caller fill the fields one
 * at a time.
 */
package com.torrotix.anthill3.services.monitor;

import com.torrotix.anthill3.integration.monitor.OriginatingWorkflow;
import com.torrotix.anthill3.integration.monitor.Project;

import java.io.Serializable;

public class RecentWorkflowEvent
implements
        Serializable {
    private static final long serialVersionUID = 1;
    private OriginatingWorkflow workflow;
    private BuildLife buildLife;
    private WorkflowStatus status;
    private long timestamp;

    public RecentWorkflowEvent() {
    }

    /**
     * The status and color strings become a WorkflowStatus. The project fields are nested inside
     * the OriginatingWorkflow rather than stored on this object.
     */
    public RecentWorkflowEvent(long timestamp, long id, String name,
            long buildId, String buildStamp, long projectId,
            String projectName, String projectPath, String status, String color) {
        this.timestamp = timestamp;
        Project project = new Project(projectId, projectName, projectPath);
        this.workflow = new OriginatingWorkflow(id, name, project);
        this.buildLife = new BuildLife(buildId, buildStamp);
        this.status = new WorkflowStatus(status, color);
    }

    public OriginatingWorkflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(OriginatingWorkflow workflow) {
        this.workflow = workflow;
    }

    public BuildLife getBuildLife() {
        return buildLife;
    }

    public void setBuildLife(BuildLife buildLife) {
        this.buildLife = buildLife;
    }

    public WorkflowStatus getStatus() {
        return status;
    }

    public void setStatus(WorkflowStatus status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof RecentWorkflowEvent) {
            RecentWorkflowEvent rhs = (RecentWorkflowEvent)obj;
            OriginatingWorkflow workflow = getWorkflow();
            BuildLife buildLife = getBuildLife();
            WorkflowStatus status = getStatus();
            long timestamp = getTimestamp();
            OriginatingWorkflow rhsWorkflow = rhs.getWorkflow();
            BuildLife rhsBuildLife = rhs.getBuildLife();
            WorkflowStatus rhsStatus = rhs.getStatus();
            long rhsTimestamp = rhs.getTimestamp();
            // Each object field compares equal when both sides are null or when equals on the
            // non-null side returns true. The timestamp must also match, so two events for the
            // same workflow recorded at different times are not equal.
            result = ((workflow != null && workflow.equals(rhsWorkflow)) || (workflow == null && rhsWorkflow == null))
                    && ((buildLife != null && buildLife.equals(rhsBuildLife)) || (buildLife == null && rhsBuildLife == null))
                    && ((status != null && status.equals(rhsStatus)) || (status == null && rhsStatus == null))
                    && timestamp == rhsTimestamp;
        }
        return result;
    }

    @Override
    public int hashCode() {
        OriginatingWorkflow workflow = getWorkflow();
        BuildLife buildLife = getBuildLife();
        WorkflowStatus status = getStatus();
        long timestamp = getTimestamp();
        int result = 2992811;
        // Null fields contribute 0. The timestamp is folded into an int by XOR-ing its high 32
        // bits into its low 32 bits, the same way BuildLife folds its id.
        result = 9281 * result + (workflow != null ? workflow.hashCode() : 0);
        result = 9281 * result + (buildLife != null ? buildLife.hashCode() : 0);
        result = 9281 * result + (status != null ? status.hashCode() : 0);
        result = 9281 * result + (int)(timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The build life is left out of this text, so two events that differ only in build can
        // print the same.
        return new StringBuilder()
                .append("RecentWorkflowEvent { workflow:").append(workflow)
                .append("; ").append("status:").append(status).append("; ")
                .append("timstamp:").append(timestamp).append(" }").toString();
    }
}
