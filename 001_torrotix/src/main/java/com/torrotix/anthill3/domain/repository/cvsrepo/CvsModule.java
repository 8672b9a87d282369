/*
 * Holds the settings for one CVS checkout: module, branch, tag, directory offset, and the
 * prune-empty-directories and local-folder-only flags. The field annotations give the element
 * names used when the object is serialized to XML. Each setter calls setDirty before assigning,
 * even when the new value equals the old one. equals and hashCode read the same six fields, so two
 * modules with matching settings are interchangeable as map keys. duplicate builds a copy through
 * those setters.
 */
package com.torrotix.anthill3.domain.repository.cvsrepo;

import com.torrotix.anthill3.domain.repository.RepositoryModule;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@XMLSerializableElement(name = "cvs-project-config")
public class CvsModule extends RepositoryModule {
    private static final long serialVersionUID = 1604223996874273025L;
    
    /**
     * Name
     */
    @XMLBasicElement(name = "module")
    private String module = null;
    
    /**
     * Branch name
     */
    @XMLBasicElement(name = "branch")
    private String branch = null;
    
    /**
     * Tag name
     */
    @XMLBasicElement(name = "tag")
    private String tag = null;
    
    /**
     * Offset to the folder defined by this module
     */
    @XMLBasicElement(name = "directoryOffset")
    private String dirOffset = null;
    
    /**
     * Prune empty directories
     */
    @XMLBasicElement(name = "pruneEmptyDirs")
    private boolean pruneEmptyDirs = true;
    /**
     * Local folder only
     */
    @XMLBasicElement(name = "onlyLocalFolders")
    private boolean localFolderOnly = false;
    
    
    /**
     * The object is marked dirty before the field changes, whatever the incoming value; the other
     * setters in this class do the same.
     */
    public void setModule(String module) {
        setDirty();
        this.module = module;
    }
    
    public String getModule() {
        return module;
    }
    
    public void setBranch(String branch) {
        setDirty();
        this.branch = branch;
    }
    
    public String getBranch() {
        return branch;
    }
    
    
    public void setTag(String tag) {
        setDirty();
        this.tag = tag;
    }
    
    public String getTag() {
        return tag;
    }

    public String getDirectoryOffset() {
        return dirOffset;
    }
    
    public void setDirectoryOffset(String subDir) {
        setDirty();
        this.dirOffset = subDir;
    }

    public boolean isPruneEmptyDirectories() {
        return pruneEmptyDirs;
    }
    
    public void setPruneEmptyDirectories(boolean prune) {
        setDirty();
        this.pruneEmptyDirs = prune;
    }

    public boolean isLocalFolderOnly() {
        return localFolderOnly;
    }
    
    public void setLocalFolderOnly(boolean localFolderOnly) {
        setDirty();
        this.localFolderOnly = localFolderOnly;
    }

    
    /**
     * Every field is printed as it stands, so unset strings appear as "null", for example
     * "CvsModule [module: null, branch: null, ...]".
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CvsModule ");
        result.append("[");
        result.append("module: "+ this.module);
        result.append(", ");
        result.append("branch: "+ this.branch);
        result.append(", ");
        result.append("tag: "+ this.tag);
        result.append(", ");
        result.append("offset: "+ this.dirOffset);
        result.append(", ");
        result.append("prune-empty-dirs: "+ this.pruneEmptyDirs);
        result.append(", ");
        result.append("only-local-folder: "+ this.localFolderOnly);
        result.append("]");
        
        return result.toString();
    }
    
    /**
     * The getClass comparison means an instance of a subclass is never equal to a plain CvsModule,
     * even with identical fields. EqualsBuilder treats two null strings as equal.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        CvsModule conf = (CvsModule) obj;

        EqualsBuilder eq = new EqualsBuilder();
        eq.append(this.module, conf.module);
        eq.append(this.branch, conf.branch);
        eq.append(this.tag, conf.tag);
        eq.append(this.dirOffset, conf.dirOffset);
        eq.append(this.pruneEmptyDirs, conf.pruneEmptyDirs);
        eq.append(this.localFolderOnly, conf.localFolderOnly);

        return eq.isEquals();
    }

    /**
     * The class object is hashed first, then the same six fields in the same order equals compares
     * them, which keeps hashCode consistent with equals.
     */
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(CvsModule.class);
        hash.append(this.module);
        hash.append(this.branch);
        hash.append(this.tag);
        hash.append(this.dirOffset);
        hash.append(this.pruneEmptyDirs);
        hash.append(this.localFolderOnly);

        return hash.toHashCode();
    }

    
    
    /**
     * Only the six fields declared here are copied. Because the copy goes through the setters, the
     * new instance is dirty, and it compares equal to this one.
     */
    public CvsModule duplicate() {
        CvsModule dupe = new CvsModule();
        dupe.setBranch(this.getBranch());
        dupe.setModule(this.getModule());
        dupe.setTag(this.getTag());
        dupe.setDirectoryOffset(this.getDirectoryOffset());
        dupe.setPruneEmptyDirectories(this.pruneEmptyDirs);
        dupe.setLocalFolderOnly(this.localFolderOnly);
        return dupe;
    }

}
