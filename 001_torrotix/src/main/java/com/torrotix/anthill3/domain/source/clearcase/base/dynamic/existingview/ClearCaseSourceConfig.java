/*
 * Holds the settings for a ClearCase source that works in an existing dynamic view: the view
 * directory, a global-label flag, VOB names, a VOB tag root, change-log rules, lock objects and a
 * flag for removing view-private files. Most mutators call setDirty so the persistence layer sees
 * the change, and setVobTagRoot does so only when the value really differs. The three lists are
 * read and changed under the instance lock. Their getters return freshly built arrays, so the XML
 * importer/exporter and the marshaller below work on snapshots rather than the live lists.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.clearcase.ClearCaseChangeLogRuleParser;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

public class ClearCaseSourceConfig
    extends com.torrotix.anthill3.domain.source.clearcase.ClearCaseSourceConfig
    implements WithWorkDirScript {

    private static final long serialVersionUID = 2420647435751648256L;

    /**
     * The path on disk to store each view
     */
    private String viewDirectory = null;
    private boolean isLabelGlobal = false;
    
    private List<String> vobNames = new ArrayList<String>();
    /**
     * Each entry is a rule array whose slots 0 to 3 hold the vob, path, branch and label parts, as
     * both XML writers name them. getChangeLogRuleArray reads exactly those four slots, so every
     * stored array needs at least four.
     */
    private List<String[]> changelogRulesList = new ArrayList<String[]>();

    private String vobTagRoot = null;
    private boolean removeViewPrivateFiles = false;
    
    private List<String> lockObjectList = new ArrayList<String>();

    public ClearCaseSourceConfig(Project project, String name) {
        super(project, name);
    }
    
    /**
     * Constructor
     */
    protected ClearCaseSourceConfig(boolean isNew) {
        super(isNew);
    }

    public ClearCaseSourceConfig() {
        super();
    }

    public WorkDirScript getWorkDirScript() {
        // A new WorkDirScript is built from the current view directory on every call, so the work
        // directory follows setViewDirectory; with no view directory set it is given null.
        return new WorkDirScript(getViewDirectory());
    }

    public void setWorkDirScript(WorkDirScript workDirConfig) {
    }
    
    /**
     * @return the base path for the location on disk to create each view
     */
    public String getViewDirectory() {
        return viewDirectory;
    }

    /**
     * Set the directory on disk to create each view
     * @param viewDirectory
     */
    public void setViewDirectory(String viewDirectory) {
        this.setDirty(); 
        this.viewDirectory = viewDirectory;
    }
     
    /**
     * @return whether the label should be applied globally
     */
    public boolean getIsLabelGlobal() {
        return isLabelGlobal;
    }

    /**
     * Set whether the label should be applied globally
     * @param labelGlobal
     */
    public void setLabelGlobal(boolean labelGlobal) {
        this.setDirty(); 
        this.isLabelGlobal = labelGlobal;
    }
    
    public synchronized String[] getVobNameArray() {
        return vobNames.toArray(new String[0]);
    }
    
    public synchronized void addVobName(String vobName) {
        this.setDirty(); 
        this.vobNames.add(vobName);
    }
    
    public synchronized void resetVobNames() {
        this.setDirty();
        this.vobNames.clear();
    }
        
    public synchronized void addChangeLogRule(String rule) {
        // Null or blank text is ignored and does not mark the config dirty. Otherwise the parser
        // turns the text into a rule array, which then passes through the array overload's own
        // check on its first slot.
        if ((rule != null) && (rule.trim().length() > 0)) {
            ClearCaseChangeLogRuleParser parser = new ClearCaseChangeLogRuleParser();
            String[] changelogRule = parser.parse(rule);
            addChangeLogRule(changelogRule);
        }
    }

    public synchronized void addChangeLogRule(String[] rule) {
        // Only the first (vob) slot is checked, and the rule is kept when that slot is non-blank.
        // The other slots may be null, which both exporters handle by leaving out those elements.
        if ((rule != null) && (rule[0].trim().length() > 0)) {
            this.setDirty(); 
            changelogRulesList.add(rule); 
        }
    }
    
    public synchronized void resetChangeLogRuleList()
    {
        this.setDirty(); 
        changelogRulesList.clear();
    }
    
    public synchronized void addLockObject(String objectName) {
        // The config is marked dirty before the input is checked, so even null or blank input
        // counts as a change.
        this.setDirty();
        if (objectName != null && 
                objectName.trim().length() > 0) {
            // Splits on line breaks and form feeds, trims each piece and drops blank ones; for
            // example "a\n \n b" yields the tokens "a", " " and " b", of which "a" and "b" are
            // added.
            StringTokenizer tokenizer = new StringTokenizer(objectName.trim(), "\n\r\f", false);
            while (tokenizer.hasMoreTokens()) {
                String result = tokenizer.nextToken();
                if (result != null && result.trim().length() > 0) {
                    this.lockObjectList.add(result.trim());
                }
            }
        }
    }
    
    public synchronized void addLockObject(String[] objectNameArray) {
        this.setDirty();
        // The whole array is accepted or rejected on its first entry alone. When that entry is
        // non-blank every entry is added as given, untrimmed and unfiltered; when it is blank
        // nothing is added.
        if (objectNameArray != null && objectNameArray.length > 0 && 
                objectNameArray[0].trim().length() > 0) {
            for (String objectName : objectNameArray) {
                lockObjectList.add(objectName);
            }
        }
    }
    
    public synchronized void resetLockObjectList() {
        this.setDirty();
        lockObjectList.clear();
    }
    
    public synchronized String[] getLockObjectArray() {
        // Copies into a right-sized array, so callers get a snapshot and changes to it do not
        // reach the stored list.
        String[] result = new String[lockObjectList.size()];
        lockObjectList.toArray(result);
        return result;
    }
    
    public synchronized String[][] getChangeLogRuleArray() {
        // Builds new four-slot arrays and copies slots 0 to 3 of each stored rule, so callers can
        // change the result without touching the stored rules; slots past the fourth are not
        // copied.
        String[][] result = new String[changelogRulesList.size()][4];
        
        for (int i = 0; i < changelogRulesList.size(); i++) {
            String[] member = changelogRulesList.get(i);
            result[i][0] = member[0];
            result[i][1] = member[1]; 
            result[i][2] = member[2];
            result[i][3] = member[3];
        }

        return result;
    }
    
    public String toString() {
        // Shows only the repository, view directory, label flag and VOB names; lock objects,
        // change-log rules, tag root and the private-files flag are not included.
        String s = "ClearCaseSourceConfig [";
        s += "repository: " + String.valueOf(getRepository());
        s += ", viewDirectory: " + viewDirectory;
        s += ", isLabelGlobal: " + isLabelGlobal;
        s += ", vobNames: " + vobNames;
        s += "]";
        return s;
    }

    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }

    public boolean getRemoveViewPrivateFiles() {
        return this.removeViewPrivateFiles;
    }

    public void setRemoveViewPrivateFiles(boolean value) {
        this.removeViewPrivateFiles = value;
    }
	
	public ClearCaseSourceConfig duplicate() {
                
        // The copy is built with the no-argument constructor and filled through the setters, which
        // mark it dirty.
        ClearCaseSourceConfig dupe = new ClearCaseSourceConfig();
        
        dupe.setLabelGlobal(getIsLabelGlobal());
        dupe.setRemoveViewPrivateFiles(getRemoveViewPrivateFiles());
        dupe.setViewDirectory(getViewDirectory());
        dupe.setVobTagRoot(getVobTagRoot());
        
        // Both locks are held while the lists are copied, and the copy is not yet shared, so
        // taking its lock cannot wait on another thread. The lists are new, but the String[] rules
        // inside them are shared with this config, so changing a rule array in place affects both
        // configs.
        synchronized (this) {
            synchronized (dupe) {
                dupe.changelogRulesList = new ArrayList<String[]>(this.changelogRulesList);
                dupe.vobNames = new ArrayList<String>(this.vobNames);
                dupe.lockObjectList = new ArrayList<String>(this.lockObjectList);
            }
        }
        
        copyCommonAttributes(dupe);
        
        return dupe;
    }

    @Override
    public Class<? extends ClearCaseSourceConfig> getSourceConfigType() {
        return ClearCaseSourceConfig.class;
    }

    public String getVobTagRoot() {
        return vobTagRoot;
    }

    public void setVobTagRoot(String vobTagRoot) {
        // StringUtils.equals counts two nulls as equal, so setting the same value, null included,
        // leaves the dirty flag untouched.
        if(!StringUtils.equals(this.vobTagRoot, vobTagRoot)) {
            setDirty();
            this.vobTagRoot = vobTagRoot;
        }
    }

}
