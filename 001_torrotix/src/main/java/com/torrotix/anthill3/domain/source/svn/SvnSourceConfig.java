/*
 * Subversion source configuration holding one SvnRepository, a work directory script and an
 * ordered list of SvnModule entries that it owns. The work directory script is kept both as a
 * transient object and as a Handle: the setter keeps the two in step, and the getter rebuilds the
 * object from the handle when only the handle is present. Adding or removing a module marks the
 * config dirty only when the list changes. duplicate copies the modules deeply but shares the work
 * directory script.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.repository.svnrepository.SvnRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.WithModules;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

/**
 * Source configuration for Subversion.
 * 
 * <p><code>SvnSourceConfig</code> instances hold a <code>WorkDirScript</code> and a list 
 * of <code>SvnModule</code>.
 *
 * <p>Each <code>SvnSourceConfig</code> has a single <code>SvnRepository</code>.
 *
 */
public class SvnSourceConfig 
    extends SourceConfig<SvnRepository>
    implements WithWorkDirScript, WithModules {

    public SvnSourceConfig(Project project, String name) {
        super(project, name);
    }

    protected SvnSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    public SvnSourceConfig() {
    }

    /**
     * Sets the repository.
     * @param repository the <code>SvnRepository</code> for this 
     *        <code>SvnSourceConfig</code>.
     * @throws ClassCastException if the 'repository' argument is not an 
     *         instance of <code>SvnRepository</code>.
     */
    @Override
    public void setRepository(SvnRepository repository) {
        // A null repository also fails this instanceof test, so passing null raises
        // ClassCastException instead of clearing the repository.
        if (!(repository instanceof SvnRepository)) {
            throw new ClassCastException("Expected SvnRepository");
        }
        super.setRepository(repository);
    }
    
    /**
     * Returns the repository.
     * @return the <code>SvnRepository</code>.
     */
    @Override
    public SvnRepository getRepository() {
        return super.getRepository();
    }

    public void setWorkDirScript(WorkDirScript workDirConfig) {
        Handle workDirConfigHandle = (workDirConfig == null)  ?  null  :
            new Handle(workDirConfig);

        // A change is judged by handle equality: null to non-null, non-null to null, or two
        // unequal handles. Setting an equal handle leaves the config clean and keeps the cached
        // object.
        if ((this.workDirConfigHandle == null)
            ?  workDirConfigHandle != null
            :  !this.workDirConfigHandle.equals(workDirConfigHandle)) {

            setDirty();

            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    public WorkDirScript getWorkDirScript() {
        // The object field is transient, so after Java deserialization only the handle survives;
        // the first call then dereferences the handle and caches the result.
        if (workDirConfig == null
            && workDirConfigHandle != null) {

            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }

        return workDirConfig;
    }

    public void addSvnModule(SvnModule module) {
        // A module that is already owned by this config and already listed is skipped. Any other
        // module, including a listed one whose owner is different, is re-owned and appended. The
        // module must be non-null.
        if (module.getOwner() != this || !moduleList.contains(module)) {
            setDirty();
            module.setOwner(this);
            moduleList.add(module);
        }
    }

    public void removeSvnModule(SvnModule module) {
        // The owner of a removed module is left unchanged.
        if (moduleList.remove(module)) {
            setDirty();
        }
    }

    public SvnModule[] getModuleArray() {
        // A new array is returned on each call, so changing it does not alter the list.
        return moduleList.toArray(new SvnModule[0]);
    }
    
    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }
    
    protected void setProjectHandle(Handle handle) {
        setDirty();
        projectHandle = handle;
    }

    /**
     * @return the string representation of this object
     */
    @Override
    public String toString() {
        // Produces, for example, SvnSourceConfiguration [repository: R, module: M1, module: M2],
        // with the modules in list order.
        StringBuilder s = new StringBuilder("SvnSourceConfiguration [");

        s.append("repository: ").append(getRepository());
        
        for (int i = 0; i < moduleList.size(); i++) {
            SvnModule module = moduleList.get(i);

            s.append(", module: ").append(module);
        }
        s.append("]");

        return s.toString();
    }

    /**
     * Create a clone of this SourceConfig
     * @return a SourceConfig
     */
    @Override
    public SvnSourceConfig duplicate() {
        SvnSourceConfig dupe = new SvnSourceConfig();

        // The same WorkDirScript object is reused. Each module is duplicated, and addSvnModule
        // makes dupe the owner of the copy.
        dupe.setWorkDirScript(getWorkDirScript());
        SvnModule[] modules = getModuleArray();
        for (SvnModule module : modules) {
            dupe.addSvnModule(module.duplicate());
        }
        copyCommonAttributes(dupe);

        return dupe;
    }

    @Override
    public Class<? extends SvnSourceConfig> getSourceConfigType()
    {
        return SvnSourceConfig.class;
    }

    
	private static final long serialVersionUID = 2420647435751648256L;

    // Associations
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;
    
    private List<SvnModule> moduleList = new ArrayList<SvnModule>();
}
