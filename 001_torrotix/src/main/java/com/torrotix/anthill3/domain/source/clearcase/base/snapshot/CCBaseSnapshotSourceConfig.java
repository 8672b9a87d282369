/*
 * Holds the settings of a ClearCase base snapshot source: view and storage paths, config spec,
 * label options, network storage paths, VOB names, changelog rules and a view strategy. Every
 * scalar setter compares the old and new value and calls setDirty only on a real change, so
 * rewriting the same value leaves the config clean. The work-dir script is held twice, as a
 * transient object and as a persistent Handle, and getWorkDirScript rebuilds the object from the
 * handle on demand. The two lists are guarded by the instance lock, which their accessors,
 * toString and duplicate all take.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.clearcase.ClearCaseChangeLogRuleParser;
import com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CCBaseSnapshotSourceConfig
extends ClearCaseSourceConfig
implements WithWorkDirScript {
    private static final long serialVersionUID = 1L;
    
    /**
     * Under the USE_EXISTING strategy this path replaces the stored work-dir script, both in
     * getWorkDirScript and in duplicate.
     */
    private String viewDirectory = null;
    private boolean removeViewPrivateFiles = false;
    
    /**
     * Transient, so it is not serialized. After deserialization only the handle survives, and
     * getWorkDirScript dereferences it on first use.
     */
    private transient WorkDirScript workDirConfig = null;
    /**
     * Persistent reference to the work-dir script. setWorkDirScript compares this handle, not the
     * script object, when it decides whether anything changed.
     */
    protected Handle workDirConfigHandle = null;
    
    private String projectName = null;
    private String viewStorageDirectory = null;
    private String configSpec = null;
    private String labelScript = null;
    /**
     * Starts true, unlike the other flags, which start false.
     */
    private boolean isUseTags = true;
    
    private boolean checkNewConfigSpec = false;
    
    private String networkStorageHostName = null;
    private String networkStorageHostPath = null;
    private String networkStorageGlobalPath = null;
    private boolean isLabelGlobal = false;
    /**
     * Each entry is one rule array. getChangeLogRuleArray reads elements 0 to 3, so every stored
     * rule needs at least four elements. The list is guarded by this.
     */
    private List<String[]> changelogRulesList = new ArrayList<String[]>();
    private String vobTagRoot = null;

    /**
     * Keeps insertion order and duplicates. It is guarded by this.
     */
    private List<String> vobNames = new ArrayList<String>();
    /**
     * Null until set. While it is null, none of the three getIs strategy checks returns true, and
     * getWorkDirScript falls through to the stored script.
     */
    private CCBaseSnapshotStrategyEnum strategyEnum;
    
    public CCBaseSnapshotSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    protected CCBaseSnapshotSourceConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * duplicate uses this constructor and then fills every field through setters or direct list
     * assignment.
     */
    public CCBaseSnapshotSourceConfig() {
    }

    /**
     * @return the networkStorageHostName
     */
    public String getNetworkStorageHostName() {
        return networkStorageHostName;
    }

    /**
     * @param networkStorageHostName the networkStorageHostName to set
     */
    public void setNetworkStorageHostName(String networkStorageHostName) {
        // StringUtils.equals treats two nulls as equal, so setting null over null leaves the
        // config clean. The same compare-then-mark pattern is used by the other string setters.
        if (!StringUtils.equals(this.networkStorageHostName, networkStorageHostName)) {
            setDirty();
            this.networkStorageHostName = networkStorageHostName;
        }
    }

    /**
     * @return the networkStorageHostPath
     */
    public String getNetworkStorageHostPath() {
        return networkStorageHostPath;
    }

    /**
     * @param networkStorageHostPath the networkStorageHostPath to set
     */
    public void setNetworkStorageHostPath(String networkStorageHostPath) {
        if (!StringUtils.equals(this.networkStorageHostPath, networkStorageHostPath)) {
            setDirty();
            this.networkStorageHostPath = networkStorageHostPath;
        }
    }

    /**
     * @return the networkStorageGlobalPath
     */
    public String getNetworkStorageGlobalPath() {
        return networkStorageGlobalPath;
    }

    /**
     * @param networkStorageGlobalPath the networkStorageGlobalPath to set
     */
    public void setNetworkStorageGlobalPath(String networkStorageGlobalPath) {
        if (!StringUtils.equals(this.networkStorageGlobalPath, networkStorageGlobalPath)) {
            setDirty();
            this.networkStorageGlobalPath = networkStorageGlobalPath;
        }
    }

    /**
     * @return viewDirectory
     */
    public String getViewDirectory() {
        return this.viewDirectory;
    }

    /**
     * @param viewDirectory
     */
    public void setViewDirectory(String viewDirectory) {
        if (!StringUtils.equals(this.viewDirectory, viewDirectory)) {
            setDirty();
            this.viewDirectory = viewDirectory;
        }
    }

    /**
     * setProjectName
     *
     * @param projectName
     */
    public void setProjectName(String projectName) {
        if (!StringUtils.equals(this.projectName, projectName)) {
            setDirty();
            this.projectName = projectName;
        }
    }

    public String getProjectName() {
        return projectName;
    }

    public void setWorkDirScript(WorkDirScript workDirConfig) {
        // A null script maps to a null handle, so clearing the script is compared as a handle
        // change too.
        Handle workDirConfigHandle = (workDirConfig == null) ? null : new Handle(workDirConfig);

        // Null-safe comparison: when no handle is stored yet, only a non-null new handle counts as
        // a change; otherwise Handle.equals decides. For example, passing a script whose handle
        // equals the current one changes nothing, and the cached object is not replaced either.
        if ((this.workDirConfigHandle == null) ? (workDirConfigHandle != null) : !this.workDirConfigHandle.equals(workDirConfigHandle)) {
            setDirty();
            this.workDirConfig = workDirConfig;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }

    /**
     * Checks three cases in order. Under USE_EXISTING it returns a new WorkDirScript built from
     * viewDirectory on every call and ignores the stored script. If the object is missing but a
     * handle exists, it dereferences the handle once and caches the result. Otherwise it returns
     * the cached object, which may be null.
     */
    public WorkDirScript getWorkDirScript() {
        WorkDirScript result = null;

        if (CCBaseSnapshotStrategyEnum.USE_EXISTING.equals(getStrategyEnum())) {
            result = new WorkDirScript(this.getViewDirectory());
        } else if ((workDirConfig == null) && (workDirConfigHandle != null)) {
            workDirConfig = (WorkDirScript) workDirConfigHandle.dereference();
            result = workDirConfig;
        } else {
            result = workDirConfig;
        }

        return result;
    }

    /**
     * @return viewStorageDirectory
     */
    public String getViewStorageDirectory() {
        return this.viewStorageDirectory;
    }

    /**
     * @param viewStorageDirectory
     */
    public void setViewStorageDirectory(String viewStorageDirectory) {
        if (!StringUtils.equals(this.viewStorageDirectory, viewStorageDirectory)) {
            setDirty();
            this.viewStorageDirectory = viewStorageDirectory;
        }
    }

    /**
     * @return configSpec
     */
    public String getConfigSpec() {
        return this.configSpec;
    }

    /**
     * @param configSpec
     */
    public void setConfigSpec(String configSpec) {
        if (!StringUtils.equals(this.configSpec, configSpec)) {
            setDirty();
            this.configSpec = configSpec;
        }
    }

    public boolean getIsLabelGlobal() {
        return this.isLabelGlobal;
    }

    public void setLabelGlobal(boolean labelGlobal) {
        if (this.isLabelGlobal != labelGlobal) {
            setDirty();
            isLabelGlobal = labelGlobal;
        }
    }

    /**
     * getVobNameArray
     *
     * @return a String[]
     */
    public synchronized String[] getVobNameArray() {
        // Copies the list under the lock into a fresh array, so changes to the array do not reach
        // vobNames. An empty list gives a zero-length array.
        String[] result = new String[this.vobNames.size()];
        this.vobNames.toArray(result);
        return result;
    }

    /**
     * addVobName
     *
     * @param vobName
     */
    public synchronized void addVobName(String vobName) {
        // Marks the config dirty on every call. The name is appended as given, so a repeated name
        // is stored twice.
        setDirty();
        this.vobNames.add(vobName);
    }

    /**
     * resetVobNames
     */
    public synchronized void resetVobNames() {
        // Clears only a non-empty list, so resetting an already empty list does not mark the
        // config dirty.
        if (!this.vobNames.isEmpty()) {
            setDirty();
            this.vobNames.clear();
        }
    }

    /**
     * addChangeLogRule
     *
     * @param rule
     */
    public synchronized void addChangeLogRule(String rule) {
        // Null or blank text is ignored. Otherwise ClearCaseChangeLogRuleParser turns the text
        // into an array, which goes through the array overload and its checks.
        if (rule != null && rule.trim().length() > 0) {
            ClearCaseChangeLogRuleParser parser = new ClearCaseChangeLogRuleParser();
            String[] changelogRule = parser.parse(rule);
            addChangeLogRule(changelogRule);
        }
    }
    
    public synchronized void addChangeLogRule(String[] rule) {
        // A null array, or one whose first element is blank after trimming, is skipped. The
        // caller's array itself is stored, so later changes to it show through in this config.
        if (rule != null && rule[0].trim().length() > 0) {
            this.setDirty();
            this.changelogRulesList.add(rule);
        }
    }


    /**
     * resetChangelogRuleList.
     */
    public synchronized void resetChangeLogRuleList() {
        if (!changelogRulesList.isEmpty()) {
            setDirty();
            changelogRulesList.clear();
        }
    }

    /**
     * getChangeLogRuleArray
     *
     * @return a String[][]
     */
    public synchronized String[][] getChangeLogRuleArray() {
        // Builds a fresh n-by-4 array and copies the first four elements of each rule into it.
        // Callers therefore cannot alter the stored rules through the result. For example, two
        // stored rules give a 2-by-4 array, with extra elements dropped.
        String[][] result = new String[this.changelogRulesList.size()][4];
        for (int i = 0; i < this.changelogRulesList.size(); i++) {
            String[] member = this.changelogRulesList.get(i);
            result[i][0] = member[0];
            result[i][1] = member[1];
            result[i][2] = member[2];
            result[i][3] = member[3];
        }
        return result;
    }

    /**
     * setLabelScript
     *
     * @param labelScript
     */
    public void setLabelScript(String labelScript) {
        // Marks the config dirty only when ObjectUtil.isEqual reports that the new script differs
        // from the current one.
        if (!ObjectUtil.isEqual(this.labelScript, labelScript)) {
            setDirty();
            this.labelScript = labelScript;
        }
    }

    /**
     * getLabelScript
     *
     * @return
     */
    public String getLabelScript() {
        return this.labelScript;
    }

    /**
     * getCheckNewConfigSpec.
     *
     * @return a boolean. True indicates that we should check the new ConfigSpec.
     */
    public boolean getCheckNewConfigSpec() {
        return this.checkNewConfigSpec;
    }

    /**
     * setCheckNewConfigSpec.
     *
     * @param checkNewConfigSpec
     */
    public void setCheckNewConfigSpec(boolean checkNewConfigSpec) {
        // Primitive flags are compared with != and follow the same mark-on-change rule as the
        // string setters.
        if (this.checkNewConfigSpec != checkNewConfigSpec) {
            setDirty();
            this.checkNewConfigSpec = checkNewConfigSpec;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(
            "CCBaseSnapshotSourceConfig [");
        s.append("repository: ").append(String.valueOf(getRepository()));
        s.append(", viewDirectory: ").append(this.viewDirectory);
        s.append(", viewStorageDir: ").append(this.viewStorageDirectory);
        s.append(", configSpec: ").append(this.configSpec);
        s.append(", changeLogRules [");
        // The rule list is read under the lock so another thread cannot change it mid-loop. Rules
        // are joined by a bare comma, and each rule is rendered by Arrays.toString, for example
        // "[a, b, c, d]".
        synchronized (this) {
            for (int i = 0; i < changelogRulesList.size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(Arrays.toString(changelogRulesList.get(i)));
            }
        }
        s.append("]");
        s.append(", isLabelGlobal: ").append(this.isLabelGlobal);
        s.append(", checkNewConfigSpec: ").append(this.checkNewConfigSpec);

        s.append(", vobNames [");
        // A separate lock block for the VOB names. The two lists are therefore not read in one
        // atomic step; two names a and b print as "vobNames [a,b]".
        synchronized (this) {

            for (int i = 0; i < this.vobNames.size(); i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(vobNames.get(i));
            }
        }
        s.append("], networkStorageHostName: ").append(this.getNetworkStorageHostName());
        s.append(", networkStorageHostPath: ").append(this.getNetworkStorageHostPath());
        s.append(", networkStorageGlobalPath: ").append(this.getNetworkStorageGlobalPath());
        s.append("]");
        return s.toString();
    }

    @Override
    protected Handle getProjectHandle() {
        // Returns the projectHandle field that the class inherits.
        return this.projectHandle;
    }

    @Override
    public Class< ? extends CCBaseSnapshotSourceConfig> getSourceConfigType() {
        // Returns this class literal.
        return CCBaseSnapshotSourceConfig.class;
    }

    public boolean getRemoveViewPrivateFiles() {
        return removeViewPrivateFiles;
    }

    public void setRemoveViewPrivateFiles(boolean removeViewPrivateFiles) {
        if (this.removeViewPrivateFiles != removeViewPrivateFiles) {
            setDirty();
            this.removeViewPrivateFiles = removeViewPrivateFiles;
        }
    }
    
    @Override
    public CCBaseSnapshotSourceConfig duplicate() {
        CCBaseSnapshotSourceConfig dupe =
            new CCBaseSnapshotSourceConfig();
        dupe.setConfigSpec(getConfigSpec());
        dupe.setProjectName(getProjectName());
        dupe.setViewStorageDirectory(getViewStorageDirectory());
        
        // Under USE_EXISTING only viewDirectory is copied. Otherwise the work-dir script is
        // copied, dereferenced from its handle if needed, and viewDirectory is not copied.
        if (CCBaseSnapshotStrategyEnum.USE_EXISTING.equals(getStrategyEnum())) {
            dupe.setViewDirectory(getViewDirectory());
        } else {
            dupe.setWorkDirScript(getWorkDirScript());
        }

        dupe.setRemoveViewPrivateFiles(getRemoveViewPrivateFiles());

        // Locks the original, then the copy, which is still unpublished. The lists are assigned as
        // new ArrayLists without calling setDirty, but the rule String[] arrays themselves are
        // shared between original and copy.
        synchronized (this) {
            synchronized (dupe) {
                dupe.vobNames = new ArrayList<String>(vobNames);
                dupe.changelogRulesList = new ArrayList<String[]>(changelogRulesList);
            }
        }

        dupe.setLabelGlobal(getIsLabelGlobal());

        // The strategy is copied after the branch above. setWorkDirScript does not read the
        // strategy, so the order is harmless.
        dupe.setStrategyEnum(getStrategyEnum());
        dupe.setUseTags(getIsUseTags());
        dupe.setCheckNewConfigSpec(getCheckNewConfigSpec());
        dupe.setNetworkStorageHostName(getNetworkStorageHostName());
        dupe.setNetworkStorageHostPath(getNetworkStorageHostPath());
        dupe.setNetworkStorageGlobalPath(getNetworkStorageGlobalPath());
        dupe.setLabelScript(getLabelScript());
        dupe.setVobTagRoot(getVobTagRoot());

        // The inherited common attributes are copied last, after every field of this class.
        copyCommonAttributes(dupe);

        return dupe;
    }

    /**
     * @return the strategyEnum
     */
    public CCBaseSnapshotStrategyEnum getStrategyEnum() {
        return strategyEnum;
    }

    /**
     * @param strategyEnum the strategyEnum to set
     */
    public void setStrategyEnum(CCBaseSnapshotStrategyEnum strategyEnum) {
        if (!ObjectUtil.isEqual(this.strategyEnum, strategyEnum)) {
            setDirty();
            this.strategyEnum = strategyEnum;
        }
    }

    /**
     * getIsCreateOnce
     *
     * @return
     */
    public boolean getIsCreateOnce() {
        // The constant is the receiver of equals, so a null strategy yields false here and in the
        // two checks below.
        return CCBaseSnapshotStrategyEnum.CREATE_ONCE.equals(getStrategyEnum());
    }

    /**
     * getIsAlwaysCreate
     *
     * @return
     */
    public boolean getIsAlwaysCreate() {
        return CCBaseSnapshotStrategyEnum.ALWAYS_CREATE.equals(getStrategyEnum());
    }

    /**
     * getIsUseExisting
     *
     * @return
     */
    public boolean getIsUseExisting() {
        return CCBaseSnapshotStrategyEnum.USE_EXISTING.equals(getStrategyEnum());
    }

    /**
     * getIsUseTags
     *
     * @return
     */
    public boolean getIsUseTags() {
        return this.isUseTags;
    }

    /**
     * setUseTags
     *
     * @param isUseTags
     */
    public void setUseTags(boolean isUseTags) {
        if (this.isUseTags != isUseTags) {
            setDirty();
            this.isUseTags = isUseTags;
        }
    }

    /**
     * getVobTagRoot
     *
     * @return
     */
    public String getVobTagRoot() {
        return vobTagRoot;
    }

    /**
     * setVobTagRoot
     *
     * @param vobTagRoot
     */
    public void setVobTagRoot(String vobTagRoot) {
        if (!StringUtils.equals(this.vobTagRoot, vobTagRoot)) {
            setDirty();
            this.vobTagRoot = vobTagRoot;
        }
    }

}
