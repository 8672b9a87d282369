package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;

/**
 * 
 * This class represents the StarTeam specific module configuration
 */
public class StarTeamModule extends RepositoryModule {

    private static final long serialVersionUID = 1604223996874273025L;
 
    private String project = null;
    
    private String view = null;

    /**
     * Defaults to the view root. When path is null, marshalling writes no path element, and
     * unmarshalling then leaves this default, so a null path comes back as "/".
     */
    private String path = "/";

    private String labelScript = null;
    
    /**
     * @param project the name (not the ID) of the StarTeam project to set
     */
    public void setProject(String project) {
        setDirty();
        this.project = project;
    }
    
    /**
     * @return the name (not the ID) of the StarTeam project name
     */
    public String getProject() {
        return project;
    }

    /**
     * @param view the name (not the ID) of the StarTeam view to set
     */
    public void setView(String view) {
        setDirty();
        this.view = view;
    }
    
    /**
     * @return the name (not the ID) of the StarTeam view name
     */
    public String getView() {
        return view;
    }
    
    /**
     * @param path the path within the view to set
     */
    public void setPath(String path) {
        setDirty();
        this.path = path;
    }
    
    /**
     * @return the path within the view
     */
    public String getPath() {
        return path;
    }
    
    public void setLabelScript(String labelScript) {
        setDirty();
        this.labelScript = labelScript;
    }

    public String getLabelScript() {
        return labelScript;
    }

    @Override
    public String toString() {
        return "StarTeamProjectConfig ["
                + "project: " 
                + project 
                + ", view: "
                + view
                + ", path: "
                + path
                + "]";
    }
    
    /**
     * Only the four configuration fields are copied; the owner is not. Each setter call marks the
     * copy dirty.
     */
    public StarTeamModule duplicate() {
        StarTeamModule dupe = new StarTeamModule();
        
        dupe.setLabelScript(getLabelScript());
        dupe.setPath(getPath());
        dupe.setProject(getProject());
        dupe.setView(getView());
        
        return dupe;
    }
    
    /**
     * Each field gets its own weight (1, 3, 5, 7), so values swapped between fields give different
     * sums, e.g. view "a" with project "b" versus view "b" with project "a". Null fields add 0,
     * and the label script counts even though toString leaves it out.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getView() == null ? 0 : getView().hashCode();
        hashCode += getPath() == null ? 0 : getPath().hashCode() * 3;
        hashCode += getLabelScript() == null ? 0 : getLabelScript().hashCode() * 5;
        hashCode += getProject() == null ? 0 : getProject().hashCode() * 7;
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) { 
        if (!(obj instanceof StarTeamModule)) {
            return false;
        }
        StarTeamModule other = (StarTeamModule) obj;
        return ObjectUtil.isEqual(getOwner(), other.getOwner())
                && ObjectUtil.isEqual(getView(), other.getView())
                && ObjectUtil.isEqual(getPath(), other.getPath())
                && ObjectUtil.isEqual(getLabelScript(), other.getLabelScript())
                && ObjectUtil.isEqual(getProject(), other.getProject());
    }
}
