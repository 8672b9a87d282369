/*
 * Base configuration for a step that gathers a changelog; it decides where the changelog starts. A
 * fixed start date wins over a date script. Without either, the start is the workspace date of a
 * prior build life, chosen by a status, by a status script or by neither, plus an optional stamp
 * pattern. The status is persisted as a Handle and cached as a transient Status, which
 * getStartStatus resolves lazily. Most setters call setDirty only when the value really changes,
 * but both setStartStatus overloads always call it. Subclasses supply buildStep.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;
import com.torrotix.anthill3.domain.step.StepConfigMetaData;
import com.torrotix.anthill3.domain.step.WithStepConfigMetaData;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.StatusLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class GetChangelogStepConfig extends StepConfig {
    private final static long serialVersionUID = 6970320446428379175L;

    /**
     * Looks up the step metadata that the given source configuration type registers for
     * GetChangelogStepConfig and creates an instance from it. A MarshallingException from the
     * lookup is rethrown as StepConfigException.
     */
    public static GetChangelogStepConfig create(Class sourceConfigType) throws StepConfigException {
        WithStepConfigMetaData sourceMetaData = null;
        try {
            sourceMetaData = WithStepConfigMetaData.get(sourceConfigType);
        }
        catch (MarshallingException e) {
            throw new StepConfigException(e);
        }
        StepConfigMetaData changelogStepMetaData = sourceMetaData.getStepConfigMetaData(GetChangelogStepConfig.class);
        GetChangelogStepConfig result = (GetChangelogStepConfig) changelogStepMetaData.create(); 
        
        return result;
    }

    /**
     * Unlike the fields below, this has no XML annotation. It is copied on the way in and on the
     * way out, so callers cannot change it through a shared Date.
     */
    protected Date startDate = null;
    @XMLBasicElement(name="start-date-script")
    protected String startDateScript = null;
    /**
     * This is the persisted reference to the start status. The status field below is its transient
     * cache: it is null after deserialization until getStartStatus dereferences the handle.
     */
    @XMLBasicElement(name="start-status", hasSuperfluousContainer=true)
    protected Handle statusHandle = null;
    protected transient Status status = null;
    @XMLBasicElement(name="start-status-script")
    protected String statusScript = null;
    @XMLBasicElement(name="start-stamp-pattern")
    protected String stampPattern;
    /**
     * New instances default to true.
     */
    @XMLBasicElement(name="persist-changes")
    protected boolean persistingChanges = true;
    
    @XMLBasicElement(name="status-script-language")
    protected String statusScriptLanguage;
    @XMLBasicElement(name="date-script-language")
    protected String dateScriptLanguage;
    
    /**
     * Default constructor.
     */
    public GetChangelogStepConfig() {
        super(null);
    }
    
    protected GetChangelogStepConfig(boolean isNew) {
        super(isNew);
    }
    
    public abstract Step buildStep();

    public void setStartDate(Date revisionsSinceDate) {
        // ObjectUtils.equals and ObjectUtils.clone both accept null, so passing null clears the
        // date. Setting an equal date neither copies it nor marks the config dirty.
        if (!ObjectUtils.equals(revisionsSinceDate, startDate)) {
            this.setDirty();
            this.startDate = ObjectUtils.clone(revisionsSinceDate);
        }
    }
    
    public Date getStartDate() {
        return ((startDate == null) ? null : (Date)startDate.clone());
    }

    public void setStartDateScript(String startDateScript) {
        // StringUtils.equals treats two nulls as equal, so setting the same script again, or null
        // over null, changes nothing.
        if (!StringUtils.equals(startDateScript, this.startDateScript)) {
            this.setDirty();
            this.startDateScript = startDateScript;
        }
    }
    
    public String getStartDateScript() {
        return startDateScript;
    }
    
    public void setDateScriptLanguage(String dateScriptLanguage) {
        if (!StringUtils.equals(dateScriptLanguage, this.dateScriptLanguage)) {
            this.setDirty();
            this.dateScriptLanguage = dateScriptLanguage;
        }
    }

    public String getDateScriptLanguage() {
        return dateScriptLanguage;
    }
    
    public void setStartStatus(Handle statusHandle) {
        this.setDirty();
        this.statusHandle = statusHandle;
        // Clearing the cached Status makes the next getStartStatus dereference the new handle
        // instead of returning an old object.
        this.status = null;
    }
    
    public void setStartStatus(Status status) {
        this.setDirty();
        this.status = status;
        if (status != null) {
            // This keeps both fields in step, so a null status also drops the handle.
            this.statusHandle = new Handle(status);
        }
        else {
            this.statusHandle = null;
        }
    }
    
    public Status getStartStatus() {
        // The handle is dereferenced only when one exists and nothing is cached yet. With no
        // handle, the cached value is returned, and it is normally null.
        if (statusHandle != null && status == null) {
            status = (Status) statusHandle.dereference();
        }
        return status;
    }
    
    public String getStartStampPattern() {
        return stampPattern;
    }
    
    public void setStartStampPattern(String stampPattern) {
        if (!StringUtils.equals(stampPattern, this.stampPattern)) {
            this.setDirty();
            this.stampPattern = stampPattern;
        }
    }
    
    public void setStartStatusScript(String statusScript) {
        if (!StringUtils.equals(statusScript, this.statusScript)) {
            this.setDirty();
            this.statusScript = statusScript;
        }
    }
    
    public String getStartStatusScript() {
        return statusScript;
    }
    
    public void setStatusScriptLanguage(String statusScriptLanguage) {
        if (!StringUtils.equals(statusScriptLanguage, this.statusScriptLanguage)) {
            this.setDirty();
            this.statusScriptLanguage = statusScriptLanguage;
        }
    }
    
    public String getStatusScriptLanguage() {
        return statusScriptLanguage;
    }
    
    @Override
    public String getName() {
        String result = super.getName();
        if (result == null) {
            result = "Get Changelog";
        }
        
        return result;
    }

    public boolean isPersistingChanges() {
        return persistingChanges;
    }

    public void setPersistingChanges(boolean persistingChanges) {
        if (persistingChanges != this.persistingChanges) {
            this.setDirty();
            this.persistingChanges = persistingChanges;
        }
    }

    /**
     * Calculate the change log start date. 
     * 
     * @return The calculated date. Returns null if no date is found.
     */
    public Date calculateChangeLogStartDate() {
        Date result = null;
        
        // The order of precedence is fixed date, then date script, then the workspace date of a
        // build life. For example, when a start date is set it is returned as a copy, and neither
        // the script nor any build life is consulted.
        if (getStartDate() != null) {
            result = (Date) getStartDate().clone();
        }
        else if (getStartDateScript() != null) {
            // The script result is cast to Date, so a script that returns any other non-null type
            // fails with ClassCastException. A null result is returned unchanged.
            result = (Date) ScriptEvaluator.evaluate(getStartDateScript(), getDateScriptLanguage());
        }
        else {
            BuildLife buildLife = calculateStartBuildLife();
            // When no build life matches, the result stays null, as the method's contract allows.
            if (buildLife != null) {
                log.info("Build life found for change log start date. Using start date " +
                        buildLife.getActualWorkspaceDate());
                result = buildLife.getActualWorkspaceDate();
            }
            else {
                log.info("Build life not found for change log start date.");
            }
        }
        
        return result;
    }
    
    public BuildLife calculateStartBuildLife() {
        Status status = null;
        String stampPattern = getStartStampPattern();
        
        // A fixed status takes precedence over a status script, and the stamp pattern is applied
        // in every branch.
        if (getStartStatus() != null) {
            status = getStartStatus();
        }
        else if (getStartStatusScript() != null) {
            Object statusObj = ScriptEvaluator.evaluate(getStartStatusScript(), getStatusScriptLanguage());
            // A script may return either a Status or a status name. For example, the name
            // "Nightly" with no matching status ends in an IllegalStateException that names it.
            // Any other result, null included, reaches the final else and throws.
            if (statusObj instanceof Status) {
                status = (Status) statusObj;
            }
            else if (statusObj instanceof String) {
                String statusName = (String) statusObj; 
                status = StatusLookup.getStatusByName(statusName);
                
                // no status matches the name passed back from script
                if (status == null) {
                    throw new IllegalStateException(
                        "ChangeLog status script returned unknown status name " + statusName);
                }
            }
            else {
                // script evaluation wrong return type
                throw new IllegalStateException(
                    "ChangeLog status script must return the name of a status or Status object");
            }
        }
        else {
            // no status nor status script defined
            status = null;
            log.info("No status nor status script chosen, using previous build life.");
        }
        
        BuildLife result = getBuildLifeForStatusAndStamp(status, stampPattern);
        
        return result;
    }

    /**
     * Makes sure a chosen status belongs to the current project's life-cycle model; a null status
     * is skipped. A non-null status needs a current project from ProjectLookup. The model is found
     * from the status's status group. If no model is found, the equals test fails and the message
     * prints null as its name. Persistence errors become PersistenceRuntimeException, so callers
     * need no checked handling.
     */
    protected void assertStatusLCM(Status status) {
        if (status != null) {
            LifeCycleModel lcm = ProjectLookup.getCurrent().getLifeCycleModel();
            try {
                LifeCycleModel thatlcm = LifeCycleModelFactory.getInstance()
                    .restoreForStatusGroup(status.getStatusGroup());
                if (!lcm.equals(thatlcm)) {
                    throw new IllegalStateException("Change Log Status " 
                        + status.getName() + " was a member of Life-Cycle Model "
                        + (thatlcm == null ? null : thatlcm.getName())
                        + " which is not the current project Life-Cycle Model of "
                        + lcm.getName());
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e);
            }
        }
    }
    
    protected BuildLife getBuildLifeForStatusAndStamp(Status status, String stampPattern) {
        // The status check runs first, so a life-cycle model mismatch stops the method before any
        // build life is searched.
        assertStatusLCM(status);
        
        // Parameter references in the pattern are resolved before the lookup. The resolved value,
        // which may be null, is what both the search and the log messages use.
        stampPattern = ParameterResolver.resolveToNull(stampPattern);

        // see if we can access the desired build life
        BuildLife result = null;
        result = BuildLifeLookup.mostRecentByStatusAndStamp(status, stampPattern);

        // if we couldn't find one then lookup the oldest existing before the current
        if (result == null) {
            // With no match, the fallback is the oldest build life before the current one. If
            // there is no current build life, the result stays null.
            log.info("No prior build life found for change log start date using status '" 
                    + status + "' and stamp '" + stampPattern + "'. Looking up oldest existing build life.");
            
            BuildLife currentBuildLife = BuildLifeLookup.getCurrent();
            
            if (currentBuildLife != null) {
                try {
                    BuildLifeFactory factory = BuildLifeFactory.getInstance();
                    result = factory.restoreOldestBefore(currentBuildLife, true);
                    if (result != null) {
                        log.info("Oldest build life found: id=" +
                                result.getId() + ", stamp=" + result.getLatestStampValue());
                    }
                    else {
                        log.info("No prior build life found.");
                    }
                }
                catch (PersistenceException e) {
                    // A PersistenceException from the restore is rethrown unchecked as
                    // PersistenceRuntimeException.
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
        else {
            log.info("Build life found for change log start date using status '" + status + "' and stamp '" +
                    stampPattern + "': id=" + result.getId() + ", stamp=" + result.getLatestStampValue());
        }

        return result;
    }
}
