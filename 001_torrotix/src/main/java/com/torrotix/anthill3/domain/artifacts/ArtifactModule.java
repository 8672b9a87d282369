package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

@XMLSerializableElement(name="artifact-module")
public class ArtifactModule
    extends AbstractPersistentDependent {
                                 
    private final static long serialVersionUID = 2788185094828262794l;
    
    /** 
     * The list of delimiters allowed to separate path pattern statements. 
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,"; // CR LF ; ,

    /**
     * Transient cache of the set; setHandle and configName are serialized, and getArtifactSet
     * rebuilds this cache from them.
     */
    private transient ArtifactSet set = null;
    protected Handle setHandle = null;
    /**
     * Fallback name, looked up in the owning project, used only when no handle resolves.
     */
    protected String configName = null;
    
    @XMLBasicElement(name="artifact-patterns")
    protected String artifactPatterns;
    
    @XMLBasicElement(name="target-directory")
    protected String targetDirectory;

    public ArtifactModule() {
        super();
        
        // Defaults give an empty pattern array and the current directory as the target.
        artifactPatterns = "";
        this.targetDirectory = ".";
    }
    
    /**
     * @param set The set to set.
     */
    public void setArtifactSet(ArtifactSet set) {
        setDirty();
        
        this.set = set;
        // Keeps the cache and the handle in step; null clears both.
        this.setHandle = (set == null) ? null : new Handle(set);
    }
    
    /**
     * @param setHandle The handle of the set to set.
     */
    public void setArtifactSet(Handle setHandle) {
        setDirty();
        
        // The protected setter drops the cached set, so the next getArtifactSet dereferences the
        // new handle; only this public overload marks the module dirty.
        setArtifactSetHandle(setHandle);
    }

    /**
     * @return Returns the set.
     */
    public ArtifactSet getArtifactSet() {
        // The handle wins; configName is consulted only when the handle is null or dereferences to
        // null.
        if (this.set == null && this.setHandle != null) {
            this.set = (ArtifactSet) this.setHandle.dereference();
        }
        if (this.set == null && this.configName != null) {
            // Looks the name up in the owning project and caches a handle to the result for later
            // calls.
            this.set = getProject().getArtifactSet(this.configName);
            this.setHandle = (this.set == null) ? null : new Handle(this.set);
        }
        return this.set;
    }

    /**
     * @return Returns the set handle.
     */
    @XMLBasicElement(name = "artifactSet", hasSuperfluousContainer = true)
    public Handle getArtifactSetHandle() {
        // Resolves configName only when no handle exists; an existing handle is returned without
        // dereferencing it.
        if (this.setHandle == null && this.configName != null) {
            this.set = getProject().getArtifactSet(this.configName);
            this.setHandle = (this.set == null) ? null : new Handle(this.set);
        }
        return this.setHandle;
    }

    /**
     * @param handle The handle of the set to set.
     */
    protected void setArtifactSetHandle(Handle handle) {
        // Does not call setDirty.
        this.set = null;
        this.setHandle = handle;
    }

    /**
     * Set the target directory for an artifact module.
     * @param targetDirectory The target directory.
     */
    public void setTargetDirectory(String targetDirectory) {
        setDirty();
        
        this.targetDirectory = targetDirectory;
    }

    /**
     * @return Returns the target directory.
     */
    public String getTargetDirectory() {
        return this.targetDirectory;
    }

    /**
     * Set the path pattern delimited string that filters the contents
     * of an artifact module.
     * @param artifactPatterns The string of patterns.
     */
    public void setArtifactPatterns(String artifactPatterns) {
        setDirty();
        
        this.artifactPatterns = artifactPatterns;
    }

    /**
     * @return Returns the path patterns string.
     */
    public String getArtifactPatternsString() {
        return this.artifactPatterns;
    }
    
    /**
     * @return Returns the patterns in an array.
     */
    public String[] getArtifactPatternArray() {
        // extractPatterns returns null rather than an empty list when no pattern remains, hence
        // the empty array.
        List patterns = extractPatterns(this.artifactPatterns);
        if (patterns == null) {
            return new String[0];
        }
        return (String[]) patterns.toArray(new String[patterns.size()]);
    }
    
    /**
     * @return Returns the project that owns this artifact module
     */
    public Project getProject() {
        Project project = null;
        // Only BuildProfile and StepConfig owners are recognized; any other owner, or none, yields
        // null.
        if (getOwner() instanceof BuildProfile) {
            BuildProfile owner = (BuildProfile) getOwner();
            project = owner.getProject();
        }
        else if (getOwner() instanceof StepConfig) {
            StepConfig owner = ((StepConfig) getOwner());
            project = owner.getJobConfig().getProject();
        }
        return project;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String result = "ArtifactConfig [";
        
        result += "ConfigName: " + configName;
        result += "TargetDirectory: " + targetDirectory;
        
        result += "]";
        
        return result;
    }
    
    /**
     * Extracts the artifact patterns from the provided string.
     * @param rawPatterns The raw pattern string.
     * @return Returns a <code>java.util.List</code> of the trimmed, non-empty
     * patterns delimited by {@link #PATTERN_DELIMITERS}, or null if there are none.
     */
    private List extractPatterns(String rawPatterns) {
        List patternList = null;
        if (rawPatterns != null) {
            StringTokenizer patternTokenizer =
                new StringTokenizer(rawPatterns, ArtifactModule.PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                // Trimming turns " b.jar " into "b.jar" and drops whitespace-only tokens, such as
                // the middle one in "a; ;b".
                pattern = StringUtils.trimToNull(pattern);
                if (pattern != null) {
                    // The list is created lazily, so it stays null when no pattern survives.
                    if (patternList == null) {
                        patternList = new LinkedList();
                    }
                    patternList.add(pattern);
                }
            }
        }
        
        return patternList;
    }

    /**
     * Duplicate this artifact module.
     * @return - The duplicate artifact module.
     */
    public ArtifactModule duplicate() {
        ArtifactModule result = new ArtifactModule();
        
        result.setArtifactPatterns(getArtifactPatternsString());
        // The copy shares the same ArtifactSet, resolved first from the handle or configName; it
        // gets no owner and no configName.
        result.setArtifactSet(getArtifactSet());
        result.setTargetDirectory(getTargetDirectory());
        
        return result;
    }
}
