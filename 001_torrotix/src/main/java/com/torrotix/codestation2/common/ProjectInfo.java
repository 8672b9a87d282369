/*
 * Holds a project's name and ids together with the artifact sets it publishes and the dependencies
 * it resolves. It is a serializable bean of plain getters and setters with no checks between the
 * fields.
 */
package com.torrotix.codestation2.common;

import java.io.Serializable;

/**
 * What a client needs to know about a project (or one of its build lives): the artifact sets it
 * publishes and the dependencies whose artifacts it resolves.
 */
public class ProjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String projectName;
    private Long projectId;
    private Long workflowId;
    private Long profileId;
    private Long lifeId;
    /**
     * Both arrays start empty rather than null, so a new instance can be looped over at once.
     */
    private ArtifactSetConfig[] artifactSetConfigs = new ArtifactSetConfig[0];
    private DependencyConfig[] dependencyConfigs = new DependencyConfig[0];

    public ProjectInfo() {
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    public Long getLifeId() {
        return lifeId;
    }

    /**
     * The array is kept by reference, not copied, so later changes the caller makes to it show
     * through the getter, and a null argument is returned as null.
     */
    public void setArtifactSetConfigs(ArtifactSetConfig[] artifactSetConfigs) {
        this.artifactSetConfigs = artifactSetConfigs;
    }

    public ArtifactSetConfig[] getArtifactSetConfigs() {
        return artifactSetConfigs;
    }

    /**
     * Stored by reference like the artifact set configs, so a null argument replaces the empty
     * default.
     */
    public void setDependencyConfigs(DependencyConfig[] dependencyConfigs) {
        this.dependencyConfigs = dependencyConfigs;
    }

    public DependencyConfig[] getDependencyConfigs() {
        return dependencyConfigs;
    }
}
