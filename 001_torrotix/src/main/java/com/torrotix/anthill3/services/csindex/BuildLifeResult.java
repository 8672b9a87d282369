/*
 * Immutable, serializable record of one build-life search hit, as returned by
 * searchBuildLivesByHash: the file's path and hash code, the build life, artifact set and stamp it
 * was found under, and the owning project's name, folder and id.
 */
package com.torrotix.anthill3.services.csindex;

import java.io.Serializable;

public class BuildLifeResult implements Serializable {

    private static final long serialVersionUID = 1L;


    private final String type;
    private final String projectName;
    private final String projectFolder;
    private final String projectId;
    private final String buildLifeId;
    private final String set;
    private final String stamp;
    private final String path;
    private final String hashcode;


    /**
     * Package-private, so only code in this package creates results. Values are stored exactly as
     * passed, with no null or format checks, and each getter returns the stored value.
     */
    BuildLifeResult(String type,
                    String projectName,
                    String projectFolder,
                    String projectId,
                    String buildLifeId,
                    String set,
                    String stamp,
                    String path,
                    String hashcode) {
        this.type = type;
        this.projectName = projectName;
        this.projectFolder = projectFolder;
        this.projectId = projectId;
        this.buildLifeId = buildLifeId;
        this.set = set;
        this.stamp = stamp;
        this.path = path;
        this.hashcode = hashcode;
    }
    
    public String getType() {
    	return type;
    }

    public String getProjectName() {
        return projectName;
    }


    public String getProjectFolder() {
        return projectFolder;
    }


    public String getProjectId() {
        return projectId;
    }


    public String getBuildLifeId() {
        return buildLifeId;
    }


    public String getSet() {
        return set;
    }


    public String getStamp() {
        return stamp;
    }


    public String getPath() {
        return path;
    }


    public String getHashcode() {
        return hashcode;
    }
}
