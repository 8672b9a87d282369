/*
 * Holds the persisted settings shared by every kind of job step: name, description, position in
 * its job, flags, timeout, pre-condition and post-process scripts, custom properties and an
 * associated object. Links to the job and to the scripts are kept as Handles and resolved lazily
 * into transient fields on the first get. Every change that calls setDirty first asserts write
 * permission on the owning job config. As a result, such a setter on a stored step throws
 * AuthorizationRuntimeException for a user without write access. Subclasses implement buildStep
 * and duplicate, and duplicateCommonAttributes and copyCommonStepAttributes carry the shared
 * settings across.
 */
package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.script.PostProcessScript;
import com.torrotix.anthill3.domain.script.PostProcessScriptFactory;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScriptFactory;
import com.torrotix.anthill3.domain.security.Authority;
import com.torrotix.anthill3.domain.security.AuthorizationRuntimeException;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.MetaDataIgnoreEquals;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Superclass of all step definitions.
 */
public abstract class StepConfig extends AbstractPersistent
    implements Serializable {

    //--------------------------------------------------------------------------
    // Static Security
    //--------------------------------------------------------------------------

    private static final long serialVersionUID = 4272406632845321197L;

    /**
     * The logger is shared with subclasses; this class uses it to warn when the associated object
     * cannot be duplicated.
     */
    protected static final Logger log = Logger.getLogger(StepConfig.class);

    /**
     * Permission is judged on the job config the step belongs to, not on the step itself. A step
     * not yet stored passes without any lookup, so a freshly built config can be filled in before
     * it has a job. A PersistenceException while loading the job is rethrown unchecked.
     */
    public static boolean hasWrite(StepConfig target) {
        if (target.isNew()) {
            return true;
        }

        try {
            Persistent securitySource = target.getJobConfig();
            return Authority.getInstance().hasPermission(securitySource, "write");
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Throws AuthorizationRuntimeException naming the write action and the target; a step named
     * Compile is reported as "step Compile".
     */
    public static void assertWrite(StepConfig target) {
        if (!hasWrite(target)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    "write", "step " + target.getName());
        }
    }

    /**
     * Uses the same rule as hasWrite, but checks the read permission.
     */
    public static boolean hasRead(StepConfig target) {
        if (target.isNew()) {
            return true;
        }

        try {
            Persistent securitySource = target.getJobConfig();
            return Authority.getInstance().hasPermission(securitySource, "read");
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
    }

    public static void assertRead(StepConfig target) {
        if (!hasRead(target)) {
            throw AuthorizationRuntimeException.createExceptionForCurrentUser(
                    "read", "step " + target.getName());
        }
    }

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    /** The job this step belongs to */
    @MetaDataIgnoreEquals
    Handle jobConfigHandle = null;
    /**
     * This field is transient, so Java serialization keeps only jobConfigHandle, and getJobConfig
     * resolves the job again on first use.
     */
    @MetaDataIgnoreEquals
    private transient JobConfig jobConfig = null;

    /** The position of this step in the job */
    @MetaDataIgnoreEquals
    int seq = 0;

    /**
     * Custom key/value properties; duplicateCommonAttributes copies every entry into the
     * duplicate's map.
     */
    PersistentMap<String, String> customProperties = new PersistentHashMap<String, String>();
    
    /**
     * Mapped to the XML element associated-object. When the object is a PersistentDependent, its
     * owner is set to this step.
     */
    @XMLBasicElement(name = "associated-object", hasSuperfluousContainer = true)
    private Object withStepConfig = null;

    // The name of this step
    String name = null;

    // The description of this step
    String description = null;

    // Whether to ignore failures on this step
    boolean ignoreMyFailures = false;

    // The script to run as a postprocessing of the step's execution
    Handle postProcessScriptHandle = PostProcessScriptFactory.getInstance().restoreDefaultHandle();
    /**
     * The post-process script is resolved lazily from postProcessScriptHandle. That handle starts
     * as the factory's default handle, so a new step has the default script until it is changed.
     */
    private transient PostProcessScript postProcessScript = null;

    /**
     * Like the post-process handle, this default is fetched from its factory whenever a StepConfig
     * is constructed, through either constructor.
     */
    Handle preConditionScriptHandle = StepPreConditionScriptFactory.getInstance().restoreDefaultHandle();
    private transient StepPreConditionScript preConditionScript = null;

    // Timeout of the step in milliseconds
    long timeout = 0;

    // active flag
    boolean active = true;

    // Step will run in preflight as well as in build
    boolean runInPreflight = true;

    // Step will run only in preflight
    boolean runInPreflightOnly = false;


    //--------------------------------------------------------------------------
    // StepConfig (Constructors)
    //--------------------------------------------------------------------------

    /**
     * Constructor
     */
    public StepConfig(Object withStepConfig) {
        // This back-link lets a dependent object reach the step that owns it.
        this.withStepConfig = withStepConfig;
        if (withStepConfig instanceof PersistentDependent) {
            ((PersistentDependent) withStepConfig).setOwner(this);
        }
        
    }

    /**
     * Passes isNew to AbstractPersistent; no associated object is set on this path.
     */
    protected StepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * Objects are equal only when they have the exact same runtime class, so two different
     * StepConfig subclasses never compare equal. The field-by-field comparison is delegated to
     * ClassMetaData.metaDataEquals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null
            && obj instanceof StepConfig
            && this.getClass().equals(obj.getClass())) {
            if (ClassMetaData.metaDataEquals(this, obj)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Method isRunInPreflight.
     * @return boolean
     */
    public boolean isRunInPreflight() {
        return runInPreflight;
    }

    /**
     * Method setRunInPreflight.
     * @param b
     */
    public void setRunInPreflight(boolean b) {
        // setDirty runs only on a real change, so setting the current value needs no write
        // permission; the assignment happens either way.
        if (runInPreflight != b) {
            setDirty();
        }
        
        runInPreflight = b;
    }

    /**
     * Method isRunInPreflightOnly.
     * @return boolean
     */
    public boolean isRunInPreflightOnly() {
        return runInPreflightOnly;
    }

    /**
     * Method setRunInPreflightOnly.
     * @param b
     */
    public void setRunInPreflightOnly(boolean b) {
        if (runInPreflightOnly != b) {
            setDirty();
        }
        
        runInPreflightOnly = b;
    }


    /**
     * Method setObjectWithStepConfig.
     * @param objectWithStepConfig
     */
    public void setObjectWithStepConfig(Object objectWithStepConfig) {
        // This setter does not call setDirty, so replacing the associated object makes no
        // permission check.
        withStepConfig = objectWithStepConfig;
        
        if (withStepConfig instanceof PersistentDependent) {
            ((PersistentDependent) withStepConfig).setOwner(this);
        }
    }

    /**
     * Returns the object with step configuration.
     * @return Object
     */
    public Object getObjectWithStepConfig() {
        return withStepConfig;
    }

    //--------------------------------------------------------------------------
    // StepConfig (Getters / Setters)
    //--------------------------------------------------------------------------

    /**
     * Method setJobConfig.
     * @param jobConfig
     */
    public void setJobConfig(JobConfig jobConfig) {
        // The comparison is by handle, so passing another instance of the same job changes nothing
        // and keeps the current cached object.
        Handle newHandle = Handle.valueOf(jobConfig);
        if (!ObjectUtil.isEqual(newHandle, this.jobConfigHandle)) {
            setDirty();
            this.jobConfigHandle = newHandle;
            this.jobConfig = jobConfig;
        }
    }

    /**
     * Returns the jobConfig.
     * @return JobConfig
     */
    public JobConfig getJobConfig() {
        // The handle is dereferenced once and the result cached in the transient field. A step
        // with no job handle returns null.
        if (this.jobConfig == null
            && this.jobConfigHandle != null) {
            this.jobConfig = (JobConfig)this.jobConfigHandle.dereference();
        }

        return this.jobConfig;
    }

    /**
     * Sets the sequence of the step
     * @param seq The seq to set
     */
    public void setSeq(int seq) {
        // Only a changed seq triggers setDirty and its permission check.
        if (seq != this.seq) {
            setDirty();
            this.seq = seq;
        }
    }

    /**
     * Returns the seq.
     * @return int
     */
    public int getSeq() {
        return this.seq;
    }

    /**
     * Sets the name of the step
     * @param name The name to set
     */
    public void setName(String name) {
        // The comparison uses ObjectUtil.isEqual, so an unchanged name neither marks the step
        // dirty nor checks permission.
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.setDirty();
            this.name = name;
        }
    }

    /**
     * Returns the name.
     * @return String
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the description of the step
     * @param description The description to set
     */
    public void setDescription(String description) {
        // Unlike setName, this always calls setDirty, so it needs write permission even when the
        // description is unchanged.
        setDirty();
        this.description = description;
    }

    /**
     * Returns the description.
     * @return String
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * build step from this config
     * @return a Step resource to persist
     */
    public abstract Step buildStep();

    /**
     * Returns the active state of the step
     * @return Whether active
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Sets the active state of the step
     * @param isActive
     */
    public void setActive(boolean isActive) {
        // The check goes through isActive(), so a subclass overriding isActive changes what counts
        // as a change here.
        if (isActive() != isActive) {
            setDirty();
        }

        this.active = isActive;
    }

    /**
     * Returns the timeout in milliseconds
     * @return long
     */
    public long getTimeout() {
        return this.timeout;
    }
    
    public double getTimeoutInMinutes() {
        // Converts milliseconds to minutes as a double: 150000 ms gives 150000/60/1000 = 2.5. The
        // cast comes first so the division keeps the fraction.
        return (double)this.timeout/60/1000;
    }

    /**
     * Sets the timeout of the step
     * @param timeout The timeout to set
     */
    public void setTimeout(long timeout) {
        // Always marks the step dirty. No range check is made, and DefaultStepConfigDescriptor
        // shows a value of 0 as Never.
        setDirty();
        this.timeout = timeout;
    }

    /**
     * Method isIgnoreMyFailures.
     * @return boolean
     */
    public boolean isIgnoreMyFailures() {
        return this.ignoreMyFailures;
    }

    /**
     * Sets the ignoreMyFailures.
     * @param ignoreFailures The ignoreMyFailures to set
     */
    public void setIgnoreMyFailures(boolean ignoreFailures) {
        setDirty();
        this.ignoreMyFailures = ignoreFailures;
    }

    public PostProcessScript getPostProcessScript() {
        // The script is resolved on the first call and cached; later calls return the cached
        // script without dereferencing again.
        if (this.postProcessScript == null && this.postProcessScriptHandle != null) {
            this.postProcessScript = (PostProcessScript)this.postProcessScriptHandle.dereference();
        }

        return this.postProcessScript;
    }
    
    public void setPostProcessScript(PostProcessScript postProcessScript) {
        // The handle and the cached object are updated together, so the getter returns the script
        // matching the stored handle.
        Handle postProcessScriptHandle = Handle.valueOf(postProcessScript);
        if (!ObjectUtil.isEqual(postProcessScriptHandle, this.postProcessScriptHandle)) {
            setDirty();
            this.postProcessScript = postProcessScript;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }

    public StepPreConditionScript getPreConditionScript() {
            // Uses the same lazy handle resolution and caching as getPostProcessScript.
            if ((this.preConditionScript == null)
                    && (this.preConditionScriptHandle != null)) {
                    this.preConditionScript = (StepPreConditionScript) this.preConditionScriptHandle
                            .dereference();
            }
            return this.preConditionScript;
    }

    /**
     * @param preConditionScript
     */
    public void setPreConditionScript(StepPreConditionScript preConditionScript) {
            Handle preConditionScriptHandle = Handle.valueOf(preConditionScript);
            if (!ObjectUtil.isEqual(preConditionScriptHandle, this.preConditionScriptHandle)) {
                    setDirty();
                    this.preConditionScript = preConditionScript;
                    this.preConditionScriptHandle = preConditionScriptHandle;
            }
    }

    /**
     * @param preConditionScriptHandle
     */
    public void setPreConditionScript(Handle preConditionScriptHandle) {
            // Setting by handle drops the cached script, so the next getPreConditionScript
            // dereferences the new handle.
            if (!ObjectUtil.isEqual(preConditionScriptHandle, this.preConditionScriptHandle)) {
                    setDirty();
                    this.preConditionScript = null;
                    this.preConditionScriptHandle = preConditionScriptHandle;
            }
    }
    
    /**
     * Overriding setDirty makes write permission a precondition of every setDirty call on a
     * StepConfig. The super call is reached only after the check passes.
     */
    @Override
    public void setDirty() {
        // check write permission before marking this step dirty
        assertWrite(this);
        
        super.setDirty();
    }

    /**
     * Creates a new StepConfig object that is an exact
     * duplicate.
     * @return StepConfig
     */
    public abstract StepConfig duplicate();

    /**
     * Copies the shared settings into another StepConfig through its setters, so each set runs the
     * target's permission check; a target that is still new passes without a lookup. The job link
     * and seq are not copied.
     */
    protected void duplicateCommonAttributes(StepConfig stepConfig) {
        stepConfig.setName(this.getName());
        stepConfig.setDescription(this.getDescription());
        stepConfig.setPreConditionScript(this.getPreConditionScript());
        stepConfig.setTimeout(this.getTimeout());
        stepConfig.setIgnoreMyFailures(this.isIgnoreMyFailures());
        stepConfig.setPostProcessScript(this.getPostProcessScript());
        stepConfig.setActive(this.isActive());
        stepConfig.setRunInPreflight(this.isRunInPreflight());
        stepConfig.setRunInPreflightOnly(this.isRunInPreflightOnly());
        // Entries are added to the target's existing map, and keys already present there are
        // overwritten by this step's values.
        stepConfig.getCustomPropertiesMap().putAll(this.getCustomPropertiesMap());

        // duplicate the associated object too, through its duplicate() method
        if (this.getObjectWithStepConfig() != null) {
            try {
                // The associated object needs a public no-argument method named duplicate;
                // getMethod also finds one inherited from a superclass.
                Method duplicateMethod = this.getObjectWithStepConfig().getClass().getMethod("duplicate");
                Object duplicate = duplicateMethod.invoke(this.getObjectWithStepConfig());
                // The copy goes through setObjectWithStepConfig so that a PersistentDependent copy
                // gets the new step as its owner.
                stepConfig.setObjectWithStepConfig(duplicate);
            }
            catch (Exception e) {
                // Any failure, such as a missing duplicate method or an exception thrown inside
                // it, is only logged, and the target keeps whatever associated object it already
                // had.
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Unable to duplicate associated object: " + e.toString(), e);
                }
            }
        }

    }

    /**
     * Copies the ignore-failures flag, timeout and post-process script onto a built Step. The
     * script comes from the getter rather than the field so its handle is resolved first.
     */
    protected void copyCommonStepAttributes(Step step) {
        step.setIgnoreMyFailures(ignoreMyFailures);
        step.setTimeout(timeout);
        step.setPostProcessScript(getPostProcessScript());
    }

    /**
     * This protected handle-based setter clears the cached script, so getPostProcessScript
     * resolves the new handle on next use.
     */
    protected void setPostProcessScript(Handle postProcessScriptHandle) {
        if (!ObjectUtil.isEqual(postProcessScriptHandle, this.postProcessScriptHandle)) {
            setDirty();
            this.postProcessScript = null;
            this.postProcessScriptHandle = postProcessScriptHandle;
        }
    }


    /**
     * Returns the field's own map, so callers' changes go straight into this step's properties
     * without this class calling setDirty.
     */
    protected PersistentMap<String, String> getCustomPropertiesMap() {
        return customProperties;
    }

}
