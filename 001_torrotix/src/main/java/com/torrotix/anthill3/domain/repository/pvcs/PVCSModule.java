/*
 * Holds the settings of one PVCS module: project, base path, branch, label and a promotion-group
 * flag. Every setter calls setDirty before it stores its value, even when the value is unchanged.
 * equals and hashCode cover the same five values plus the inherited owner, and duplicate builds a
 * copy through the setters.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;

public class PVCSModule 
    extends RepositoryModule {
    
    private static final long serialVersionUID = 1604223996874273025L;
    
    private String project;
    private String basePath;
    private String branch;
    private String label;
    private boolean isPromotionGroup;

    /**
     * Defaults are "/" for project and base path, null for branch and label, and false for the
     * flag. PVCSModuleXMLMarshaller.unmarshal keeps these values for any element that is absent.
     */
    public PVCSModule() {
        this.project = "/";
        this.basePath = "/";
        this.branch = null;
        this.label = null;
        this.isPromotionGroup = false;
    }

    public void setProject(String project) {
        setDirty();
        
        this.project = project;
    }
    
    public String getProject() {
        return project;
    }

    public void setBranch(String branch) {
        setDirty();
        
        this.branch = branch;
    }
    
    public String getBranch() {
        return branch;
    }
    
    public void setLabel(String label) {
        setDirty();
        
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    
    public boolean getIsPromotionGroup() {
        return isPromotionGroup;
    }
    
    public void setPromotionGroup(boolean promotionGroup) {
        setDirty();
        
        this.isPromotionGroup = promotionGroup;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        setDirty();
        
        this.basePath = basePath;
    }

    @Override
    public String toString() {
        return "PVCSModule["
            + "project: " + project
            + "basePath: " + basePath
            + ", branch: " + branch
            + ", label: " + label 
            + ", isPromotionGroup: " + isPromotionGroup
            + "]";
    }

    /**
     * The owner is not copied. Because equals and hashCode include the owner, the copy equals the
     * original only when both owners compare equal. The setters also mark the new module dirty.
     */
    public PVCSModule duplicate() {
        PVCSModule dupe = new PVCSModule();
        dupe.setBasePath(getBasePath());
        dupe.setBranch(getBranch());
        dupe.setLabel(getLabel());
        dupe.setProject(getProject());
        dupe.setPromotionGroup(getIsPromotionGroup());
        return dupe;
    }
    
    @Override
    public int hashCode() {
        // Sums the field hashes with weights 3, 5, 7 and 11, so a branch and a label with the same
        // text add different amounts. The promotion flag adds 1231*11 = 13541 when true and
        // 1237*11 = 13607 when false, and int overflow simply wraps.
        int hashCode = 0;
        
        hashCode += getOwner() == null ? 0 : getOwner().hashCode();
        hashCode += getBasePath() == null ? 0 : getBasePath().hashCode();
        hashCode += getBranch() == null ? 0 : getBranch().hashCode() * 3;
        hashCode += getLabel() == null ? 0 : getLabel().hashCode() * 5;
        hashCode += getProject() == null ? 0 : getProject().hashCode() * 7;
        hashCode += Boolean.valueOf(getIsPromotionGroup()).hashCode() * 11;
        
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two modules count as equal when their field values match, so equality covers the
        // same fields as hashCode, including the owner.
        if (!(obj instanceof PVCSModule)) {
            return false;
        }
        PVCSModule other = (PVCSModule) obj;
        return ObjectUtil.isEqual(getOwner(), other.getOwner())
            && ObjectUtil.isEqual(getBasePath(), other.getBasePath())
            && ObjectUtil.isEqual(getBranch(), other.getBranch())
            && ObjectUtil.isEqual(getLabel(), other.getLabel())
            && ObjectUtil.isEqual(getProject(), other.getProject())
            && getIsPromotionGroup() == other.getIsPromotionGroup();
    }
}
