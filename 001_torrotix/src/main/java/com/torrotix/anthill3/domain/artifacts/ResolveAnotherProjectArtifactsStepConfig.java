/*
 * Stores the settings that ResolveAnotherProjectArtifactsStep is built from: the source project,
 * the build life, the artifact set and the target directory. It also holds a required stamp, a
 * choice of build by status id or by selection script, flags for including owner, group and
 * permissions, and an override flag. The setters keep two pairs of fields mutually exclusive: the
 * project is named either by an Anthill build profile id or by a Codestation project id, and the
 * status is chosen either by a status id or by a selection script. Setters mark the config dirty,
 * and buildStep hands the whole config to the step it creates.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.artifacts.ResolveAnotherProjectArtifactsStep;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;
import com.torrotix.codestation2.domain.project.CodestationProjectFactory;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config")
public class ResolveAnotherProjectArtifactsStepConfig 
    extends StepConfig 
{
    private static final long serialVersionUID = 0;
    
    /**
     * Once a project setter has run, at most one of csProjectId and anthillProjectId is non-null,
     * because each setter clears the other.
     */
    @XMLBasicElement(name = "csProjectId")
    protected Long csProjectId = null;
    @XMLBasicElement(name = "anthillProjectId")
    protected Long anthillProjectId = null;
    @XMLBasicElement(name = "buildLifeId")
    protected String buildLifeId = null;
    @XMLBasicElement(name = "artifactSetId")
    protected Long artifactSetId = null;
    @XMLBasicElement(name = "target-directory")
    protected String toDir = null;
    
    @XMLBasicElement(name = "requiredStamp")
    protected String requiredStamp;
    
    /**
     * requiredStatusId and statusSelectionScript exclude each other: setting either one to a
     * non-null value clears the other.
     */
    @XMLBasicElement(name = "requiredStatusId")
    protected Long requiredStatusId;
    
    @XMLBasicElement(name = "statusSelectionScript")
    protected String statusSelectionScript;
    
    /**
     * The Boolean flags start at false, so the boolean is* getters have a value to unbox on a new
     * config.
     */
    @XMLBasicElement(name = "override")
    protected Boolean override = false;
    
    @XMLBasicElement(name = "include-owner")
    protected Boolean includeOwner = false;
    @XMLBasicElement(name = "include-group")
    protected Boolean includeGroup = false;
    @XMLBasicElement(name = "include-permissions")
    protected Boolean includePermissions = false;

    public ResolveAnotherProjectArtifactsStepConfig() {
        super((Object) null);
    }
    
    /**
     * @param isNew
     */
    protected ResolveAnotherProjectArtifactsStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        // The step is given this config object itself and reads its settings from it.
        ResolveAnotherProjectArtifactsStep result = new ResolveAnotherProjectArtifactsStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @param projectId to set
     */
    public void setAnthillProjectId(Long projectId) {
        // Always marks the config dirty, even when the id is unchanged. It also clears
        // csProjectId, so the Anthill project becomes the source.
        setDirty();
        anthillProjectId = projectId;
        csProjectId = null;
    }
    
    public Long getAnthillProjectId() {
        return anthillProjectId;
    }
    
    /**
     * @param projectId to set
     */
    public void setCodestationProjectId(Long projectId) {
        // Mirrors setAnthillProjectId by clearing anthillProjectId, so whichever project setter
        // runs last decides the source project.
        setDirty();
        csProjectId = projectId;
        anthillProjectId = null;
    }
    
    public Long getCodestationProjectId() {
        return csProjectId;
    }
    
    public CodestationCompatableProject getCodestationCompatableProject() 
        throws PersistenceException 
    {
        // The Anthill id is checked first, and with neither id set the result is null. The build
        // profile restored by id is wrapped in an AnthillProject, so both kinds of project share
        // one interface.
        if (anthillProjectId != null) {
            return new AnthillProject(BuildProfileFactory.getInstance().restore(anthillProjectId));
        }
        else if (csProjectId != null) {
            return CodestationProjectFactory.getInstance().restore(csProjectId);
        }
        else {
            return null;
        }
    }
    
    public CodestationCompatableArtifactSet[] getCodestationCompatableProjectArtifactSetArray() {
        try {
            // Turns the checked PersistenceException from the project lookup into a
            // PersistenceRuntimeException, so callers need not declare it.
            return getCodestationCompatableProject().getArtifactSetArray();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }
    
    /**
     * @param buildLifeId the buildLifeId to set
     */
    public void setBuildLifeId(String buildLifeId) {
        // Only a real change marks the config dirty. Setting the same value, null included, does
        // nothing.
        if (!ObjectUtil.isEqual(this.buildLifeId, buildLifeId)) {
            setDirty();
            this.buildLifeId = buildLifeId;
        }
    }
    
    /**
     * @return the buildLifeId
     */
    public String getBuildLifeId() {
        return buildLifeId;
    }
    
    
    /**
     * @return the requiredStatusId
     */
    public Long getRequiredStatusId() {
        return requiredStatusId;
    }

    /**
     * @param requiredStatusId
     *            the requiredStatusId to set
     */
    public void setRequiredStatusId(Long requiredStatusId) {
        if (!ObjectUtil.isEqual(this.requiredStatusId, requiredStatusId)) {
            setDirty();
            this.requiredStatusId = requiredStatusId;
            // Example: with script "s" set, setRequiredStatusId(5) stores 5 and then calls
            // setStatusSelectionScript(null), which clears the script. That call does not call
            // back, because its value is null, so the two setters never loop.
            if (this.requiredStatusId != null) {
                setStatusSelectionScript(null);
            }
        }
    }

    /**
     * @return the requiredStatus
     */
    public Status getRequiredStatus() {
        Status status = null;

        // With no id there is no lookup and the result is null. Otherwise the Status is loaded by
        // dereferencing a handle built from the id.
        if (getRequiredStatusId() != null) {
            Handle handle = new Handle(Status.class, getRequiredStatusId());
            status = (Status) handle.dereference();
        }

        return status;
    }

    /**
     * @return the statusSelectionScript
     */
    public String getStatusSelectionScript() {
        return statusSelectionScript;
    }

    /**
     * @param statusSelectionScript
     *            the statusSelectionScript to set
     */
    public void setStatusSelectionScript(String statusSelectionScript) {
        if (!ObjectUtil.isEqual(this.statusSelectionScript, statusSelectionScript)) {
            setDirty();
            this.statusSelectionScript = statusSelectionScript;
            // Works the reverse way from setRequiredStatusId: a non-null script clears the status
            // id, while clearing the script leaves the id alone.
            if (this.statusSelectionScript != null) {
                setRequiredStatusId(null);
            }
        }
    }
    
    /**
     * @return the requiredStamp
     */
    public String getRequiredStamp() {
        return requiredStamp;
    }

    /**
     * @param requiredStamp the requiredStamp to set
     */
    public void setRequiredStamp(String requiredStamp) {
        if (!ObjectUtil.isEqual(this.requiredStamp, requiredStamp)) {
            setDirty();
            this.requiredStamp = requiredStamp;
        }
    }
    
    /**
     * @param artifactSetId to set
     */
    public void setArtifactSetId(Long artifactSetId) {
        if (!ObjectUtil.isEqual(this.artifactSetId, artifactSetId)) {
            setDirty();
            this.artifactSetId = artifactSetId;
        }
    }
    
    /**
     * @return the artifactSetId
     */
    public Long getArtifactSetId() {
        return artifactSetId;
    }
    
    /**
     * @param includeOwner the includeOwner to set
     */
    public void setIncludeOwner(boolean includeOwner) {
        // The boolean setters mark the config dirty on every call. The id and string setters
        // compare first.
        setDirty();
        this.includeOwner = includeOwner;
    }
    
    /**
     * @return the includeOwner
     */
    public boolean isIncludeOwner() {
        return includeOwner;
    }
    
    /**
     * @param includeGroup the includeGroup to set
     */
    public void setIncludeGroup(boolean includeGroup) {
        setDirty();
        this.includeGroup = includeGroup;
    }
    
    /**
     * @return the includeGroup
     */
    public boolean isIncludeGroup() {
        return includeGroup;
    }
    
    /**
     * @param includePermissions the includePermissions to set
     */
    public void setIncludePermissions(boolean includePermissions) {
        setDirty();
        this.includePermissions = includePermissions;
    }
    
    /**
     * @return the includePermissions
     */
    public boolean isIncludePermissions() {
        return includePermissions;
    }
    
    /**
     * @param override
     */
    public void setOverride(boolean override) {
        setDirty();
        this.override = override;
    }
    
    /**
     * @return the override
     */
    public boolean isOverride() {
        return override;
    }
    
    /**
     * @param toDir the toDir to set
     */
    public void setTargetDirectory(String toDir) {
        if (!ObjectUtil.isEqual(this.toDir, toDir)) {
            setDirty();
            this.toDir = toDir;
        }
    }
    
    /**
     * @return the toDir
     */
    public String getTargetDirectory() {
        return toDir;
    }
    
    @Override
    public ResolveAnotherProjectArtifactsStepConfig duplicate() {
        ResolveAnotherProjectArtifactsStepConfig result = new ResolveAnotherProjectArtifactsStepConfig();
        duplicateCommonAttributes(result);
        // each project setter clears the other id, so only the one in use is copied
        if (getAnthillProjectId() != null) {
            result.setAnthillProjectId(getAnthillProjectId());
        }
        else {
            // With neither id set, this still calls setCodestationProjectId(null), which marks the
            // copy dirty and leaves both ids null.
            result.setCodestationProjectId(getCodestationProjectId());
        }
        result.setBuildLifeId(getBuildLifeId());
        result.setArtifactSetId(getArtifactSetId());
        result.setTargetDirectory(getTargetDirectory());
        // Only one of the status id and the script is non-null, so whichever call passes null
        // finds the copy already null and does nothing. Example: with source id 7 and no script,
        // the first call stores 7 and the second compares null with null and returns.
        result.setRequiredStatusId(getRequiredStatusId());
        result.setStatusSelectionScript(getStatusSelectionScript());
        result.setRequiredStamp(getRequiredStamp());
        result.setIncludeGroup(isIncludeGroup());
        result.setIncludeOwner(isIncludeOwner());
        result.setIncludePermissions(isIncludePermissions());
        result.setOverride(isOverride());
        return result;
    }
}
