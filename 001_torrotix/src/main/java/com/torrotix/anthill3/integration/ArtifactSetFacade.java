package com.torrotix.anthill3.integration;

/**
 * An artifact set of a build life and where its artifacts are.
 */
public class ArtifactSetFacade implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String[] locations;

    public ArtifactSetFacade() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getLocations() {
        return locations;
    }

    public void setLocations(String[] locations) {
        this.locations = locations;
    }
}
