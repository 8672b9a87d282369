/*
 * Holds the settings for the step that fetches dependency artifacts. These are the file and
 * artifact-set include/exclude pattern lists, plus flags for changed-only transfer, override, and
 * copying owner, group and permissions. buildStep hands this object to a new
 * ResolveDependencyArtifactsStep, and duplicate rebuilds a copy through the public setters.
 * Mutators call setDirty when they change state, and pattern input is passed through
 * sanitizePattern(s), so stored lists hold only trimmed, non-empty strings. Getters return copies
 * of the lists, so callers must use the setters or the add/clear methods to change them.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.artifacts.ResolveDependencyArtifactsStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration for the step that resolves dependency artifacts.
 */
@XMLSerializableElement(name="step-config")
public class ResolveDependencyArtifactsStepConfig extends StepConfig {
    private static final long serialVersionUID = 7289003350805349527L;

    /*---------------------------
        member data
     ---------------------------*/
    @XMLBasicElement(name="transfer-only-changed-files")
    private boolean transferOnlyChangedFiles = false;

    /**
     * File include patterns, stored trimmed and non-empty; the XML importer/exporter writes them
     * under the name file-includes rather than this annotated name.
     */
    @XMLDelimitedCollectionElement(
            name="file-include-patterns", collectionType=ArrayList.class, itemType=String.class)
    private List<String> fileIncludePatterns = new ArrayList<String>();

    @XMLDelimitedCollectionElement(
            name="file-exclude-patterns", collectionType=ArrayList.class, itemType=String.class)
    private List<String> fileExcludePatterns = new ArrayList<String>();

    @XMLDelimitedCollectionElement(
            name="artifact-set-include-patterns", collectionType=ArrayList.class, 
            itemType=String.class)
    private List<String> artifactSetIncludePatterns = new ArrayList<String>();

    @XMLDelimitedCollectionElement(
            name="artifact-set-exclude-patterns", collectionType=ArrayList.class, 
            itemType=String.class)
    private List<String> artifactSetExcludePatterns = new ArrayList<String>();

    /**
     * Override and the three include-* flags are boxed Booleans that start at false; their setters
     * and is* getters unbox them.
     */
    @XMLBasicElement(name="override")
    protected Boolean override = false;

    @XMLBasicElement(name="include-owner")
    protected Boolean includeOwner = false;

    @XMLBasicElement(name="include-group")
    protected Boolean includeGroup = false;

    @XMLBasicElement(name="include-permissions")
    protected Boolean includePermissions = false;

    /*---------------------------
        constructors
    ---------------------------*/

    /**
     Constructor.
     */
    public ResolveDependencyArtifactsStepConfig() {
        // this(null) resolves to the ArtifactModule constructor because a primitive boolean cannot
        // take null, so a config made this way starts with no module.
        this(null);
    }

    /**
     Constructor.
     @param  module  the module this step is associated with.
     */
    public ResolveDependencyArtifactsStepConfig(ArtifactModule module) {
        super(module);
    }

    /**
     Constructor.
     */
    protected ResolveDependencyArtifactsStepConfig(boolean isNew) {
        super(isNew);
    }


    @Override
    public Step buildStep() {
        ResolveDependencyArtifactsStep result = new ResolveDependencyArtifactsStep(this);
        // copyCommonStepAttributes runs on every built step before it is returned, so the
        // base-class settings are applied along with this config.
        copyCommonStepAttributes(result);

        return result;
    }

    public ArtifactModule getArtifactModule() {
        // The owner object is held by the base class; the cast throws ClassCastException if
        // something other than an ArtifactModule was stored there.
        return (ArtifactModule) getObjectWithStepConfig(); 
    }


    public void setArtifactModule(ArtifactModule module) {
        setObjectWithStepConfig(module);
    }


    @Override
    public String getName() {
        String result = super.getName();

        // A null base name falls back to a fixed label, so an unnamed config returns "Get
        // Dependency Artifacts" instead of null.
        if (result == null) {
            result = "Get Dependency Artifacts";
        }

        return result;
    }

    public void setTransferOnlyChangedFiles(boolean transferOnlyChangedFiles) {
        // Only a real change marks the config dirty, so setting the same value twice calls
        // setDirty once.
        if (this.transferOnlyChangedFiles != transferOnlyChangedFiles) {
            setDirty();
            this.transferOnlyChangedFiles = transferOnlyChangedFiles;
        }
    }

    public boolean isTransferOnlyChangedFiles() {
        return transferOnlyChangedFiles;
    }

    /**
     * Like setTransferOnlyChangedFiles, these flag setters call setDirty() only when the value
     * changes.
     */
    public void setIncludeOwner(boolean includeOwner) {
        if (this.includeOwner != includeOwner) {
            setDirty();
            this.includeOwner = includeOwner;
        }
    }

    public boolean isIncludeOwner() {
        return includeOwner;
    }

    public void setIncludeGroup(boolean includeGroup) {
        if (this.includeGroup != includeGroup) {
            setDirty();
            this.includeGroup = includeGroup;
        }
    }

    public boolean isIncludeGroup() {
        return includeGroup;
    }

    public void setIncludePermissions(boolean includePermissions) {
        if (this.includePermissions != includePermissions) {
            setDirty();
            this.includePermissions = includePermissions;
        }
    }

    public boolean isIncludePermissions() {
        return includePermissions;
    }

    public void setOverride(boolean override) {
        if (this.override != override) {
            setDirty();
            this.override = override;
        }
    }

    public boolean isOverride() {
        return override;
    }


    public List<String> getFileIncludePatterns() {
        // A copy is returned so callers cannot change the stored list without going through the
        // setters and setDirty.
        return new ArrayList<String>(fileIncludePatterns);
    }


    public void setFileIncludePatterns(List<String> patterns) {
        // Sanitizing first turns a null list into an empty one and trims each entry; a null or
        // blank entry throws NullPointerException before anything is changed.
        patterns = sanitizePatterns(patterns);

        // List equality is order-sensitive, so [a, b] replacing [b, a] counts as a change and
        // marks the config dirty, while an equal list leaves the dirty state alone.
        if (!fileIncludePatterns.equals(patterns)) {
            setDirty();

            // The field list is refilled in place rather than replaced, so the same list instance
            // is kept.
            fileIncludePatterns.clear();
            fileIncludePatterns.addAll(patterns);
        }
    }


    public void addFileIncludePattern(String pattern) {
        // Validation runs before setDirty, so a rejected pattern leaves the config unchanged;
        // duplicates are not filtered, and adding "a" twice stores it twice.
        pattern = sanitizePattern(pattern);

        setDirty();
        fileIncludePatterns.add(pattern);
    }


    public void clearFileIncludePatterns() {
        // Marks the config dirty even when the list is already empty.
        setDirty();
        fileIncludePatterns.clear();
    }



    public List<String> getFileExcludePatterns() {
        return new ArrayList<String>(fileExcludePatterns);
    }


    public void setFileExcludePatterns(List<String> patterns) {
        // Same rules as setFileIncludePatterns: a null list clears, blank entries throw, and an
        // equal list leaves the dirty state alone.
        patterns = sanitizePatterns(patterns);

        if (!fileExcludePatterns.equals(patterns)) {
            setDirty();

            fileExcludePatterns.clear();
            fileExcludePatterns.addAll(patterns);
        }
    }


    public void addFileExcludePattern(String pattern) {
        pattern = sanitizePattern(pattern);

        setDirty();
        fileExcludePatterns.add(pattern);
    }


    public void clearFileExcludePatterns() {
        setDirty();
        fileExcludePatterns.clear();
    }



    /**
     * Artifact-set patterns follow the same copy-on-read and sanitize-on-write rules as the file
     * patterns.
     */
    public List<String> getArtifactSetIncludePatterns() {
        return new ArrayList<String>(artifactSetIncludePatterns);
    }


    public void setArtifactSetIncludePatterns(List<String> patterns) {
        patterns = sanitizePatterns(patterns);

        if (!artifactSetIncludePatterns.equals(patterns)) {
            setDirty();

            artifactSetIncludePatterns.clear();
            artifactSetIncludePatterns.addAll(patterns);
        }
    }


    public void addArtifactSetIncludePattern(String pattern) {
        pattern = sanitizePattern(pattern);

        setDirty();
        artifactSetIncludePatterns.add(pattern);
    }


    public void clearArtifactSetIncludePatterns() {
        setDirty();
        artifactSetIncludePatterns.clear();
    }



    public List<String> getArtifactSetExcludePatterns() {
        return new ArrayList<String>(artifactSetExcludePatterns);
    }


    public void setArtifactSetExcludePatterns(List<String> patterns) {
        patterns = sanitizePatterns(patterns);

        if (!artifactSetExcludePatterns.equals(patterns)) {
            setDirty();

            artifactSetExcludePatterns.clear();
            artifactSetExcludePatterns.addAll(patterns);
        }
    }


    public void addArtifactSetExcludePattern(String pattern) {
        pattern = sanitizePattern(pattern);

        setDirty();
        artifactSetExcludePatterns.add(pattern);
    }


    public void clearArtifactSetExcludePatterns() {
        setDirty();
        artifactSetExcludePatterns.clear();
    }


    @Override
    public StepConfig duplicate() {
        // Starts from the no-argument constructor, so the copy has no module until the duplicated
        // one is set below.
        ResolveDependencyArtifactsStepConfig result = new ResolveDependencyArtifactsStepConfig();

        ArtifactModule mod = getArtifactModule();

        duplicateCommonAttributes(result);

        // A null module stays null on the copy; otherwise the copy gets the result of
        // mod.duplicate() rather than this config's module object.
        if (mod != null) {
            result.setArtifactModule(mod.duplicate());
        }

        result.setTransferOnlyChangedFiles(isTransferOnlyChangedFiles());

        // The getters hand over copies and the setters sanitize them again; stored patterns are
        // already trimmed, so the values come through unchanged.
        result.setFileIncludePatterns(getFileIncludePatterns());
        result.setFileExcludePatterns(getFileExcludePatterns());

        result.setArtifactSetIncludePatterns(getArtifactSetIncludePatterns());
        result.setArtifactSetExcludePatterns(getArtifactSetExcludePatterns());

        // The copy starts with every flag false, so its setters only call setDirty for flags that
        // are true here.
        result.setOverride(isOverride());
        result.setIncludeGroup(isIncludeGroup());
        result.setIncludeOwner(isIncludeOwner());
        result.setIncludePermissions(isIncludePermissions());

        return result;
    }


    private String sanitizePattern(String pattern) {
        if (pattern == null) {
            throw new NullPointerException("pattern is null");
        }

        pattern = StringUtils.trimToNull(pattern);

        if (pattern == null) {
            throw new NullPointerException("pattern is empty");
        }

        return pattern;
    }

    private List<String> sanitizePatterns(List<String> patterns) {
        // A fresh list is built and the caller's list is only read; a null argument yields an
        // empty list, which the setters treat as clearing.
        List<String> sanitizedPatterns = new ArrayList<String>();

        if (patterns != null) {
            for (String pattern : patterns) {
                sanitizedPatterns.add(sanitizePattern(pattern));
            }
        }

        return sanitizedPatterns;
    }
}
