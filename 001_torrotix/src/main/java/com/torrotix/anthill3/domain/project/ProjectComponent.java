package com.torrotix.anthill3.domain.project;

/**
 * Implemented by objects that have a Project associated with them.
 */
public interface ProjectComponent {
    /**
     * @return the project associated with this object.
     */
    public Project getProject();

    /**
     * Set the project associated with this object.
     *
     * @param project project to associate.
     */
    public void setProject(Project project);
}
