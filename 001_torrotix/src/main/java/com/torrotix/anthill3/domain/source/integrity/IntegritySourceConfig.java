/*
 * Holds the source settings for a project that uses an IntegrityRepository: project file name,
 * project directory, tag, branch and a link to a work-directory script. The script is stored as a
 * Handle and resolved lazily into a transient field on first read. Each setter marks the config
 * dirty only when the value actually changes. setRepository refuses anything that is not an
 * IntegrityRepository, and the cast in getRepository depends on that.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.integrity.IntegrityRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Represents the configuration for a Integrity VCS system.
 */
public class IntegritySourceConfig
    extends SourceConfig
    implements WithWorkDirScript {
    private static final long serialVersionUID = 1L;

    /**
     * Transient cache of the resolved script; it is null after deserialization, and
     * getWorkDirScript rebuilds it from the handle.
     */
    private transient WorkDirScript workDirConfig = null;
    /**
     * The stored reference to the script; setWorkDirScript always updates it together with
     * workDirConfig.
     */
    protected Handle workDirConfigHandle = null;
    
    private String projectFileName;
    private String projectDir;
    
    private String tag;
    private String branch;


//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * 
     * @param project
     * @param name
     */
    public IntegritySourceConfig(Project project, String name) {
        super(project, name);
    }

//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * 
     * @param isNew
     */
    protected IntegritySourceConfig(boolean isNew) {
        // Hands isNew to the parent; the XML marshaller builds instances through this form with
        // false.
        super(isNew);
    }

//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public IntegritySourceConfig() {
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    @Override
    public IntegrityRepository getRepository() {
        // The cast relies on setRepository accepting only IntegrityRepository; if no repository is
        // set, a null result passes the cast.
        return (IntegrityRepository)super.getRepository();
    }

//----------------------------------------------------------------------------------------------
    /**
     * 
     * @see com.torrotix.anthill3.domain.source.SourceConfig#setRepository(com.torrotix.anthill3.domain.repository.Repository)
     */
    @Override
    public void setRepository(Repository repository) {
    	// isInstance is false for null, so passing null also throws ClassCastException("Expected
    	// IntegrityRepository").
    	if(! IntegrityRepository.class.isInstance(repository)) {
        	throw new ClassCastException("Expected IntegrityRepository");
        }
    	super.setRepository(repository);
    }

//----------------------------------------------------------------------------------------------
    @Override
    public IntegritySourceConfig duplicate() {
        IntegritySourceConfig dupe = new IntegritySourceConfig();
        
        // Goes through the getter so that a script known only by its handle is dereferenced first;
        // the copy shares the same script object.
        dupe.setWorkDirScript(getWorkDirScript());      
        
        dupe.setProjectDir(getProjectDir());
        dupe.setProjectFileName(getProjectFileName());
        
        dupe.setBranch(getBranch());
        dupe.setTag(getTag());
        
        copyCommonAttributes(dupe);
         
        return dupe;
    }
    
//----------------------------------------------------------------------------------------------
    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }

//----------------------------------------------------------------------------------------------
    protected void setProjectHandle(Handle handle) {
        // Marks the config dirty on every call, before assigning, unlike the equality-checked
        // setters below.
        setDirty();
        projectHandle = handle;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public Class<? extends IntegritySourceConfig> getSourceConfigType() {
        // Returns this class literal even for subclasses, whatever the runtime type is.
        return IntegritySourceConfig.class;
    }

//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
//----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#getWorkDirScript()
     */
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only while the cache is empty, so later calls return the
        // cached object; if both are null, the result is null.
        if (this.workDirConfig == null && this.workDirConfigHandle != null) {
            this.workDirConfig = (WorkDirScript) this.workDirConfigHandle.dereference();
        }
        return this.workDirConfig;
    }

//----------------------------------------------------------------------------------------------
    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#setWorkDirScript(com.torrotix.anthill3.domain.workdir.WorkDirScript)
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // A new Handle is built from the script on each call; a null script gives a null handle.
        Handle workDirConfigHandle = (workDirConfig == null) ? null : new Handle(workDirConfig);
        // Handles are compared, not script objects. Null to null counts as no change; null to
        // non-null, or unequal handles, counts as a change. Only a change sets the dirty flag and
        // both fields.
        if ((this.workDirConfigHandle == null) ? (workDirConfigHandle != null) : !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            this.setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
//----------------------------------------------------------------------------------------------
    public String getBranch() {
        return branch;
    }

//----------------------------------------------------------------------------------------------
    public void setBranch(String branch) {
        // ObjectUtil.isEqual decides whether the value changed; for example, setting branch "main"
        // when it is already "main" leaves the dirty flag untouched.
        if (!ObjectUtil.isEqual(this.branch, branch)) {
            this.setDirty();
            this.branch = branch;
        }
    }

//----------------------------------------------------------------------------------------------
    public String getProjectDir() {
        return projectDir;
    }
    
//----------------------------------------------------------------------------------------------
    public void setProjectDir(String projectDir) {
        // Same change check as setBranch, so repeating the current directory does not mark the
        // config dirty.
        if (!ObjectUtil.isEqual(this.projectDir, projectDir)) {
            this.setDirty();
            this.projectDir = projectDir;
        }
    }

//----------------------------------------------------------------------------------------------
    public String getProjectFileName() {
        return projectFileName;
    }

//----------------------------------------------------------------------------------------------
    public void setProjectFileName(String projectFileName) {
        // Same change check as setBranch.
        if (!ObjectUtil.isEqual(this.projectFileName, projectFileName)) {
            this.setDirty();
            this.projectFileName = projectFileName;
        }
    }

//----------------------------------------------------------------------------------------------
    public String getTag() {
        return tag;
    }

//----------------------------------------------------------------------------------------------
    public void setTag(String tag) {
        // Same change check as setBranch.
        if (!ObjectUtil.isEqual(this.tag, tag)) {
            this.setDirty();
            this.tag = tag;
        }
    }
    
//----------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Labels follow the previous value with no separator, e.g. "IntegritySourceConfig
        // [projectFileName: aprojectDir: nullbranch: ...]". String.valueOf prints null as "null",
        // and the script and common attributes are left out.
        StringBuilder s = new StringBuilder("IntegritySourceConfig [");
        
        s.append("projectFileName: ").append(String.valueOf(getProjectFileName()));
        s.append("projectDir: ").append(String.valueOf(getProjectDir()));
        
        
        s.append("branch: ").append(String.valueOf(getBranch()));
        s.append("tag: ").append(String.valueOf(getTag()));
        
        s.append("]");
        
        return s.toString();
    }
}
