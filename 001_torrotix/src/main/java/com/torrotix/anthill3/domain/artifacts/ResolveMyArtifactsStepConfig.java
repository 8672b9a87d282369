package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.artifacts.ResolveMyArtifactsStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for the step that resolves the artifacts of its own artifact module.
 */
@XMLSerializableElement(name="step-config")
public class ResolveMyArtifactsStepConfig extends StepConfig {
    private static final long serialVersionUID = 7289003350805349527L;
    
    /*---------------------------
        member data
     ---------------------------*/
    @XMLDelimitedCollectionElement(name="include-pattern", collectionType=ArrayList.class, itemType=String.class)
    private List<String> includePatternList = new ArrayList<String>();
    
    /**
     * Exclude patterns have no default, so an empty list is read as an empty array.
     */
    @XMLDelimitedCollectionElement(name="exclude-pattern", collectionType=ArrayList.class, itemType=String.class)
    private List<String> excludePatternList = new ArrayList<String>();

    @XMLBasicElement(name="transfer-only-changed-files")
    private boolean transferOnlyChangedFiles = false;


    @XMLBasicElement(name="override")
    protected boolean override = false;

    @XMLBasicElement(name="include-owner")
    protected boolean includeOwner = false;

    @XMLBasicElement(name="include-group")
    protected boolean includeGroup = false;

    @XMLBasicElement(name="include-permissions")
    protected boolean includePermissions = false;
    
    /*---------------------------
        constructors
    ---------------------------*/

    /**
     Constructor.
     */
    public ResolveMyArtifactsStepConfig() {
        // Passes a fresh ArtifactModule to the base constructor instead of null.
        super(new ArtifactModule());
    }


    /**
     Constructor.
     @param  artifactModule  the module this step is associated with.
     */
    public ResolveMyArtifactsStepConfig(Object artifactModule) {
        // Accepts any owner object; getArtifactModule later casts it and throws ClassCastException
        // if it is not an ArtifactModule.
        super(artifactModule);
    }


    /**
     Constructor.
     @param  module  the module this step is associated with.
     */
    public ResolveMyArtifactsStepConfig(ArtifactModule module) {
        super(module);
    }

    /** Constructor. */
    protected ResolveMyArtifactsStepConfig(boolean isNew) {
        super(isNew);
    }        
    
    /**
     I build the step that I am configuring
     @return the configured step
     */
    @Override
    public Step buildStep() {
        ResolveMyArtifactsStep result = new ResolveMyArtifactsStep(this);
        copyCommonStepAttributes(result);
        
        return result;
    }
    

    public ArtifactModule getArtifactModule() {
        return (ArtifactModule) getObjectWithStepConfig(); 
    }
    

    /**
     * Sets the Artifact module attribute of the ResolveMyArtifactsStepConfig object
     * 
     * @param  artifactModule  The new artifactModule value
     */
    public void setArtifactModule(ArtifactModule artifactModule) {
        setObjectWithStepConfig(artifactModule);
    }

    
    public String[] getExcludePatternArray() {
        // Returns a new array on each call, so callers cannot alter the stored list through it.
        return excludePatternList.toArray(new String[excludePatternList.size()]);
    }


    public void addExcludePattern(String excludePattern) {
        setDirty();
        // Trimming happens before the null check, so a blank string such as "  " is rejected with
        // NullPointerException just like null.
        excludePattern = StringUtils.trimToNull(excludePattern);
        if (excludePattern == null) {
            throw new NullPointerException("excludePattern is null");
        }
        excludePatternList.add(excludePattern);
    }
    
    /**
     * Marks the config dirty even when the list is already empty.
     */
    public void clearExcludes() {
        setDirty();
        excludePatternList.clear();
    }
    
    public void setExcludesPatterns(List excludesPatterns) {
        // Always marks the config dirty, even when the new list equals the old one. Entries are
        // copied as given, without the trimming that addExcludePattern applies, and a null
        // argument just clears the list.
        setDirty();
        excludePatternList.clear();
        if (excludesPatterns != null) {
            excludePatternList.addAll(excludesPatterns);
        }
    }
    
    
    public String[] getIncludePatternArray() {
        String[] includePatterns = new String[] { "**/*" };
        
        if (!includePatternList.isEmpty()) {
            includePatterns = includePatternList.toArray(new String[includePatternList.size()]);
        }
        
        return includePatterns;
    }


    public void addIncludePattern(String includePattern) {
        setDirty();
        includePattern = StringUtils.trimToNull(includePattern);

        if (includePattern == null) {
            throw new NullPointerException("includePattern is null");
        }

        includePatternList.add(includePattern);
    }
    
    public void clearIncludes() {
        setDirty();
        includePatternList.clear();
    }
    
    /**
     * Same rules as setExcludesPatterns: the config is always marked dirty, entries are stored
     * untrimmed, and null clears the list.
     */
    public void setIncludesPatterns(List includesPatterns) {
        setDirty();
        includePatternList.clear();

        if (includesPatterns != null) {
            includePatternList.addAll(includesPatterns);
        }
    }

    /**
     * Only this flag checks for a change before calling setDirty; the four flag setters below mark
     * the config dirty on every call.
     */
    public void setTransferOnlyChangedFiles(boolean transferOnlyChangedFiles) {
        if (this.transferOnlyChangedFiles != transferOnlyChangedFiles) {
            setDirty();
            this.transferOnlyChangedFiles = transferOnlyChangedFiles;
        }
    }

    public boolean isTransferOnlyChangedFiles() {
        return transferOnlyChangedFiles;
    }


    public void setIncludeOwner(boolean includeOwner) {
        setDirty();
        this.includeOwner = includeOwner;
    }


    public boolean isIncludeOwner() {
        return includeOwner;
    }


    public void setIncludeGroup(boolean includeGroup) {
        setDirty();
        this.includeGroup = includeGroup;
    }


    public boolean isIncludeGroup() {
        return includeGroup;
    }


    public void setIncludePermissions(boolean includePermissions) {
        setDirty();
        this.includePermissions = includePermissions;
    }


    public boolean isIncludePermissions() {
        return includePermissions;
    }


    public void setOverride(boolean override) {
        setDirty();
        this.override = override;
    }


    public boolean isOverride() {
        return override;
    }


    @Override
    public StepConfig duplicate() {
        ArtifactModule mod = getArtifactModule();
        // The module is duplicated first and handed to the constructor. The ternary's type is
        // ArtifactModule, so the ArtifactModule overload is chosen even when the value is null.
        ResolveMyArtifactsStepConfig result = new ResolveMyArtifactsStepConfig((mod == null) ? 
                null : mod.duplicate());

        result.setIncludesPatterns(Arrays.asList(getIncludePatternArray()));
        result.setExcludesPatterns(Arrays.asList(getExcludePatternArray()));

        result.setTransferOnlyChangedFiles(isTransferOnlyChangedFiles());

        result.setOverride(isOverride());
        result.setIncludeGroup(isIncludeGroup());
        result.setIncludeOwner(isIncludeOwner());
        result.setIncludePermissions(isIncludePermissions());

        duplicateCommonAttributes(result);
        
        return result;
    }
}
