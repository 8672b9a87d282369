/*
 * Serializable bean describing a workflow by id and name, together with the Project it belongs to.
 * Monitor.getWorkflows returns arrays of these. Equality and hashing both cover id, name and
 * project, so equal workflows hash alike in hash-based collections. Changing a field after
 * insertion changes the hash code.
 */
package com.torrotix.anthill3.integration.monitor;

import java.io.Serializable;

public class OriginatingWorkflow implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Defaults to 0 when the no-argument constructor is used.
     */
    private long id;
    private String name;
    private Project project;

    public OriginatingWorkflow() {}

    public OriginatingWorkflow(long id, String name, Project project) {
        this.id = id;
        this.name = name;
        this.project = project;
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

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Ids must match. The name and the project must each be equal; a null name or project is equal
     * only to null.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof OriginatingWorkflow) {

            // Fields are read through the getters, so any subclass override of an accessor affects
            // the comparison.
            long id = getId();
            String name = getName();
            Project project = getProject();

            OriginatingWorkflow rhs = (OriginatingWorkflow)obj;
            long rhsId = rhs.getId();
            String rhsName = rhs.getName();
            Project rhsProject = rhs.getProject();

            // Project equality delegates to Project.equals, so two workflows match only if their
            // projects also agree on id, name and path.
            result = (id == rhsId)
                    && (name == null ? rhsName == null : name.equals(rhsName))
                    && (project == null ? rhsProject == null : project.equals(rhsProject));

        }
        return result;
    }

    public int hashCode() {
        int result;

        long id = getId();
        String name = getName();
        Project project = getProject();

        result = -399281;
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. For example,
        // id 1 gives 1, and id 2^32 also gives 1.
        result = 3991 * result + (int)(id ^ (id >>> 32));
        // A null name contributes 0, consistent with equals treating two null names as equal.
        result = 3991 * result + ((name != null) ? name.hashCode() : 0);
        result = 3991 * result + ((project != null) ? project.hashCode() : 0);

        return result;
    }
}
