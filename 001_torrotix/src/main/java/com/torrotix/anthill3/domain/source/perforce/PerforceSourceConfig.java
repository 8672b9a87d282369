/*
 * Holds the Perforce-specific settings of a project's source configuration: client name,
 * clientspec template, label script, work directory script and several boolean switches. Client
 * and template names are stored raw and expanded through ParameterResolver only when the resolved
 * getters are called. The work directory script is kept both as a transient object and as a
 * persistent Handle, and the object is rebuilt from the handle on first read after the config is
 * loaded. duplicate copies each of these settings into a fresh instance, and the XML exporter and
 * marshaller in this package write and read the same fields.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.perforce.PerforceRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

/**
 * Source control configuration for Perforce
 */
public class PerforceSourceConfig
    extends SourceConfig
    implements WithWorkDirScript {

    private static final long serialVersionUID = 2420647435751648256L;

    /**
     * Key names published as constants; no method of this class reads them.
     */
    public static final String DEPOT_PATHS_KEY      = "depot-paths";
    public static final String TIMEZONE_DIFF_KEY    = "timezone-difference";
    public static final String CLIENTSPEC_NAME      = "clientspec-name";
    
    /**
     * Raw client/workspace name, possibly holding parameters that getResolvedClientName expands;
     * null until set.
     */
    private String client = null;
    
    private boolean cleanupWorkspace = false;

    /**
     * Tells anthill3 to leave files w/o labels in the workspace
     */
    private boolean preserveFilesWithoutLabel = false;
    
    private String clientspecTemplateName = null;

    private String labelScript = null;
    
    /**
     * Transient cache of the script, so it is not serialized; after deserialization it is null and
     * getWorkDirScript reloads it from workDirConfigHandle, which is the persisted reference.
     */
    private transient WorkDirScript workDirConfig = null;
    protected Handle workDirConfigHandle = null;
    
    /**
     * Forced to true whenever a non-null clientspec template name is set; only setUsingTemplate
     * can turn it back to false.
     */
    private boolean isUsingTemplate = false;
    
    private boolean isLabelingMultipleProjects = false;

    private boolean isLoggingIn = false;

    private boolean doNotUpdateHaveList = false;

    public PerforceSourceConfig(Project project, String name) {
        super(project, name);
    }

    protected PerforceSourceConfig(boolean isNew) {
        super(isNew);
    }

    public PerforceSourceConfig() { }

    @Override
    public PerforceRepository getRepository() {
        // setRepository below accepts only PerforceRepository instances, which is what lets this
        // cast succeed for repositories assigned through it.
        return (PerforceRepository) super.getRepository();
    }

    @Override
    public void setRepository(Repository repository) {
        // Other repository types are rejected with a ClassCastException before the base class
        // stores anything.
        if (!(repository instanceof PerforceRepository)) {
            throw new ClassCastException("Expected PerforceRepositoryConfiguration");
        }
        super.setRepository(repository);
    }

    public String getResolvedClientName() {
        // Parameters are expanded at call time, so the stored client value stays unchanged and the
        // result can differ between calls.
        return ParameterResolver.resolve(client);
    }
    
    public String getClient() {
        return client;
    }

    /**
     * Set the client name.
     * 
     * @param client client/workspace name
     */
    public void setClient(String client) {
        setDirty();
        this.client = client;
    }
    
    public boolean getCleanupWorkspace() {
        return cleanupWorkspace;
    }
    
    public void setCleanupWorkspace(boolean cleanupWorkspace) {
        this.cleanupWorkspace = cleanupWorkspace;
    }

    public boolean getPreserveFilesWithoutLabel() {
        return preserveFilesWithoutLabel;
    }
    
    public void setPreserveFilesWithoutLabel(boolean preserveFilesWithoutLabel) {
        this.preserveFilesWithoutLabel = preserveFilesWithoutLabel;
    }

    public String getClientspecTemplateName() {
        return clientspecTemplateName;
    }

    public String getResolvedClientspecTemplateName() {
        String result = clientspecTemplateName;

        // A null template name is returned as null without calling the resolver.
        if (clientspecTemplateName != null) {
            result = ParameterResolver.resolve(clientspecTemplateName);
        }

        return result;
    }

    public void setClientspecTemplateName(String clientspecTemplateName) {
        setDirty();
        this.clientspecTemplateName = clientspecTemplateName;
        
        // Only a non-null name turns template use on; setting "tmpl" and then null leaves
        // isUsingTemplate true.
        if (clientspecTemplateName != null) {
            isUsingTemplate = true;
        }
    }

    /**
     * @param labelScript the labelScript to set
     */
    public void setLabelScript(String labelScript) {
        this.labelScript = labelScript;
    }

    /**
     * @return the labelScript
     */
    public String getLabelScript() {
        return labelScript;
    }

    /**
     * Set the work dir config.
     * 
     * @param workDirConfig
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // A new Handle is built for the incoming script so it can be compared with the stored
        // handle below.
        Handle workDirConfigHandle = workDirConfig == null ? null : new Handle(workDirConfig);
        
        // Fields change and the object is marked dirty only when the handles differ by equals, so
        // passing a script whose handle equals the stored one changes nothing; null on both sides
        // is also treated as no change.
        if (this.workDirConfigHandle == null ? workDirConfigHandle != null :
            !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    /**
     * Work dir config.
     * 
     * @return configuration
     */
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only when the cached object is missing, so later calls reuse
        // the same instance.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        return workDirConfig;
    }
    
    public boolean getIsUsingTemplate() {
        return isUsingTemplate;
    }
    public void setUsingTemplate(boolean isUsingTemplate) {
        this.setDirty();
        this.isUsingTemplate = isUsingTemplate;
    }
    
    public boolean getIsLabelingMultipleProjects() {
        return isLabelingMultipleProjects;
    }

    public void setLabelingMultipleProjects(boolean isLabelingMultipleProjects) {
        this.isLabelingMultipleProjects = isLabelingMultipleProjects;
    }
    
    /**
     * Do not update the have list.
     * 
     * @return true if should not update the have list.
     */
    public boolean getDoNotUpdateHaveList() {
        return this.doNotUpdateHaveList;
    }

    /**
     * Do not update the have list.
     * 
     * @param doNotUpdateHaveList
     */
    public void setDoNotUpdateHaveList(boolean doNotUpdateHaveList) {
        this.doNotUpdateHaveList = doNotUpdateHaveList;
    }

    @Override
    public String toString() {
        // Lists repository, client, cleanup, preserve and template name; the other flags are not
        // included.
        String s = "PerforceSourceConfig [";
        s += "repository: " + getRepository();
        s += ", client: " + client;
        s += ", cleanupWorkspace: " + cleanupWorkspace;
        s += ", preserveFilesWithoutLabel: " + preserveFilesWithoutLabel;
        s += ", clientspecTemplateName: " + clientspecTemplateName;
        s += "]";
        return s;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getProjectHandle()
     */
    @Override
    protected Handle getProjectHandle() {
        // Returns the projectHandle field inherited from SourceConfig.
        return projectHandle;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.source.SourceConfig#duplicate()
     */
    @Override
    public PerforceSourceConfig duplicate() {
        // Built with the no-argument constructor, then filled through the setters so their dirty
        // marking and template side effect apply to the copy.
        PerforceSourceConfig dupe = new PerforceSourceConfig();
        
        dupe.setCleanupWorkspace(getCleanupWorkspace());
        dupe.setClient(getClient());
        dupe.setClientspecTemplateName(getClientspecTemplateName());
        dupe.setLabelingMultipleProjects(getIsLabelingMultipleProjects());
        dupe.setLabelScript(getLabelScript());
        dupe.setPreserveFilesWithoutLabel(getPreserveFilesWithoutLabel());
        // Runs after setClientspecTemplateName, so the copied flag overrides the true that a
        // non-null template name forces.
        dupe.setUsingTemplate(getIsUsingTemplate());
        // The dereferenced script is passed, so the copy gets its own new Handle to the same
        // script.
        dupe.setWorkDirScript(getWorkDirScript());
        dupe.setLoggingIn(getIsLoggingIn());
        dupe.setDoNotUpdateHaveList(getDoNotUpdateHaveList());
        
        // Attributes held by the base class are copied last through copyCommonAttributes.
        copyCommonAttributes(dupe);
        
        return dupe;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getSourceConfigType()
     */
    @Override
    public Class<? extends PerforceSourceConfig> getSourceConfigType() {
        return PerforceSourceConfig.class;
    }

    public boolean getIsLoggingIn() {
        return isLoggingIn;
    }

    public void setLoggingIn(boolean isLoggingIn) {
        this.isLoggingIn = isLoggingIn;
    }
}
