package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.repository.pvcs.PVCSRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

/**
 *  SourceConfiguration
 */
public class PVCSSourceConfig extends SourceConfig implements WithWorkDirScript {

    private static final long serialVersionUID = -3355640067810156790L;

    /**
     * The workdir config associated with this pvcs source config.
     */
    private transient WorkDirScript workDirConfig = null;
    /**
     * Only the handle is kept when serialized. The transient script is reloaded from it on demand
     * in getWorkDirScript.
     */
    protected Handle workDirConfigHandle = null;
    
    /**
     * The list of modules for this config.
     */
    private List<PVCSModule> moduleList = new ArrayList<PVCSModule>();
    
    /**
     * Constructor with project and name.
     * @param project project of this config object.
     * @param name Name of this config object.
     */
    public PVCSSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    /**
     * Constructor for persistence
     * @param isNew is this a new object?
     */
    protected PVCSSourceConfig(boolean isNew) {
        super(isNew);
    }
        
    /**
     * Constructor
     */
    public PVCSSourceConfig() {
    }

    public PVCSRepository getRepository() {
        return (PVCSRepository) super.getRepository();
    }
    
    /**
     * Anything but a PVCSRepository is rejected, including null, since instanceof is false for
     * null. The cast in getRepository relies on this.
     */
    public void setRepository(Repository repository) {
        if (!(repository instanceof PVCSRepository)) {
            throw new ClassCastException("PVCSRepositoryConfig expected");
        }
        
        super.setRepository(repository);
    }
    
    //=========================================================================
    // HOUSE KEEPING

    /**
     * @param workDirConfig WorkDir config to use for this pvcs source config.
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // Equality is judged by handle, so passing a script with an equal handle leaves the config
        // clean. Null clears both the script and the handle.
        Handle workDirConfigHandle = 
            (workDirConfig == null) ? null : new Handle(workDirConfig);
        
        if (this.workDirConfigHandle == null ? workDirConfigHandle != null : !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    /**
     * @return WorkDirConfig associated with this pvcs source config.
     */
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced once and the result cached. After deserialization the
        // transient field is null and is reloaded here.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        
        return workDirConfig;
    }
    
    //**************************************************************************
    // Module
    //**************************************************************************
    /**
     * Add a module config to this config.
     * @param module module config to add to the config.
     */
    public void addPVCSModule(PVCSModule module) {
        // The config is marked dirty even when nothing is added. A module that is both owned by
        // this config and already listed is not appended again. Otherwise it takes this config as
        // owner and is appended.
        setDirty();
        
        if (module.getOwner() != this || !moduleList.contains(module)) {
            module.setOwner(this);
            moduleList.add(module);
        }
    }
    
    /**
     * Remove a module config to the config.
     * @param module module to remove from this config.
     */
    public void removePVCSModule(PVCSModule module) {
        // Removing a module leaves its owner unchanged.
        setDirty();
        moduleList.remove(module);
    }
    
    /**
     * @return this config's module list as an array of module configs
     */
    public PVCSModule[] getModuleArray() {
        // The array is a copy, so changing it does not alter the module list.
        PVCSModule[] result = new PVCSModule[moduleList.size()];
        moduleList.toArray(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getProjectHandle()
     */
    protected Handle getProjectHandle() {
        return projectHandle;
    }
        
    /** 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("PVCSSourceConfiguration [");
        s.append("id: ").append(String.valueOf(getId()));
        s.append(", name: ").append(String.valueOf(getName()));
        s.append(", description: ").append(String.valueOf(getDescription()));
        s.append(", repository: ");
        
        if (getRepositoryHandle() != null) {
            s.append(getRepositoryHandle().toString());
        }

        for (int i = 0; i < moduleList.size(); i++) {
            s.append(", module: ").append(moduleList.get(i).toString()); 
        }
        
        s.append("]");
        return s.toString();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#duplicate()
     */
    @Override
    public PVCSSourceConfig duplicate() {
        // Each module is duplicated into the copy, while the work-dir script is shared by
        // reference. Common attributes are copied last.
        PVCSSourceConfig dupe = new PVCSSourceConfig();
        
        dupe.setWorkDirScript(getWorkDirScript());
        
        for (PVCSModule modele : getModuleArray()) {
            dupe.addPVCSModule(modele.duplicate());
        }
        
        copyCommonAttributes(dupe);
        return dupe;
    }

    @Override
    public Class<? extends PVCSSourceConfig> getSourceConfigType() {
        return PVCSSourceConfig.class;
    }
}
