package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.repository.vault.VaultRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.WithModules;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

/**
 * Source configuration for a Vault repository, holding a set of VaultModules.
 */
public class VaultSourceConfig
    extends SourceConfig
    implements WithWorkDirScript, WithModules
{
    /** SVUID */
    private static final long serialVersionUID = 2420647435751648256L;
    
    
    // Members
    private transient WorkDirScript workDirConfig = null;
    
    // Handles
    /** Handle to the work dir script */
    protected Handle workDirConfigHandle = null;
    
    /** List of Vault modules used as part of this source configuration */
    private List<VaultModule> moduleList = new ArrayList<VaultModule>();
    
    
    /** Constructor
     * 
     * @param project
     * @param name
     */
    public VaultSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    protected VaultSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    /** 
     * for imports 
     */
    public VaultSourceConfig() {
        super();
    }

    /**
     * Sets the VaultRepository
     * 
     * @param repository a Repository to use for this source configuration
     */
    @Override
    public void setRepository(Repository repository) {
        //check if this is a VaultRepository
        if (! (repository instanceof VaultRepository)) {
            // Any other repository type is rejected, and so is null, because instanceof is false
            // for null.
            throw new ClassCastException("Expected VaultRepository");
        }
        
        super.setRepository(repository);
    }
    
    /**
     * Retrieves the VaultRepository
     * 
     * @return a VaultRepository used for this source configuration
     */
    @Override
    public VaultRepository getRepository() {
        return (VaultRepository) super.getRepository();
    }
    /**
     * Sets the work dir script to use for this config
     * 
     * @param workDirConfig the work dir script to use for this config
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // Get a handle for the workDirConfig if it is not null
        Handle workDirConfigHandle = (workDirConfig == null) ? null : new Handle(workDirConfig); 
       
        // Dirty only when the handle changes: null to non-null, non-null to null, or a different
        // handle. Another instance of the same persisted script keeps the cached instance.
        if ((this.workDirConfigHandle == null 
                ? (workDirConfigHandle != null)    // true if other.workDirConfigHandle is null and workDirConfigHandle is not null
                : !this.workDirConfigHandle.equals(workDirConfigHandle))) {
            // Set this object has now been dirtied
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    /**
     * Retrieves the work dir script used for this config
     * 
     * @return the work dir used for this config
     */
    public WorkDirScript getWorkDirScript() {
        // Lazy load: the transient field is null after deserialization and is filled from the
        // handle on first use.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        
        return workDirConfig;
    }
    

    /**
     * Adds a new VaultModule to this source configuration
     * @param module a VaultModule used in this source configuration
     */
    public void addVaultModule(VaultModule module) {
        // Skipped only when this config already owns the module and already holds it in the list;
        // otherwise the module is re-owned and appended.
        if ((module.getOwner() != this) || (!moduleList.contains(module))) {
            setDirty();
            module.setOwner(this);
            moduleList.add(module);
        }
    }
    
    /**
     * Removes a module from this source configuration
     * @param module the VaultModule to remove from this source configuration
     */
    public void removeVaultModule(VaultModule module) {
        // Removing a module that is not in the list is a no-op and does not dirty the config.
        if (moduleList.remove(module)) {
            setDirty();
        }
    }
    
    /**
     * Used by WithModules
     */
    public VaultModule[] getModuleArray() {
        // toArray allocates a new array when the list is not empty. The result is never null and
        // never shares storage with the list.
        VaultModule result[] = new VaultModule[0];
        result = moduleList.toArray(result);
        
        return result;
    }

    protected Handle getProjectHandle() {
        return projectHandle;
    }

    
    protected void setProjectHandle(Handle project) {
        // Marks the config dirty even when the same handle is set again.
        this.setDirty();
        projectHandle = project;
    }
    
    /**
     * A string representation of this source configuration
     * 
     * @return A simplified string representation of this source configuration
     */
    public String toString() {
        StringBuilder s = new StringBuilder("VaultSourceConfiguration [");
        Repository repository = getRepository();
        
        // A null repository is printed as "null" instead of throwing.
        s.append("repository: ").append(String.valueOf(repository));
        
        for (int i = 0; i < moduleList.size(); i++) {
            s.append(", module: ").append(
                    String.valueOf(moduleList.get(i)));
        }

        s.append("]");
        
        return s.toString();
    }
    
    /**
     * This should return a new instance of this source config type that is not
     * yet stored. Essentially it is a copy. It should call copyCommonAttributes();
     */
    public VaultSourceConfig duplicate() {
        VaultSourceConfig dupe = new VaultSourceConfig();
        dupe.setWorkDirScript(getWorkDirScript());
        VaultModule[] modeles = getModuleArray();
        
        for ( VaultModule modele:modeles) {
            // Each module is duplicated, so the original modules stay owned by this config.
            dupe.addVaultModule(modele.duplicate());
        }
        
        copyCommonAttributes(dupe);
        return dupe;
    }

    public Class<? extends VaultSourceConfig> getSourceConfigType()
    {
        // Always reports VaultSourceConfig, even for subclasses.
        return VaultSourceConfig.class;
    }
}
