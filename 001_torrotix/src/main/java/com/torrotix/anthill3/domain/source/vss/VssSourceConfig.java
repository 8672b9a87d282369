/*
 * Holds the source configuration for a VSS repository: a list of VssModule entries, a cleanup flag
 * and an optional work-directory script, with the repository type narrowed to VssRepository.
 * Mutators call setDirty so the persistence layer knows there are changes. The work-dir script is
 * kept both as a transient object and as a Handle, so after deserialization the object is fetched
 * again from the handle on the first getWorkDirScript call. duplicate builds a new config with a
 * duplicate of each module.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.repository.vss.VssRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

public class VssSourceConfig extends SourceConfig implements WithWorkDirScript {
    /** Persistent class UID */
    private static final long serialVersionUID = 2420647435751648256L;
    
    /**
     * A transient cache of the script; only workDirConfigHandle survives serialization, and
     * getWorkDirScript rebuilds this field from it.
     */
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;
    
    /**
     * Marshallers fill this field directly through metadata under the name moduleList, so renaming
     * it breaks unmarshalling.
     */
    private List<VssModule> moduleList = new ArrayList<VssModule>();
    
    private boolean cleanup = false;
    
    /**
     * Create an instance. 
     */
    public VssSourceConfig(Project project, String name) {
        super(project, name);
    }

    protected VssSourceConfig(boolean isNew) {
        super(isNew);
    }

    public VssSourceConfig() {
        super();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getRepository()
     */
    public VssRepository getRepository() {
        return (VssRepository) super.getRepository();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#setRepository(Repository)
     */
    public void setRepository(Repository repository) {
        // Rejects any other type, including null, since instanceof is false for null, before the
        // superclass stores it.
        if (!(repository instanceof VssRepository)) {
            throw new ClassCastException("Expected VssRepository");
        }
        super.setRepository(repository);
    }

    @Override
    public void setWorkDirScript(WorkDirScript workDirConfig) {
    	// The comparison is by handle, so assigning a script whose handle equals the current one
    	// changes nothing and leaves the config clean; passing null clears both fields and marks
    	// dirty only if a script was set.
    	Handle workDirConfigHandle = workDirConfig == null ? null : new Handle(workDirConfig);
    	
    	if (this.workDirConfigHandle == null ? workDirConfigHandle != null 
    										 : !this.workDirConfigHandle.equals(workDirConfigHandle)) {

    		setDirty();
    		
    		this.workDirConfig = workDirConfig;
    		this.workDirConfigHandle = workDirConfigHandle;
    	}    	
    }
    
    @Override
    public WorkDirScript getWorkDirScript() {        
    	// Loads lazily: the script is dereferenced once and then cached until serialization drops
    	// it again.
    	if (workDirConfig == null && workDirConfigHandle != null) {
    		workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
    	}

    	return workDirConfig;
    }
    
    /**
     * Add the specified module
     * @param module
     */
    public void addVssModule(VssModule module) {
        // Modules that are equal to one already present are ignored, so adding the same module
        // twice keeps one entry and does not mark dirty; the owner is set only when the module is
        // actually added.
        if (!moduleList.contains(module)) {
            setDirty();
            module.setOwner(this);
            moduleList.add(module);
        }
    }
    
    /**
     * Remove the specified module
     * @param module
     */
    public void removeVssModule(VssModule module) {
        // Marks dirty only when the list held the module and it was removed.
        if (moduleList.remove(module)) {
            setDirty();
        }
    }
    
    /**
     * Get the modules as an array.
     * @return The module array.
     */
    public VssModule[] getModuleArray() {
        // Returns a fresh array, so changing the array leaves the module list untouched.
        return moduleList.toArray(new VssModule[0]);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getProjectHandle()
     */
    protected Handle getProjectHandle() {
        return this.projectHandle;
    }
    
    /**
     * Set the project handle.
     */
    protected void setProjectHandle(Handle handle) {
        setDirty();
        this.projectHandle = handle;
    }
    
    /**
     * @return cleanup
     */
    public boolean getCleanup() {
        return this.cleanup;
    }
    
    /**
     * @param bool
     */
    public void setCleanup(boolean bool) {
        // Unlike setCleanWorkspace on the step config, this marks dirty even when the value does
        // not change.
        setDirty();
        this.cleanup = bool;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // With two modules this yields "VssSourceConfiguration [repository: R, module: M1, module:
        // M2]"; String.valueOf prints a null repository or module as null.
        StringBuilder s = new StringBuilder("VssSourceConfiguration [");
        s.append("repository: ").append(String.valueOf(getRepository()));
        for (int i = 0; i < moduleList.size(); i++) {
            s.append(", module: ").append(String.valueOf(moduleList.get(i)));
        }
        
        s.append("]");
        return s.toString();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#duplicate()
     */
    public VssSourceConfig duplicate() {
        // The copy gets its own duplicate of each module through addVssModule, which sets the copy
        // as owner, while the work-dir script object itself is shared by reference.
        VssSourceConfig dupe = new VssSourceConfig();
        dupe.setCleanup(getCleanup());
        dupe.setWorkDirScript(this.getWorkDirScript());
        VssModule[] modeles = getModuleArray();
        for (VssModule modele : modeles) {
            dupe.addVssModule(modele.duplicate());
        }
        
        // The common attributes are copied last, after the VSS-specific fields.
        copyCommonAttributes(dupe);
        return dupe;
    }
    
    public Class<? extends VssSourceConfig> getSourceConfigType() {
        return VssSourceConfig.class;
    }
}
