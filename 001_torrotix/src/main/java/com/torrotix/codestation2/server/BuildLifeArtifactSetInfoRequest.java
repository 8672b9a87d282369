package com.torrotix.codestation2.server;

/**
 * Asks for an artifact set of a build life; the life is selected as in BuildLifeInfoRequest.
 */
public class BuildLifeArtifactSetInfoRequest extends BuildLifeInfoRequest {
    private static final long serialVersionUID = 1L;

    private String setName;

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    @Override
    public String toDebugString() {
        StringBuilder sb = new StringBuilder(super.toDebugString());
        append(sb, "setName", setName);
        return sb.toString();
    }
}
