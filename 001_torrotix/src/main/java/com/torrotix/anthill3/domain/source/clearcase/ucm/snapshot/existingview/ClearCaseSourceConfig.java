/*
 * Holds the settings of a ClearCase UCM snapshot source: view, project VOB, stream, load rules,
 * view strategy and storage, tag use and network storage paths. Each setter compares with the
 * current value and calls setDirty only on a real change, so assigning an equal value leaves the
 * object unmodified. Load rules live in a list used under the instance lock. duplicate copies the
 * fields into a fresh instance. The XML importer goes through the setters, while the marshaller in
 * this package assigns the package-visible fields directly and so never marks the object dirty.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClearCaseSourceConfig 
    extends com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig
    implements WithWorkDirScript {

    public static final String BASELINE_INFO_PROPERTY_NAME = "anthill3.baseline.info";

    private static final long serialVersionUID = 2420647435751648256L;

    /**
     * Importers overwrite this only when their XML holds a strategy, so older data without one
     * keeps USE_EXISTING.
     */
    CCUCMSnapshotStrategyEnum viewStrategy = CCUCMSnapshotStrategyEnum.USE_EXISTING;
    String viewStorageDirectory = null;
    
    boolean isUseTags = false;
    
    String viewDirectory = null;
    
    // UCM
    String viewName = null;
    String projectVobName = null;
    String streamName = null;
    /**
     * Changed only in synchronized methods here, but duplicate and the marshaller replace the
     * whole list object instead of editing it.
     */
    List<String> loadRuleList = new ArrayList<String>();
    
    boolean buildingFromChildStream = false;
    
    String networkStorageHostName = null;
    String networkStorageHostPath = null;
    String networkStorageGlobalPath = null;
    
    public ClearCaseSourceConfig(Project project, String name) {
        super(project, name);
    }

    
    protected ClearCaseSourceConfig(boolean isNew) {
        super(isNew);
    }

    
    public ClearCaseSourceConfig() {
        super();
    }


    @Override
    protected Handle getProjectHandle() {
        return super.getProjectHandle();
    }

    //====================================================================================================
    // Getters/setters
    
    public String getViewDirectory() {
        return viewDirectory;
    }

    public void setViewDirectory(String viewDirectory) {
        // StringUtils.equals is null-safe, so null replaced by null is no change; setDirty runs
        // before the new value is stored.
        if (!StringUtils.equals(this.viewDirectory, viewDirectory)) {
            setDirty();
            this.viewDirectory = viewDirectory;
        }
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        if (!StringUtils.equals(this.viewName, viewName)) {
            setDirty();
            this.viewName = viewName;
        }
    }

    public String getProjectVobName() {
        return projectVobName;
    }

    public void setProjectVobName(String projectVobName) {
        if (!StringUtils.equals(this.projectVobName, projectVobName)) {
            setDirty();
            this.projectVobName = projectVobName;
        }
    }

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        if (!StringUtils.equals(this.streamName, streamName)) {
            setDirty();
            this.streamName = streamName;
        }
    }

    public synchronized void addLoadRule(String rule) {
        // Null or blank rules are dropped without marking dirty; others are stored trimmed, e.g. "
        // /vob/src " becomes "/vob/src". Duplicates are kept.
        if ((rule != null) && (rule.trim().length() > 0)) {
            setDirty();
            loadRuleList.add(rule.trim());
        }
    }

    
    public synchronized void resetLoadRuleList() { 
        // Marks dirty even when the list is already empty.
        setDirty();
        loadRuleList.clear();
    }
    

    public synchronized String[] getLoadRuleArray() {
        // Returns a new array, so callers can change it without touching the stored list.
        String[] result = new String[loadRuleList.size()];
        loadRuleList.toArray(result);
        return result;
    }

    
    public boolean getBuildingFromChildStream() {
        return buildingFromChildStream;
    }

    public void setBuildingFromChildStream(boolean buildingFromChildStream) {
        if (buildingFromChildStream != this.buildingFromChildStream) {
            setDirty();
            this.buildingFromChildStream = buildingFromChildStream;
        }
    }
    
    public CCUCMSnapshotStrategyEnum getViewStrategy() {
        return viewStrategy;
    }
    
    public void setViewStrategy(CCUCMSnapshotStrategyEnum viewStrategy) {
        // Enum constants are singletons, so reference comparison is enough.
        if (viewStrategy != this.viewStrategy) {
            setDirty();
            this.viewStrategy = viewStrategy;
        }
    }
    
    public boolean getIsCreateOnce() {
        // At most one of the three getIs methods is true; all are false if the strategy was set to
        // null.
        return (getViewStrategy() == CCUCMSnapshotStrategyEnum.CREATE_ONCE);
    }
    
    public boolean getIsAlwaysCreate() {
        return (getViewStrategy() == CCUCMSnapshotStrategyEnum.ALWAYS_CREATE);
    }

    public boolean getIsUseExisting() {
        return (getViewStrategy() == CCUCMSnapshotStrategyEnum.USE_EXISTING);
    }
    
    public String getViewStorageDirectory() {
        return viewStorageDirectory;
    }
    
    public void setViewStorageDirectory(String viewStorageDirectory) {
        if (!ObjectUtil.isEqual(this.viewStorageDirectory, viewStorageDirectory)) {
            setDirty();
            this.viewStorageDirectory = viewStorageDirectory;
        }
    }
    
    public boolean isUseTags() {
        return isUseTags;
    }

    public void setUseTags(boolean isUseTags) {
        if(this.isUseTags != isUseTags) {
            setDirty();
            this.isUseTags = isUseTags;
        }
    }

    
    public String getNetworkStorageHostName() {
        return networkStorageHostName;
    }

    
    public void setNetworkStorageHostName(String networkStorageHostName) {
        if (!StringUtils.equals(this.networkStorageHostName, networkStorageHostName)) {
            setDirty();
            this.networkStorageHostName = networkStorageHostName;
        }
    }

    
    public String getNetworkStorageHostPath() {
        return networkStorageHostPath;
    }

    
    public void setNetworkStorageHostPath(String networkStorageHostPath) {
        if (!StringUtils.equals(this.networkStorageHostPath, networkStorageHostPath)) {
            setDirty();
            this.networkStorageHostPath = networkStorageHostPath;
        }
    }

    
    public String getNetworkStorageGlobalPath() {
        return networkStorageGlobalPath;
    }

    
    public void setNetworkStorageGlobalPath(String networkStorageGlobalPath) {
        if (!StringUtils.equals(this.networkStorageGlobalPath, networkStorageGlobalPath)) {
            setDirty();
            this.networkStorageGlobalPath = networkStorageGlobalPath;
        }
    }

    
    @Override
    public String toString() {
        // Leaves out strategy, storage directory, tag flag, child-stream flag and load rules.
        String s = "ClearCaseSourceConfig [";
        s += "repository: " + getRepository();
        s += ", viewDirectory: " + this.viewDirectory;
        s += ", viewName: " + this.viewName;
        s += ", projectVobName: " + this.projectVobName;
        s += ", streamName: " + this.streamName;
        s += ", networkStorageHostName: " + getNetworkStorageHostName();
        s += ", networkStorageHostPath: " + getNetworkStorageHostPath();
        s += ", networkStorageGlobalPath: " + getNetworkStorageGlobalPath();
        s += "]";
        return s;
    }
    
    
    //====================================================================================================
    // Overrides
    
    @Override
    public ClearCaseSourceConfig duplicate() {
        // The no-arg constructor gives the field defaults, so the setters below mark dupe dirty
        // only for values that differ from those defaults.
        ClearCaseSourceConfig dupe = new ClearCaseSourceConfig();
        
        // Locks this, then dupe; dupe is still local, so no other thread can hold its lock.
        synchronized(this) {
            synchronized(dupe) {
                dupe.setBuildingFromChildStream(getBuildingFromChildStream());
                dupe.setViewStrategy(getViewStrategy());
                dupe.setViewStorageDirectory(getViewStorageDirectory());
                dupe.setUseTags(isUseTags());
                dupe.setProjectVobName(getProjectVobName());
                dupe.setStreamName(getStreamName());
                dupe.setViewDirectory(getViewDirectory());
                dupe.setViewName(getViewName());
                // Copies into a new list so the two configs never share one; direct assignment
                // does not call setDirty.
                dupe.loadRuleList = new ArrayList<String>(this.loadRuleList);
                dupe.setNetworkStorageHostName(getNetworkStorageHostName());
                dupe.setNetworkStorageHostPath(getNetworkStorageHostPath());
                dupe.setNetworkStorageGlobalPath(getNetworkStorageGlobalPath());
                // Runs after the fields declared here have been copied.
                copyCommonAttributes(dupe);
            }
        }
        return dupe;
    }


    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends ClearCaseSourceConfig> getSourceConfigType() {
        // Returns this class even when called on a subclass instance.
        return ClearCaseSourceConfig.class;
    }

    public WorkDirScript getWorkDirScript() {
        // Builds a new WorkDirScript on each call from the current view directory.
        return new WorkDirScript(getViewDirectory());
    }

    public void setWorkDirScript(WorkDirScript workDirConfig) {
    }
}
