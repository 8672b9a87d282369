package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.WithModules;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a list of modules
 */
public class AccurevSourceConfig
    extends SourceConfig<AccurevRepository>
    implements WithWorkDirScript, WithModules {
    
    private static final long serialVersionUID = 1L;

    /** Transient */
    private transient WorkDirScript workDirConfig  = null;
    
    /** Persisted */
    protected Handle workDirConfigHandle           = null;
    
    /**
     * Modules are kept in the order they were added, and this config is set as the owner of each
     * one.
     */
    private List<AccurevModule> moduleList = new ArrayList<AccurevModule>();
    
    /**
     * Constructor
     */
    public AccurevSourceConfig() {
    }
    
    /**
     * Constructor
     * @param project the owning project
     * @param sourceConfigName the name of the source config
     */
    public AccurevSourceConfig(Project project, String sourceConfigName) {
        super(project, sourceConfigName);
    }
    
    /**
     * Protected Constructor
     * @param isNew True if this is a new object
     */
    protected AccurevSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return this.repository.isPoolingStreams(), or false if there is no repository
     */
    public boolean isPoolingStreams() {
        // Asks the loaded repository. When there is none, the result is false.
        AccurevRepository repo = this.getRepository();
        if (repo != null) {
            return repo.isPoolingStreams();
        }
        if (this.getRepositoryHandle() != null) {
            return false;
        }
        return false;
    }
    
    /**
     * Set the work directory script
     * @param workDirConfig
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // The change check compares handles, not objects. A different object with an equal handle
        // neither marks the config dirty nor replaces the cached script.
        Handle workDirConfigHandle = Handle.valueOf(workDirConfig);
        
        if (!ObjectUtil.isEqual(this.workDirConfigHandle, workDirConfigHandle)) {
            this.setDirty();
            
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    /**
     * Get the work directory script
     */
    public WorkDirScript getWorkDirScript() {
        // The transient field is null after deserialization. The script is then reloaded from the
        // persisted handle on first access and cached.
        if (this.workDirConfig == null && this.workDirConfigHandle != null) {
            this.workDirConfig = (WorkDirScript)this.workDirConfigHandle.dereference();
        }
        
        return this.workDirConfig;
    }
    
    /**
     * Add a module and make this source config its owner
     */
    public void addAccurevModule(AccurevModule module) {
        // The config is marked dirty on every call, even when the module is already present.
        setDirty();
        // The add is skipped only when the module is both owned by this config and already listed.
        // A listed module owned elsewhere is re-owned and appended a second time.
        if (!(module.getOwner() == this && moduleList.contains(module))) {
            module.setOwner(this);
            moduleList.add(module);
        }
    }
    
    /**
     * Remove a module
     */
    public void removeAccurevModule(AccurevModule module) {
        // Marks the config dirty only when a module was actually removed.
        if (moduleList.remove(module)) {
            setDirty();
        }
    }
    
    /**
     * @return the modules of this source config
     */
    public AccurevModule[] getModuleArray() {
        // Returns a new array. Changing it does not change the module list.
        return moduleList.toArray(new AccurevModule[0]);
    }
    
    
    /**
     * Duplicate this source config
     * @return The newly duplicated source config
     */
    public AccurevSourceConfig duplicate() {
        AccurevSourceConfig dupe = new AccurevSourceConfig();
        
        // The work dir script is shared, not copied, so both configs refer to the same handle.
        dupe.setWorkDirScript(this.getWorkDirScript());
        
        for (AccurevModule module : this.getModuleArray()) {
            // Each module is duplicated, so the copy owns its own modules and edits to them do not
            // reach this config.
            dupe.addAccurevModule(module.duplicate());
        }
        
        this.copyCommonAttributes(dupe);
        return dupe;
    }
    
    protected Handle getProjectHandle() {
        return this.projectHandle;
    }
    
    @Override
    public Class<? extends AccurevSourceConfig> getSourceConfigType() {
        return AccurevSourceConfig.class;
    }
    
}
