package com.torrotix.codestation2.server;

/**
 * The build life and artifact set found for a BuildLifeArtifactSetInfoRequest.
 */
public class BuildLifeArtifactSetInfoResult extends BuildLifeInfoResult {
    private static final long serialVersionUID = 1L;

    private Long artifactSetId;

    public Long getArtifactSetId() {
        return artifactSetId;
    }

    public void setArtifactSetId(Long artifactSetId) {
        this.artifactSetId = artifactSetId;
    }
}
