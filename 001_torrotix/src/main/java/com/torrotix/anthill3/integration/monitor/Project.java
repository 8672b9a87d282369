/*
 * Serializable bean for a project's id, name and path. It offers a no-argument constructor with
 * setters, and a constructor that sets all three fields. Equality and hashing cover all three
 * fields. OriginatingWorkflow's own equals and hashCode include the project, so they depend on
 * this.
 */
package com.torrotix.anthill3.integration.monitor;

import java.io.Serializable;

public class Project implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Stays 0 until set through the constructor or setId.
     */
    private long id;
    private String name;
    private String path;

    public Project() {}

    public Project(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Ids must match. The name and the path must each be equal; a null name or path equals only
     * a null one.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof Project) {

            long id = getId();
            String name = getName();
            String path = getPath();

            Project rhs = (Project)obj;
            long rhsId = rhs.getId();
            String rhsName = rhs.getName();
            String rhsPath = rhs.getPath();

            // Ids must be equal. For name and path, null matches only null.
            result = (id == rhsId)
                    && (name == null ? rhsName == null : name.equals(rhsName))
                    && (path == null ? rhsPath == null : path.equals(rhsPath));

        }
        return result;
    }

    public int hashCode() {
        int result;

        long id = getId();
        String name = getName();
        String path = getPath();

        // Uses its own seed and multiplier, separate from OriginatingWorkflow's. Equal projects
        // still always hash alike.
        result = 29120129;
        // The same id fold as in OriginatingWorkflow: the high 32 bits are XORed into the low 32
        // before casting, so id 5 contributes 5.
        result = 98381 * result + (int)(id ^ (id >>> 32));
        result = 98381 * result + ((name != null) ? name.hashCode() : 0);
        result = 98381 * result + ((path != null) ? path.hashCode() : 0);
        return result;
    }
}
