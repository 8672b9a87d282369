package com.torrotix.codestation2.server;

import java.io.Serializable;

/**
 * The build life found for a BuildLifeInfoRequest.
 */
public class BuildLifeInfoResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long buildLifeId;
    private boolean codestationBuild;

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }

    /**
     * @return true for a life of a codestation project, false for an AnthillPro build life
     */
    public boolean isCodestationBuild() {
        return codestationBuild;
    }

    public void setCodestationBuild(boolean codestationBuild) {
        this.codestationBuild = codestationBuild;
    }
}
