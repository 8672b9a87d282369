package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.mercurial.MercurialRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Source config for a Mercurial repository. setRepository rejects any other repository type.
 */
@XMLSerializableElement(name = "source-config")
public class MercurialSourceConfig
    extends SourceConfig
    implements WithWorkDirScript {

    /**
     * The work dir config
     */
    private transient WorkDirScript workDirConfig = null;
    
    /**
     * The work dir config handle
     */
    protected Handle workDirConfigHandle = null;

    /**
     * The repository url
     */
    @XMLBasicElement(name="repo-url")
    private String repositoryUrl = null;
    
    /**
     * The field for the repository name
     */
    @XMLBasicElement(name="repo-name")
    private String repositoryName = null;
    
    /**
     * The field for the revisionString
     */
    @XMLBasicElement(name="revision")
    private String revision = null;
    
    
    /**
     * Constructor
     */
    public MercurialSourceConfig() {
    }

    /**
     * Constructor
     */
    protected MercurialSourceConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Constructor
     * @param project the parent project
     * @param name the name
     */
    public MercurialSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#setWorkDirScript(com.torrotix.anthill3.domain.workdir.WorkDirScript)
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // A null script maps to a null handle, so clearing the script goes through the same
        // comparison as setting one.
        Handle workDirConfigHandle =
                workDirConfig == null
                ? null
                        : new Handle(workDirConfig);
        // Compares handles, not objects. Passing a different instance that yields an equal handle
        // leaves both fields and the dirty flag untouched.
        if (!(this.workDirConfigHandle == null ? workDirConfigHandle == null : 
                this.workDirConfigHandle.equals(workDirConfigHandle))) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#getWorkDirScript()
     */
    public WorkDirScript getWorkDirScript() {
        // The script field is transient, so after deserialization only the handle remains. The
        // script is resolved from the handle on first access and then cached.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        return workDirConfig;
    }

    /**
     * @return the repositoryUrl
     */
    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    /**
     * @param repositoryUrl the repositoryUrl to set
     */
    public void setRepositoryUrl(String repositoryUrl) {
        // Marks dirty on every call, whether or not the value changed. The same holds for the
        // other plain setters here.
        setDirty();
        this.repositoryUrl = repositoryUrl;
    }

    /**
     * @return the repositoryName
     */
    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * @param repositoryName the repositoryName to set
     */
    public void setRepositoryName(String repositoryName) {
        setDirty();
        this.repositoryName = repositoryName;
    }

    /**
     * Get the revision the build will target.
     * @return the revisionString
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Set the target revision
     * @param revision the revisionString to set
     */
    public void setRevision(String revision) {
        setDirty();
        this.revision = revision;
    }
    
    @Override
    public MercurialRepository getRepository() {
        return (MercurialRepository) super.getRepository();
    }
    
    @Override
    public void setRepository(Repository repository) {
        // instanceof is false for null, so null also throws. This keeps the cast in getRepository
        // valid for values set through this method.
        if (!(repository instanceof MercurialRepository)) {
            throw new ClassCastException("Expected MercurialRepository");
        }
        super.setRepository(repository);
    }
    
    /**
     * Get the project handle.
     * @return the projectHandle.
     */
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    /**
     * Set the project handle and mark this config dirty.
     * @param handle the project handle to set
     */
    protected void setProjectHandle(Handle handle) {
        setDirty();
        this.projectHandle = handle;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#duplicate()
     */
    public MercurialSourceConfig duplicate() {
        // Common attributes are copied last, after the Mercurial-specific fields.
        MercurialSourceConfig result = new MercurialSourceConfig();
        // Uses the getter rather than the field, so a script not yet resolved from its handle is
        // loaded before copying. The copy refers to the same script object.
        result.setWorkDirScript(getWorkDirScript());
        
        result.setRepositoryUrl(getRepositoryUrl());
        result.setRepositoryName(getRepositoryName());
        
        result.setRevision(getRevision());
        
        copyCommonAttributes(result);
        
        return result;
    }
    
    /**
     * Get the class of the MercurialSourceConfig
     */
    @Override
    public Class<? extends MercurialSourceConfig> getSourceConfigType() {
        // Fixed to this class, so a subclass reports MercurialSourceConfig as well.
        return MercurialSourceConfig.class;
    }

}
