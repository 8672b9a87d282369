/*
 * Holds the settings for building from a dynamic ClearCase UCM view: view directory and name,
 * project VOB, stream, the lock and child-stream flags, VOB names and changelog rules. Each setter
 * compares the new value with the current one and calls setDirty only on a real change, so writing
 * back an unchanged value leaves the object clean. The two lists are reached only through add,
 * reset and array-copy methods, and duplicate builds a copy with its own lists. The view directory
 * also serves as the work directory through getWorkDirScript.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CCUcmDynamicSourceConfig
        extends ClearCaseSourceConfig
        implements WithWorkDirScript {

    /**
     * Null until set; getWorkDirScript hands this same value out as the work directory.
     */
    private String viewDirectory = null;

    private boolean isLabelGlobal = false;
    private String projectVobName = null;
    private String streamName = null;
    private boolean buildingFromChildStream = false;
    /**
     * Unlike the other flags this defaults to true, so a fresh config locks the stream unless it
     * is switched off.
     */
    private boolean lockStream = true;
    /**
     * Both lists belong to this object: callers get array copies, and duplicate gives the copy new
     * lists.
     */
    private List<String> vobNames = new ArrayList<String>();
    private List<String> changelogRulesList = new ArrayList<String>();
    private boolean removeViewPrivateFiles = false;
    private String viewName = null;
    public static final String BASELINE_INFO_PROPERTY_NAME = "anthill3.baseline.info";

    private static final long serialVersionUID = 2420647435751648256L;
    



    /**
     * Constructor
     * @see com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig
     * @param inParentProject
     * @param inName
     */
    public CCUcmDynamicSourceConfig(Project inParentProject, String inName) {
        super(inParentProject, inName);
    }


    /**
     * Constructor
     * @param isNew
     */
    protected CCUcmDynamicSourceConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Used by duplicate to create an empty target before the fields are copied into it.
     */
    public CCUcmDynamicSourceConfig() {
        
    }    
        
    public String getViewDirectory() {
        return this.viewDirectory;
    }


    /**
     * @param inViewDirectory the viewDirectory to set
     */
    public void setViewDirectory(String inViewDirectory) {
        // StringUtils.equals treats two nulls as equal, so setting null over null does not mark
        // the object dirty, while setting "" over null does.
        if (!StringUtils.equals(inViewDirectory, this.viewDirectory)) {
            setDirty();
            this.viewDirectory = inViewDirectory;
        }
    }


    /**
     * Get method for isLabelGlobal.
     *
     * @return the isLabelGlobal
     */
    public boolean getIsLabelGlobal() {
        return isLabelGlobal;
    }
    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        if (!StringUtils.equals(viewName, this.viewName)) {
            setDirty();
            this.viewName = viewName;
        }
    }
    
    /**
     * These synchronized accessors share this object's lock with duplicate, so duplicate cannot
     * read the stream, project VOB or lists while one of these methods is changing them.
     */
    public synchronized String getProjectVobName() {
        return projectVobName;
    }

    public synchronized void setProjectVobName(String projectVobName) {
        if (!StringUtils.equals(projectVobName, this.projectVobName)) {
            setDirty();
            this.projectVobName= projectVobName;
        }
    }

    public synchronized String getStreamName() {
        return streamName;
    }

    public synchronized void setStreamName(String streamName) {
        if (!StringUtils.equals(this.streamName, streamName)) {
            setDirty();
            this.streamName= streamName;
        }
    }

    public synchronized boolean getBuildingFromChildStream() {
        return buildingFromChildStream;
    }

    public synchronized void setBuildingFromChildStream(boolean buildingFromChildStream) {
        if (buildingFromChildStream != this.buildingFromChildStream) {
            setDirty();
            this.buildingFromChildStream= buildingFromChildStream;
        }
    }

    public boolean isLockStream() {
        return lockStream;
    }

    public void setLockStream(boolean lockStream) {
        if (lockStream != this.lockStream) {
            setDirty();
            this.lockStream = lockStream;
        }
    }

    public void setLabelGlobal(boolean isLabelGlobal) {
        if (isLabelGlobal != this.isLabelGlobal) {
            setDirty();
            this.isLabelGlobal = isLabelGlobal;
        }
    }


    /**
     * Get method for vobName.
     *
     * @return the vobNames
     */
    public synchronized String[] getVobNameArray() {
        // Copies into a new array so that changes to the result do not reach the stored list.
        String[] result = new String[this.vobNames.size()];
        this.vobNames.toArray(result);

        return result;
    }

    /**
     * Unlike the other setters, this marks the object dirty on every call and does not check its
     * input, so adding "vobA" twice leaves two entries.
     */
    public synchronized void addVobName(String vobName) {
        setDirty();
        this.vobNames.add(vobName);
    }
    /**
     * Marks the object dirty only when there was something to clear, so resetting an empty list
     * keeps it clean.
     */
    public synchronized void resetVobNames() {
        if (!this.vobNames.isEmpty()) {
            setDirty();
            this.vobNames.clear();
        }
    }
    public synchronized void addChangeLogRule(String rule) {
        // Null, empty or whitespace-only rules such as "  " are dropped without marking the object
        // dirty; any other rule is stored untrimmed.
        if (rule != null && rule.trim().length() > 0) {
            setDirty();
            this.changelogRulesList.add(rule);
        }
    }
    public synchronized void resetChangeLogRuleList() {
        if (!this.changelogRulesList.isEmpty()) {
            setDirty();
            this.changelogRulesList.clear();
        }
    }
    /**
    * Get method for change log rule array.
    *
    * @return the change log rule array
    */
   public synchronized String[] getChangeLogRuleArray() {
       // Copies each rule into a fresh array, so the caller cannot change the stored list through
       // the result.
       String[] result = new String[this.changelogRulesList.size()];
       for (int i = 0; i < this.changelogRulesList.size(); i++) {
           String member = this.changelogRulesList.get(i);
           result[i] = member;
       }

       return result;
   }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Includes the repository, view directory, label flag and VOB names only; the stream,
        // project VOB and changelog rules are left out.
        String s = "ClearCaseSourceConfig [";

        s += "repository: " + this.getRepository();
        s += ", viewDirectory: " + this.viewDirectory;
        s += ", isLabelGlobal: " + this.isLabelGlobal;
        s += ", vobNames: " + this.vobNames;

        s += "]";

        return s;
    }


    @Override
    protected Handle getProjectHandle() {
        // Returns the projectHandle field inherited from the superclass.
        return projectHandle;
    }


    /**
     * @return the removeViewPrivateFiles
     */
    public boolean getRemoveViewPrivateFiles() {
        return this.removeViewPrivateFiles;
    }


    /**
     * @param removeViewPrivateFiles the removeViewPrivateFiles to set
     */
    public void setRemoveViewPrivateFiles(boolean removeViewPrivateFiles) {
        if (removeViewPrivateFiles != this.removeViewPrivateFiles) {
            setDirty();
            this.removeViewPrivateFiles = removeViewPrivateFiles;
        }
    }


    /**
     * This does the duplication.
     */
    @Override
    public CCUcmDynamicSourceConfig duplicate() {
        // Locks this config and then the new copy. The copy is not visible anywhere else yet, so
        // the inner lock is never contended. Fields copied through setters mark the copy dirty and
        // the others are assigned directly. Both lists are copied into new ArrayLists, so later
        // edits to one config do not touch the other.
        CCUcmDynamicSourceConfig dupe = new CCUcmDynamicSourceConfig();
        synchronized(this) {
            synchronized(dupe) {
                dupe.setLabelGlobal(getIsLabelGlobal());
                dupe.setRemoveViewPrivateFiles(getRemoveViewPrivateFiles());
                dupe.setViewDirectory(getViewDirectory());
                dupe.changelogRulesList = new ArrayList<String>(this.changelogRulesList);
                dupe.vobNames = new ArrayList<String>(this.vobNames);
                dupe.streamName = this.streamName;
                dupe.projectVobName = this.projectVobName;
                dupe.buildingFromChildStream = this.buildingFromChildStream;            
                dupe.lockStream = this.lockStream;
                dupe.viewName = this.viewName;

                copyCommonAttributes(dupe);
            }
        }

        return dupe;
    }


    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfig#getSourceConfigType()
     */
    @Override
    public Class<? extends CCUcmDynamicSourceConfig> getSourceConfigType() {
        return CCUcmDynamicSourceConfig.class;
    }


    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#getWorkDirScript()
     */
    public WorkDirScript getWorkDirScript() {
        // Builds a new WorkDirScript from the current view directory on each call, so it follows
        // later changes and carries null when no directory is set.
        return new WorkDirScript(getViewDirectory());
    }


    /**
     * @see com.torrotix.anthill3.domain.workdir.WithWorkDirScript#setWorkDirScript(com.torrotix.anthill3.domain.workdir.WorkDirScript)
     */
    public void setWorkDirScript(WorkDirScript workdirConfig) {
        // Do nothing -- the work dir comes from the view directory.
    }
}
