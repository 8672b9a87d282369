/*
 * Holds a StarTeam source configuration: its repository, a working-directory script and an ordered
 * list of StarTeam modules. Changing the work-dir script or removing a module calls setDirty only
 * on a real change, while adding a module always does, so persistence can tell what to save. The
 * work-dir script is kept both as a handle, which is persisted, and as a transient cached object
 * resolved from the handle on first read. duplicate builds a fresh copy from these pieces plus the
 * inherited common attributes.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.repository.starteam.StarTeamRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.WithModules;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates configuration details for a StarTeam source
 */
public class StarTeamSourceConfig extends SourceConfig implements WithWorkDirScript, WithModules {

    private static final long serialVersionUID = -3355640067810156790L;

    /**
     *  Cached work dir script, resolved lazily from its handle
     */
    private transient WorkDirScript workDirConfig = null;
    /**
     * Persisted reference to the work-dir script; it, not the cached object, decides equality in
     * setWorkDirScript.
     */
    protected Handle workDirConfigHandle = null;
    
    /**
     * Constructor.
     *
     * @param project parent project.
     * @param name  configuration name.
     */
    public StarTeamSourceConfig(Project project, String name) {
        super(project, name);
    }

    protected StarTeamSourceConfig(boolean temp) {
        super(temp);
    }

    public StarTeamSourceConfig() {
        super();
    }

    @Override
    public StarTeamRepository getRepository() {
        return (StarTeamRepository) super.getRepository();
    }

    @Override
    public void setRepository(Repository repo) {
        // instanceof is false for null, so passing null also throws here rather than clearing the
        // repository.
        if (!(repo instanceof StarTeamRepository)) {
            throw new ClassCastException("StarTeamRepositoryConfig expected");
        }
        
        super.setRepository(repo);
    }

    /**
     * @param workDirConfig the WorkDirConfig for this StarTeam source to set
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = workDirConfig == null ? null : new Handle(workDirConfig);
        // Compares handles null-safely: setting the same script again, or null when none is set,
        // leaves the config untouched and not dirty.
        if (this.workDirConfigHandle == null ? workDirConfigHandle != null : 
            !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    /**
     * @return workDirConfig the WorkDirConfig for this StarTeam source
     */
    public WorkDirScript getWorkDirScript() {
        // The cache is transient, so after deserialization it is null and the script is fetched
        // once from the handle.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript)workDirConfigHandle.dereference();
        }
        return workDirConfig;
    }

    /** List of StarTeamModule objects */
    private List<StarTeamModule> moduleList = new ArrayList<StarTeamModule>();

    /**
     * Adds the StarTeamModule to this configuration.
     * @param module StarTeamModule.
     */
    public void addStarTeamModule(StarTeamModule module) {
        // Marks dirty before the duplicate check, so re-adding a module already in the list (by
        // equals) still marks the config dirty but neither re-owns nor re-adds it.
        setDirty();
        if (!moduleList.contains(module)) {
            module.setOwner(this);
            moduleList.add(module);
        }
    }

    /**
     * Removes the module from this configuration.
     * @param starteamModule StarTeamModule to remove.
     */
    public void removeStarTeamModule(StarTeamModule starteamModule) {
        if (moduleList.remove(starteamModule)) {
            setDirty();
        }
    }

    /**
     * @return an array of the modules for this configuration.
     */
    public StarTeamModule[] getModuleArray() {
        // Returns a new array each call, so callers cannot change the module list through it.
        return moduleList.toArray(new StarTeamModule[0]);
    }

    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getProjectHandle()
     */
    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("StarTeamSourceConfiguration [");
        s.append("id: ").append(String.valueOf(getId())); // inherited
        s.append(", name: ").append(String.valueOf(getName()));  // inherited
        s.append(", description: ").append(String.valueOf(getDescription())); // inherited
        s.append(", repository: ");  // inherited
        // The repository part is left blank when no repository handle is set.
        if (getRepositoryHandle() != null) {
            s.append(getRepositoryHandle().toString());
        }
        for (int i=0; i<moduleList.size(); i++) {
            s.append(", module: ").append(moduleList.get(i).toString());
        }
        s.append("]");
        return s.toString();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.Duplicable#duplicate()
     */
    @Override
    public StarTeamSourceConfig duplicate() {
        
        StarTeamSourceConfig dupe = new StarTeamSourceConfig();
        
        // The copy points at the same work-dir script through a new handle; the script itself is
        // not duplicated.
        dupe.setWorkDirScript(this.getWorkDirScript());
        
        // copy module configs
        StarTeamModule[] modeles = this.getModuleArray();
        for (StarTeamModule modele : modeles) {
            // Each module is duplicated, and addStarTeamModule makes the new config the copy's
            // owner.
            dupe.addStarTeamModule(modele.duplicate());
        }

        this.copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getSourceConfigType()
     */
    @Override
    public Class<? extends StarTeamSourceConfig> getSourceConfigType() {
        return StarTeamSourceConfig.class;
    }
}
