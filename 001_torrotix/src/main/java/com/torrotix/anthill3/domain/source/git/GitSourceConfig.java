/*
 * Stores where a Git source comes from: repository URL, repository name, revision, an optional
 * work dir script, and a repository that must be a GitRepository. Each setter compares the new
 * value with the current one and calls setDirty only on a change, except setProjectHandle, which
 * always calls it. The work dir script is kept both as an object and as a Handle; the handle is
 * the persistent reference, and the object is a cache that getWorkDirScript fills on demand.
 * duplicate creates a new config and fills it through the same setters.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.git.GitRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "source-config") 
public class GitSourceConfig extends SourceConfig implements WithWorkDirScript {
    
    /**
     * Transient cache of the script; when it is null, the getter rebuilds it from
     * workDirConfigHandle.
     */
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;

    @XMLBasicElement(name = "repo-url")
    private String repositoryUrl = null;
    
    @XMLBasicElement(name = "repo-name")    
    private String repositoryName = null;
    
    @XMLBasicElement(name = "revision")    
    private String revision = null;
    
    public GitSourceConfig() {
        super();
    }

    
    protected GitSourceConfig(boolean isNew) {
        super(isNew);
    }

    
    public GitSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    
    /**
     * @param workdir the work dir script to set
     */
    public void setWorkDirScript(WorkDirScript workdir) {
        // A change is detected by comparing handles, not script objects; if the handles are equal,
        // the cached script stays as it was even when a different object was passed.
        Handle configHandle = workdir == null ? null : new Handle(workdir);
        if (!(this.workDirConfigHandle == null 
                ? configHandle == null 
                : this.workDirConfigHandle.equals(configHandle))) {
            
            setDirty();
            this.workDirConfig = workdir;
            this.workDirConfigHandle = configHandle;
        }
    }
    

    /**
     * @return the work dir script, resolved lazily from its handle
     */
    public WorkDirScript getWorkDirScript() {
        // Resolves once: after the first dereference, later calls return the cached object without
        // touching the handle again. When neither the object nor the handle is set, null is
        // returned.
        if (this.workDirConfig == null && this.workDirConfigHandle != null) {
            this.workDirConfig = 
                (WorkDirScript) this.workDirConfigHandle.dereference();
        }
        
        return this.workDirConfig;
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
        if (!ObjectUtil.isEqual(getRepositoryUrl(), repositoryUrl)) {
            setDirty();
            this.repositoryUrl = repositoryUrl;
        }
    }

    
    /**
     * @return the repositoryName
     */
    @Override
    public String getRepositoryName() {
        return repositoryName;
    }

    
    /**
     * @param repositoryname the repositoryName to set
     */
    public void setRepositoryName(String repositoryname) {
        if (!ObjectUtil.isEqual(getRepositoryName(), repositoryname)) {
            setDirty();
            this.repositoryName = repositoryname;
        }
    }

    
    /**
     * @return the revision
     */
    public String getRevision() {
        return revision;
    }

    
    /**
     * @param revision the revision to set
     */
    public void setRevision(String revision) {
        if (!ObjectUtil.isEqual(getRevision(), revision)) {
            setDirty();
            this.revision = revision;
        }
    }


    /**
     * @return the GitRepository repository for this configuration
     */
    @Override
    public GitRepository getRepository() {
        return (GitRepository) super.getRepository();
    }


    /**
     * @param configRepository the GitRepository to set
     */
    @Override
    public void setRepository(Repository configRepository) {
        // instanceof is false for null too, so null is rejected with the same ClassCastException;
        // this keeps the cast in getRepository from failing.
        if (!(configRepository instanceof GitRepository)) {
            throw new ClassCastException("Expected GitRepository");
        }

        super.setRepository(configRepository);
    }


    @Override
    protected Handle getProjectHandle() {
        return this.projectHandle;
    }


    protected void setProjectHandle(Handle projectHandle) {
        // Unlike the other setters, this marks the config dirty even when the handle is unchanged.
        setDirty();
        this.projectHandle = projectHandle;
    }

    
    @Override
    public GitSourceConfig duplicate() {
        GitSourceConfig result = new GitSourceConfig();
        this.copyCommonAttributes(result);
        
        // Copying through the setters marks the new config dirty for each value that differs from
        // its null default; the work dir script is carried over as the same object, resolved from
        // the handle first if needed.
        result.setWorkDirScript(getWorkDirScript());
        result.setRepositoryUrl(getRepositoryUrl());
        result.setRepositoryName(getRepositoryName());
        result.setRevision(getRevision());

        return result;
    }


    @Override
    public Class<? extends GitSourceConfig> getSourceConfigType() {
        return GitSourceConfig.class;
    }
}
