package com.torrotix.codestation2.server;

import java.io.Serializable;

/**
 * Asks for a build life: by its id, or as the most recent life of a project (a codestation
 * project by id or name, or an AnthillPro profile by id or by project and workflow name) with an
 * optional status and stamp pattern.
 */
public class BuildLifeInfoRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String projectName;
    private String workflowName;
    private String codestationName;
    private Long profileId;
    private Long codestationProjectId;
    private Long lifeId;
    private String stampPattern;
    private String statusName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getCodestationName() {
        return codestationName;
    }

    public void setCodestationName(String codestationName) {
        this.codestationName = codestationName;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getCodestationProjectId() {
        return codestationProjectId;
    }

    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    public Long getLifeId() {
        return lifeId;
    }

    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    public String getStampPattern() {
        return stampPattern;
    }

    public void setStampPattern(String stampPattern) {
        this.stampPattern = stampPattern;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    /**
     * @return the attributes that are set, as "name=value" pairs separated by ", "
     */
    public String toDebugString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "projectName", projectName);
        append(sb, "workflowName", workflowName);
        append(sb, "codestationName", codestationName);
        append(sb, "profileId", profileId);
        append(sb, "codestationProjectId", codestationProjectId);
        append(sb, "lifeId", lifeId);
        append(sb, "stampPattern", stampPattern);
        append(sb, "statusName", statusName);
        return sb.toString();
    }

    protected void append(StringBuilder sb, String name, Object value) {
        if (value != null) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name).append('=').append(value);
        }
    }
}
