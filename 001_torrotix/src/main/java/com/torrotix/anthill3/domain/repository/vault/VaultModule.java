/*
 * Holds a Vault module's repository path, label and version, marking itself dirty on every setter
 * call. duplicate builds a fresh copy from those three values. equals and hashCode both use the
 * owner plus the three values, so equal modules hash alike.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.ObjectUtil;

public class VaultModule extends RepositoryModule {
    private final static long serialVersionUID = 1686144681121037020L;

    private String repositoryPath = null;
    private String label = null;
    private String version = null;

    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        setDirty();
        this.label = label;
    }
    
    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        setDirty();
        this.repositoryPath = repositoryPath;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        setDirty();
        this.version = version;
    }
    
    public String toString() {
        return "VaultModule [repositoryPath: " + repositoryPath + ", label: " + label + ", version: " + version + "]";
    }
    
    /**
     * Only the path, label and version are copied, through the setters, so the copy is marked
     * dirty. The owner is not set by this method.
     */
    public VaultModule duplicate() {
        VaultModule result = new VaultModule();
        
        result.setLabel(getLabel());
        result.setVersion(getVersion());
        result.setRepositoryPath(getRepositoryPath());
        
        return result;
    }
    
    /**
     * Adds up the hashes of the owner, path, label times 3 and version times 5, with nulls
     * counting as 0. For example, label "a" (hash 97) adds 291 while version "a" adds 485, so
     * swapping label and version usually changes the hash. Sums wrap on int overflow.
     */
    public int hashCode() {
        int hashCode = 0;
        hashCode += (getOwner() == null ? 0 : getOwner().hashCode());
        hashCode += (getRepositoryPath() == null ? 0 : getRepositoryPath().hashCode());
        hashCode += (getLabel() == null ? 0 : getLabel().hashCode() * 3);
        hashCode += (getVersion() == null ? 0 : getVersion().hashCode() * 5);
        return hashCode;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof VaultModule)) {
            return false;
        }
        VaultModule other = (VaultModule) obj;
        // Compares the same four values hashCode uses, with ObjectUtil.isEqual handling nulls.
        // This keeps equal modules at equal hash codes.
        return ObjectUtil.isEqual(getOwner(), other.getOwner())
            && ObjectUtil.isEqual(getRepositoryPath(), other.getRepositoryPath())
            && ObjectUtil.isEqual(getLabel(), other.getLabel())
            && ObjectUtil.isEqual(getVersion(), other.getVersion());
    }
}
