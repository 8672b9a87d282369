package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * The object representing the association of an Artifact Set to build profile
 */
public class ArtifactDeliverPatterns extends AbstractPersistent implements Comparable<ArtifactDeliverPatterns> {
    /** SVUID */
    private static final long serialVersionUID = 2788185094828262794L;
    
    /**
     * Constant with characters considered to be separators on patterns when
     * being given as {@link String}.
     */
    public static final String PATTERN_DELIMITERS = "\r\n;,";
    
    /** The profile */
    private transient BuildProfile profile;
    /** The profile handle */
    protected Handle profileHandle;
    /** The artifact set to deliver to the profile */
    private transient ArtifactSet set;
    /** The artifact set handle */
    protected Handle setHandle;
    /** The location on the profile to deliver the artifact set */
    protected String baseDirectory;
    /** The ant pattern of the included delivered artifacts */
    protected String artifactPatterns;
    /** The ant pattern of the excluded delivered artifacts */
    protected String artifactExcludePatterns;

    
    /**
     * Splits a string into a {@link List} of {@link String}.  The 
     * resulting {@link List} is {@code null} if there's no patterns.
     * @param rawPatterns The {@link String} to be split into patterns.
     * @return The {@link List} of {@link String} containing the patterns or 
     * {@code null} if there's no valid pattern.
     */
    private static List<String> extractPatterns(String rawPatterns) {
    	List<String> patternList = null;
    	if (rawPatterns != null) {
    	    StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, PATTERN_DELIMITERS);
    		while (patternTokenizer.hasMoreTokens()) {
    			String pattern = patternTokenizer.nextToken();
                pattern = StringUtils.trimToNull(pattern);
    			if (pattern != null) {
        			if (patternList == null) {
                        patternList = new ArrayList<>();
                    }
    				patternList.add(pattern);
    			}
    		}
    	}
    	return patternList;
    }
    

    /**
     * Constructor
     */
    private ArtifactDeliverPatterns() {
        // do nothing
    }
    
    /**
     * Constructor
     * 
     * @param isNew true if the object is new
     */
    /*package*/ ArtifactDeliverPatterns(boolean isNew) {
        // Used by the XML importer, which sets no build profile.
        super(isNew);
    }
    
    
    /**
     * Constructor
     * 
     * @param profile the profile
     * @param set the artifact set to deliver
     */
    public ArtifactDeliverPatterns(BuildProfile profile, ArtifactSet set) {
        // Goes through the setters, so null arguments are rejected and the object is marked dirty.
        setBuildProfile(profile);
        setArtifactSet(set);
    }

    
    /**
     * Get the build profile
     * 
     * @return the profile
     */
    public BuildProfile getBuildProfile() {
        // The profile field is transient. After deserialization it is reloaded lazily from the
        // handle.
        if (profile == null && profileHandle != null) {
            profile = (BuildProfile) profileHandle.dereference();
        }
        return profile;
    }
    

    /**
     * Set the build profile
     * 
     * @param profile the profile to set
     */
    public void setBuildProfile(BuildProfile profile) {
        Check.nonNull(profile, "build profile");
        Handle profileHandle = Handle.valueOf(profile);

        // Dirty only when the handle changes. If an equal handle is passed, the cached instance is
        // kept.
        if (!ObjectUtil.isEqual(this.profileHandle, profileHandle)) {
            setDirty();
            this.profile = profile;
            this.profileHandle = profileHandle;
        }
    }

    
    /**
     * Set the artifact set
     * 
     * @param set the artifact set to set
     */
    public void setArtifactSet(ArtifactSet set) {
        Check.nonNull(set, "artifact set");
        Handle setHandle = Handle.valueOf(set);

        if (!ObjectUtil.isEqual(this.setHandle, setHandle)) {
            setDirty();
            this.set = set;
            this.setHandle = setHandle;
        }
    }

    
    /**
     * Set the artifact set
     * 
     * @param setHandle the artifact set handle to set
     */
    public void setArtifactSet(Handle setHandle) {
        // Clears the cached set so the next getArtifactSet dereferences the new handle.
        Check.nonNull(setHandle, "artifact set");

        if (!ObjectUtil.isEqual(this.setHandle, setHandle)) {
            setDirty();
            this.set = null;
            this.setHandle = setHandle;
        }
    }
    
    
    /**
     * Get the artifact set
     * 
     * @return the artifact set
     */
    public ArtifactSet getArtifactSet() {
        if (set == null && setHandle != null) {
            set = (ArtifactSet) setHandle.dereference();
        }
        return set;
    }
    
    
    /**
     * Get the artifact set handle
     * 
     * @return the artifact set handle
     */
    public Handle getArtifactSetHandle() {
        return setHandle;
    }
    
    
    /**
     * Set the base directory
     * 
     * @param baseDirectory the base directory to set
     */
    public void setBaseDirectory(String baseDirectory) {
        if (!ObjectUtil.isEqual(this.baseDirectory, baseDirectory)) {
            setDirty();
            this.baseDirectory = baseDirectory;
        }
    }

    
    /**
     * Get the base directory
     * 
     * @return the base directory
     */
    public String getBaseDirectory() {
        return baseDirectory;
    }
    

    /**
     * Get the project for this Artifact Deliver Patterns
     *  
     * @return the Project
     */
    public Project getProject() {
    	return getBuildProfile().getProject();
    }
    

    /**
     * Sets the artifact patterns
     * 
     * @param artifactPatterns the artifactPatterns to set
     */
    public void setArtifactPatterns(String artifactPatterns) {
        if (!ObjectUtil.isEqual(this.artifactPatterns, artifactPatterns)) {
            setDirty();
            this.artifactPatterns = artifactPatterns;
        }
    }
    
    
    /**
     * Get the artifact patterns string
     * 
     * @return the artifact patterns string
     */
    public String getArtifactPatternsString() {
        return artifactPatterns;
    }
    
    
    /**
     * Get the artifact patterns array
     * 
     * @return the artifact patterns array
     */
    public String[] getArtifactPatternArray() {
    	// Never null; the array is empty when there are no patterns.
    	String[] patternArray = new String[0];
    	
        List<String> patterns = extractPatterns(artifactPatterns);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
    	
        return patternArray;
    }
    
    
    /**
     * Sets the exclude artifact patterns
     * 
     * @param artifactExcludePatterns the artifactExcludePatterns to set
     */
    public void setArtifactExcludePatterns(String artifactExcludePatterns) {
        if (!ObjectUtil.isEqual(this.artifactExcludePatterns, artifactExcludePatterns)) {
            setDirty();
            this.artifactExcludePatterns = artifactExcludePatterns;
        }
    }
    
    
    /**
     * Get exclude artifact patterns string
     * 
     * @return the exclude artifact patterns string
     */
    public String getArtifactExcludePatternsString() {
        return artifactExcludePatterns;
    }
    
    
    /**
     * Get the exclude artifact patterns array
     * 
     * @return the exclude artifact patterns array
     */
    public String[] getArtifactExcludePatternArray() {
    	// Never null; the array is empty when there are no patterns.
    	String[] patternArray = new String[0];
    	
        List<String> patterns = extractPatterns(artifactExcludePatterns);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
    	
        return patternArray;
    }
    

    /**
     * For debugging messages 
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder result = new StringBuilder("ArtifactDeliver [");
        if (getArtifactSet() != null) {
            result.append("Artifact Set: ").append(getArtifactSet().getName());
        }
        else {
            result.append("Artifact Set: null");
        }
        result.append("Base Dir: ").append(baseDirectory);
        result.append("Include Patterns: ").append(artifactPatterns);
        result.append("Exclude Patterns: ").append(artifactExcludePatterns);
        result.append("]");
        
        return result.toString();
    }
    

    /**
     * No action before storing.
     */
    public void preStore() {
        /* nothing */
    }


    /**
     * Stores a new artifact set before storing this object.
     * 
     * @see com.torrotix.anthill3.domain.persistent.AbstractPersistent#store()
     */
    public void store() {
        // A new set held in memory is stored first because this object refers to it by handle. A
        // set known only by handle is not stored here.
        if (set != null && set.isNew()) {
            set.store();
        }
        super.store();
    }


    /**
     * No action after restoring.
     */
    public void postRestore() {
        /* nothing */
    }

    
    /**
     * Create a duplicate of this object
     * 
     * @return the duplicated object
     */
    public ArtifactDeliverPatterns duplicate() {
        // The copy shares the same profile and artifact set. Only the pattern and directory
        // strings are copied.
        ArtifactDeliverPatterns result = new ArtifactDeliverPatterns(getBuildProfile(), getArtifactSet());
        
        result.setArtifactExcludePatterns(getArtifactExcludePatternsString());
        result.setArtifactPatterns(getArtifactPatternsString());
        result.setBaseDirectory(getBaseDirectory());
        
        return result;
    }
    

    /**
     * Compare the objects to determine which one comes first by artifact set name.
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(ArtifactDeliverPatterns o) {
        // Sets that are null, and sets with null names, sort first. Otherwise names compare in
        // case-sensitive String order. getArtifactSet may dereference a handle.
        if (o == null) {
            throw new NullPointerException("The parameter o must be non-null.");
        }
        ArtifactDeliverPatterns that = o;

        ArtifactSet thisArtifactSet = this.getArtifactSet();
        ArtifactSet thatArtifactSet = that.getArtifactSet();
        
        if (thisArtifactSet == null && thatArtifactSet == null) {
            return 0;
        }
        else if (thisArtifactSet != null && thatArtifactSet == null) {
            return 1;
        }
        else if (thisArtifactSet == null) {
            return -1;
        }
        
        String thisName = thisArtifactSet.getName();
        String thatName = thatArtifactSet.getName();

        if (thisName == null && thatName == null) {
            return 0;
        }
        if (thisName != null && thatName == null) {
            return 1;
        }
        if (thisName == null) {
            return -1;
        }

        return thisName.compareTo(thatName);
    }
}
