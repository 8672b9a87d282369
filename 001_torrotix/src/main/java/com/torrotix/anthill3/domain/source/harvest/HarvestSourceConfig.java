package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.harvest.HarvestRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

/**
 * Source config for a Harvest repository. It holds the project, view path, package and state
 * selection, file pattern, snapshot options and directory structure, plus a work dir script held
 * by handle.
 */
public class HarvestSourceConfig extends SourceConfig implements WithWorkDirScript {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = 2420647435751648256L;

    /**
     *  Non-persisted member. Caches the work dir script once it has been
     *  loaded through getWorkDirScript.
     */
    private transient WorkDirScript workDirConfig = null;
    
    /**
     * References the work dir script.
     */
    protected Handle workDirConfigHandle = null;
    
    private String projectName = null;
    
    /**
     * The view path defaults to "/". The boolean defaults below are true for
     * useOnlyPackageVersions, checkoutPackagesOnViewPath and includeViewPathInSnapshot, and false
     * for includeBaselineInSnapshot.
     */
    private String viewPath = "/";
    private String packageName = null;
    private boolean useOnlyPackageVersions = true;
    private String stateName = null;
    private String packageStateName = null;
    /**
     * The double quotes are part of the default value, so the stored pattern is three characters
     * long.
     */
    private String filePattern = "\"*\"";
    private String snapshot = null;
    private boolean checkoutPackagesOnViewPath = true;
    private boolean includeBaselineInSnapshot = false;
    private boolean includeViewPathInSnapshot = true;
    private String dirStructure = "pc";
 
    /**
     * Constructor 
     */
    public HarvestSourceConfig(Project project, String name) {
        super(project, name);
    }

    /**
     * Constructor
     * @param isNew
     */
    protected HarvestSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * empty constructor
     */
    public HarvestSourceConfig() {
    }
    
    /**
     * Overriding the setter to check for HarvestRepository
     * (non-Javadoc)
     * @see com.torrotix.anthill3.domain.source.SourceConfig#setRepository(com.torrotix.anthill3.domain.repository.Repository)
     */
    public void setRepository(Repository repository) {
        // Rejects anything but a HarvestRepository, including null, before the base setter runs.
        // This keeps the cast in getRepository valid for values set here.
        if (!(repository instanceof HarvestRepository)) {
            throw new ClassCastException("Expected HarvestRepository");
        }
        
        super.setRepository(repository);
    }

    /**
     * Overriding the getter to return a HarvestRepository
     * (non-Javadoc)
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getRepository()
     */
    public HarvestRepository getRepository() {
        // Holds for repositories set through setRepository. A null from the base getter is
        // returned as null.
        return (HarvestRepository) super.getRepository();
    }

    /**
     * Specifies a work dir configuration.
     * @param workDirConfig - work dir configuration
     */
    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // Compares handles rather than instances. Setting a script whose handle equals the current
        // one, or null when there is none, changes nothing and keeps the cached instance.
        Handle workDirConfigHandle = workDirConfig == null ? null
                : new Handle(workDirConfig);
        if (this.workDirConfigHandle == null ? workDirConfigHandle != null
                : !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            // The dirty mark, the cache and the handle are updated together, so the cache never
            // refers to a script other than the handle's.
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }
    
    /**
     * Retrieves the work dir configuration 
     * @return WorkDirScript
     */
    public WorkDirScript getWorkDirScript() {
        // The handle is dereferenced only on first use, and the result is cached. The cache is
        // transient, so after deserialization it starts null and is reloaded here.
        if (workDirConfig == null && workDirConfigHandle != null) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
        }
        return workDirConfig;
    }
    
    /**
     * @return Handle
     */
    protected Handle getProjectHandle() {
        // projectHandle is inherited. The setter marks the config dirty unconditionally.
        return projectHandle;
    }
    
    /**
     * @param handle
     */
    protected void setProjectHandle(Handle handle) {
        setDirty();
        projectHandle = handle;
    }
    
    /**
     * Returns the Harvest project name.
     * @return text - Harvest project name for the starting view path.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Specifies the Harvest project name.
     * @param projectName - Harvest project name.
     */
    public void setProjectName(String projectName) {
        // Setters in this class mark the config dirty on every call, even when the value is
        // unchanged.
        setDirty();
        this.projectName = projectName;
    }
    
    /**
     * Returns the view path name.
     * @return text - The view path in the specified Harvest project.
     */
    public String getViewPath() {
        return viewPath;
    }

    /**
     * Specifies the view path name.
     * @param viewPath - The view path in the specified Harvest project.
     */
    public void setViewPath(String viewPath) {
        setDirty();
        this.viewPath = viewPath;
    }

    /**
     * Returns the pattern of the package to process.
     * @return text - Pattern of the package to process; null if all packages are included.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Specifies the pattern of package names to process.
     * @param packageName - Pattern of the package to process.
     */
    public void setPackageName(String packageName) {
        setDirty();
        this.packageName = packageName;
    }
    
    /**
     * Returns a flag whether to only include files that have been packaged.
     * @return boolean
     */
    public boolean getUseOnlyPackageVersions() {
        return useOnlyPackageVersions;
    }

    /**
     * Specifies how files are to be selected.
     * @param useOnlyPackageVersions 
     * <br> true: Use only the version of the file in the specified promotion level 
     * or package version. Do not use the latest version of the file.
     * <br> false: If a version of a file exists in the specified promotion level, 
     * use this version. If there is no version of a file at the promotion level, 
     * use the latest version of the file.
     */
    public void setUseOnlyPackageVersions(boolean useOnlyPackageVersions) {
        setDirty();
        this.useOnlyPackageVersions = useOnlyPackageVersions;
    }
    
    /**
     * Returns the state to get versions from.
     * @return text - The state to get versions from.
     */
    public String getStateName() {
        return stateName;
    }

    /**
     * Specifies the state to get versions from.
     * @param stateName - The state to get versions from.
     */
    public void setStateName(String stateName) {
        setDirty();
        this.stateName = stateName;
    }
    
    /**
     * Returns a package state to use to limit the list of packages.
     * @return text - A package state to limit packages.
     */
    public String getPackageStateName() {
        return packageStateName;
    }

    /**
     * Specifies whether to limit the list of packages.
     * @param packageStateName - The package state to limit packages.
     */
    public void setPackageStateName(String packageStateName) {
        setDirty();
        this.packageStateName = packageStateName;
    }
    
    /**
     * Returns the pattern of source file names.
     * @return filePattern - The pattern specifying the file names to checkout.
     */
    public String getFilePattern() {
        return filePattern;
    }

    /**
     * Specifies a pattern of source file names. 
     * @param filePattern - The pattern specifying the file names to checkout.
     */
    public void setFilePattern(String filePattern) {
        setDirty();
        this.filePattern = filePattern;
    }
    
    /**
     * Returns a snapshot name.
     * @return text - A snapshot name.
     */
    public String getSnapshot() {
        return snapshot;
    }

    /**
     * Specifies a snapshot name.
     * @param snapshot - The new snapshot name.
     */
    public void setSnapshot(String snapshot) {
        setDirty();
        this.snapshot = snapshot;
    }
    
    /**
     * Returns the baseline package flag.
     * @return boolean - Set to true to only checkout packages
     * on the view path in the project.
     */
    public boolean getCheckoutPackagesOnViewPath () {
        return checkoutPackagesOnViewPath;
    }

    /**
     * Specifies the baseline package flag.
     * @param checkoutPackagesOnViewPath - Set to true to only checkout packages
     * on the view path in the project.
     */
    public void setCheckoutPackagesOnViewPath (boolean checkoutPackagesOnViewPath) {
        setDirty();
        this.checkoutPackagesOnViewPath = checkoutPackagesOnViewPath;
    }

    /**
     * Returns the directory structure to create.
     * @return text - directory structure to create.
     */
    public String getDirStructure() {
        return dirStructure;
    }

    /**
     * Specifies the directory structure to create.
     * @param dirStructure - The directory structure to create.
     */
    public void setDirStructure(String dirStructure) {
        setDirty();
        this.dirStructure = dirStructure;
    }

    public boolean getIncludeBaselineInSnapshot () {
        return includeBaselineInSnapshot;
    }

    public void setIncludeBaselineInSnapshot (boolean includeBaselineInSnapshot) {
        setDirty();
        this.includeBaselineInSnapshot = includeBaselineInSnapshot;
    }

    public boolean getIncludeViewPathInSnapshot () {
        return includeViewPathInSnapshot;
    }

    public void setIncludeViewPathInSnapshot (boolean includeViewPathInSnapshot) {
        setDirty();
        this.includeViewPathInSnapshot = includeViewPathInSnapshot;
    }

    /**
     * Print the Harvest configuration.
     * @return String
     */
    public String toString() {
        // The repository goes through String.valueOf, so a null repository prints as "null".
        // Snapshot settings and the work dir script are not listed.
        String s = "HarvestSourceConfiguration [";
        s += "repository: " + String.valueOf(getRepository());
        s += ", Harvest project: " + this.projectName;
        s += ", viewPath: " + this.viewPath;
        s += ", package: " + this.packageName;
        s += ", useOnlyPackageVersions: " + this.useOnlyPackageVersions;
        s += ", checkoutPackagesOnViewPath: " + this.checkoutPackagesOnViewPath;
        s += ", state: " + this.stateName;
        s += ", packageState: " + this.packageStateName;
        s += ", filePattern: " + this.filePattern;
        s += ", directoryStructure: " + this.dirStructure;
        s += "]";
        return s;
    }
    
    /**
     * Creates a copy of this source config.
     */
    public HarvestSourceConfig duplicate() {
        // getWorkDirScript may dereference the handle here. The copy gets a new handle to the same
        // script instance, not a copy of the script.
        HarvestSourceConfig dupe = new HarvestSourceConfig();

        dupe.setFilePattern(this.getFilePattern());
        dupe.setPackageName(this.getPackageName());
        dupe.setProjectName(this.getProjectName());
        dupe.setSnapshot(this.getSnapshot());
        dupe.setStateName(this.getStateName());
        dupe.setUseOnlyPackageVersions(this.getUseOnlyPackageVersions());
        dupe.setCheckoutPackagesOnViewPath(this.getCheckoutPackagesOnViewPath());
        dupe.setViewPath(this.getViewPath());
        dupe.setWorkDirScript(this.getWorkDirScript());
        dupe.setPackageStateName(this.getPackageStateName());
        dupe.setDirStructure(this.getDirStructure());
        dupe.setIncludeBaselineInSnapshot(this.getIncludeBaselineInSnapshot());
        dupe.setIncludeViewPathInSnapshot(this.getIncludeViewPathInSnapshot());

        // Common attributes are copied after the Harvest-specific fields.
        copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    /**
     * Always HarvestSourceConfig.class, even for a subclass instance.
     */
    public Class<? extends HarvestSourceConfig> getSourceConfigType() {
        return HarvestSourceConfig.class;
    }
}
