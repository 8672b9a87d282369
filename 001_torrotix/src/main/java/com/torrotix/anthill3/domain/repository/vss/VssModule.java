package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;

/**
 * A module that names a project path and a label script for a VssRepository.
 */
public class VssModule extends RepositoryModule  {
    
    private static final long serialVersionUID = 1686144681121037020L;
    
    
    private String project = null;
    private String label = null;
    
    
    /**
     * CTOR
     */
    public VssModule() {
    }
    
    /**
     * Getter for the module path
     * @return the project path
     */
    public String getProject() {
        return project;
    }

    /**
     * Setter for the module path
     * @param trunkUrl the project path
     */
    public void setProject(String trunkUrl) {
        // Marks the module dirty even when the new path equals the old one.
        setDirty();
        this.project = trunkUrl;
    }

    /**
     * @return String
     * Getter for the label script
     */
    public String getLabelScript() {
        return label;
    }

    /**
     * @param label - String value
     * Setter for the label script
     */
    public void setLabelScript(String label) {
        setDirty();
        this.label = label;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "SvnProjectConfig [project: " + project + "]";
    }
    /**
     * @see com.torrotix.anthill3.domain.repository.RepositoryModule#duplicate()
     */
    public VssModule duplicate() {
        // Only project and label script are copied; owner and persistent identity are not, so the
        // copy starts as a separate module.
        VssModule dupe = new VssModule();
        dupe.setProject(this.getProject());
        dupe.setLabelScript(this.getLabelScript());
        return dupe;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        int hashCode = 0;
        
        // Sum of the owner, project and three times the label script hash codes, with null parts
        // adding 0. Example: 10 + 20 + 5*3 = 45. Overflow wraps silently.
        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getProject() == null ? 0 : getProject().hashCode();
        hashCode += getLabelScript() == null ? 0 : getLabelScript().hashCode() * 3;
        
        return hashCode;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Two modules are equal when their owner, project and label script are all equal.
        return (obj != null
             && obj instanceof VssModule
             && ObjectUtil.isEqual(getOwner(), ((VssModule) obj).getOwner())
             && ObjectUtil.isEqual(getProject(), ((VssModule) obj).getProject())
             && ObjectUtil.isEqual(getLabelScript(), ((VssModule) obj).getLabelScript()));
    }
}
