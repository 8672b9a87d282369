/*
 * Holds one serializable project search hit: type, name, folder, id, active flag and three string
 * arrays. The package-private constructor keeps the arrays it is given, and each array getter
 * returns a clone, so callers cannot change the stored arrays through a returned array.
 */
package com.torrotix.anthill3.services.csindex;

import java.io.Serializable;

import org.apache.commons.lang3.ObjectUtils;

public class ProjectResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String projectName;
    private final String projectFolder;
    private final boolean active;
    private final String id;
    private final String[] stamps;
    private final String[] availableStatuses;
    private final String[] availableArtifactSets;

    /**
     * Arrays are stored by reference, so a caller that changes an array after construction also
     * changes what this result holds.
     */
    ProjectResult(String type, String projectName, String projectFolder, String id,
                final String[] stamps, final String[] availableStatuses,
                final String[] availableArtifactSets, final boolean active) {
        this.type = type;
        this.projectName = projectName;
        this.projectFolder = projectFolder;
        this.id = id;
        this.stamps = stamps;
        this.availableStatuses = availableStatuses;
        this.availableArtifactSets = availableArtifactSets;
        this.active = active;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectFolder() {
        return projectFolder;
    }

    public String getId() {
        return id;
    }

    /**
     * ObjectUtils.clone returns null for a null array, so a missing array stays null here and does
     * not become an empty one.
     */
    public String[] getStamps() {
        return ObjectUtils.clone(stamps);
    }

    public String[] getAvailableStatuses() {
        return ObjectUtils.clone(availableStatuses);
    }

    public String[] getAvailableArtifactSets() {
        return ObjectUtils.clone(availableArtifactSets);
    }
}
