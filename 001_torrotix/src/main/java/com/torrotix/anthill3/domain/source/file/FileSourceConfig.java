/*
 * Source configuration for file repositories. It accepts only a FileRepository as its repository.
 * It keeps an optional work directory script both as a transient object and as a persistent
 * Handle, resolving the object from the handle on first read. duplicate builds a copy that shares
 * the same script and the common source attributes.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.file.FileRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

public class FileSourceConfig extends SourceConfig
                              implements WithWorkDirScript {

    private static final long serialVersionUID = 2420647435751648256L;
    
    /**
     * Only the handle survives serialization, so after deserialization this field is null until
     * getWorkDirScript dereferences the handle.
     */
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;

    public FileSourceConfig(Project project, String name) {
        super(project, name);
    }

    protected FileSourceConfig(boolean isNew) {
        super(isNew);
    }

    public FileSourceConfig() {
        super();
    }


    @Override
    public void setRepository(Repository repository) {
        // A null repository also fails this check, so setRepository(null) throws
        // ClassCastException and the cast in getRepository never sees a wrong type set through
        // here.
        if (!(repository instanceof FileRepository)) {
            throw new ClassCastException("Expected FileRepository");
        }
        
        super.setRepository(repository);
    }

    @Override
    public FileRepository getRepository() {
        return (FileRepository) super.getRepository();
    }

    /**
     * Set the workDirConfig
     * 
     * @param workDirConfig
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = workDirConfig == null ? null : new Handle(workDirConfig);
        // A change is detected by comparing handles. Setting a script whose handle equals the
        // current one, or null over null, leaves the config unmarked and the fields unchanged.
        if (this.workDirConfigHandle == null ? 
            workDirConfigHandle != null : 
            !this.workDirConfigHandle.equals(workDirConfigHandle)) {

            setDirty();

            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }


    /**
     * Get the workDirConfig, resolving it from its handle if needed
     * 
     * @return Workspace Directory Configuration
     */
    public WorkDirScript getWorkDirScript() {
        // Resolves the script once and caches it, so later reads reuse the cached object instead
        // of dereferencing again.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript)workDirConfigHandle.dereference();
        }

        return workDirConfig;
    }


    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    
    @Override
    public String toString() {
        String s = "FileSourceConfig [";
        s += "repository: " + String.valueOf(getRepository());
        
        s += "]";
        
        return s;
    }
    
    @Override
    public FileSourceConfig duplicate() {
        FileSourceConfig dupe = new FileSourceConfig();
        // getWorkDirScript resolves the handle if needed, so the copy gets a script even when this
        // instance holds only the handle.
        dupe.setWorkDirScript(getWorkDirScript());
        
        copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    @Override
    public Class<? extends FileSourceConfig> getSourceConfigType() {
        return FileSourceConfig.class;
    }
}
