/*
 * Holds a CVS source configuration: a list of CVS modules plus an optional work directory script,
 * on top of the shared source config state. The script is kept as a persistent Handle, and the
 * resolved object is cached in a transient field. The handle is what survives serialization, and
 * getWorkDirScript resolves it again on demand. The mutators call setDirty, and modules added here
 * are set to point back at this config as their owner.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.repository.cvsrepo.CvsRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.WithModules;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

/**
 *  CvsSourceConfiguration
 */
public class CvsSourceConfig 
extends SourceConfig<CvsRepository>
implements WithWorkDirScript, WithModules {
    private static final long serialVersionUID = -3355640067810156790L;

    private transient WorkDirScript workDirConfig = null;
    
    protected Handle workDirConfigHandle = null;
    
    
    private List<CvsModule> moduleList = new ArrayList<CvsModule>();
    
    /**
     *  Constructor
     */
    public CvsSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    protected CvsSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    public CvsSourceConfig() {}

    
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = 
            ( workDirConfig == null ? null : new Handle(workDirConfig) );
        // Only a real change of handle marks the config dirty and replaces both fields. Null to
        // null, or an equal handle, changes nothing.
        if ((this.workDirConfigHandle == null) ? 
                (workDirConfigHandle != null) : 
                !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            setDirty();

            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    public WorkDirScript getWorkDirScript() {
        // The cached script is null after deserialization because the field is transient. It is
        // dereferenced from the handle on first access and then kept.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript)workDirConfigHandle.dereference();
        }
        return workDirConfig;
    }

    
    /**
     *  Add a CVS module to the cvs source configuration.
     *  
     *  @param  module 
     */
    public void addCvsModule(CvsModule module) {
        // The config is marked dirty even when the module is already present.
        setDirty();
            
        // A module is skipped only when this config already owns it and it is already in the list.
        // Otherwise its owner is set to this config and it is appended.
        if (module.getOwner() != this || !moduleList.contains(module)) {
            module.setOwner(this);
            moduleList.add(module);
        }
    }
    
    
    /**
     *  Remove a cvs module
     *  
     *  @param  module
     */
    public void removeCvsModule(CvsModule module) {
        setDirty();
        // The removed module's owner is left unchanged.
        moduleList.remove(module);
    }
    
    
    /**
     *  Get an array of all cvs modules associated 
     *  with this configuration.
     *  
     *  @return cvs module array
     */
    public CvsModule[] getModuleArray() {
        // Returns a new array, so callers can change it without touching the internal list.
        CvsModule[] result = 
            new CvsModule[moduleList.size()];
        moduleList.toArray(result);
        
        return result;
    }

    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("CvsSourceConfiguration [");
        s.append("id: ").append(String.valueOf(getId()));
        s.append(", name: ").append(String.valueOf(getName()));
        s.append(", description: ").append(String.valueOf(getDescription()));
        s.append(", repository: ").append(String.valueOf(getRepositoryHandle()));
        
        for (int i = 0; i < moduleList.size(); i++) {
            s.append(", module: ").append(moduleList.get(i).toString());
        }
        
        s.append("]");
        
        return s.toString();        
    }

    @Override
    public CvsSourceConfig duplicate() {
        // The copy shares the same work directory script but gets duplicated modules, each
        // re-owned by the copy through addCvsModule.
        final CvsSourceConfig dupe = new CvsSourceConfig();
        dupe.setWorkDirScript(getWorkDirScript());
        for (final CvsModule modele : getModuleArray()) {
            dupe.addCvsModule(modele.duplicate());
        }
        copyCommonAttributes(dupe);
        return dupe;
    }

    @Override
    public Class<? extends CvsSourceConfig> getSourceConfigType() {
        return CvsSourceConfig.class;
    }
}
