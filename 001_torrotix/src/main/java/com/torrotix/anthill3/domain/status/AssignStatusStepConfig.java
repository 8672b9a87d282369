package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.status.AssignStatusStep;
import com.torrotix.commons.util.ObjectUtil;

/**
 * The configuration for a step that sets the status for an object.
 */
public class AssignStatusStepConfig extends StepConfig implements WithStatus {

    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Package-private so the marshaller in this package can assign them directly, without
     * setDirty.
     */
    String statusScriptLanguage = null;
    String statusSelectionScript = null;
    Handle statusHandle = null;
    
    /**
     * Transient caches. statusHandle is the persisted reference to the status.
     */
    private transient Status status = null;
    private transient BuildLife buildLife = null;
    

    /**
     * Default constructor
     */
    public AssignStatusStepConfig() {
        // A null handle means no fixed status is configured.
        this((Handle) null);
    }

    
    /**
     * Constructor
     * @param isNew
     */
    protected AssignStatusStepConfig(boolean isNew) {
        super(isNew);
    }

    
    /**
     * Convenience Constructor
     * @param status
     */
    public AssignStatusStepConfig(Status status) {
        // Keeps the object as well as its handle, so getStatus does not need to dereference.
        this(Handle.valueOf(status));
        this.status = status;

    }

    
    /**
     * Constructor
     * @param status Used when the status assigned by the step should be fixed
     * (non-trigger associated).
     */
    public AssignStatusStepConfig(Handle status) {
        super(null);
        this.statusHandle = status;

    }

    
    /**
     * Constructor
     * @param status
     * @param buildLife
     */
    public AssignStatusStepConfig(Status status, BuildLife buildLife) {
        // The status goes to the superclass, not into statusHandle, so getStatusHandle returns
        // null for configs built this way.
        super(status);
        this.buildLife = buildLife;
    }

    
    /**
     * Creates a step instance for this configuration.
     *
     * @return A new step.
     */
    public AssignStatusStep buildStep() {
        AssignStatusStep result = null;

        // A step is bound to a build life only when this config holds one. That happens only
        // through the (Status, BuildLife) constructor.
        if (buildLife == null) {
            result = new AssignStatusStep(this);
        } else {
            result = new AssignStatusStep(this, buildLife);
        }
        
        // Common step attributes are copied after construction in both branches.
        copyCommonStepAttributes(result);
        
        return result;
    }

    
    /**
     * Sets the Status Script Language.
     * @param language
     */
    public void setStatusScriptLanguage(String language) {
        // Marks dirty only when the language actually changes.
        if (!ObjectUtil.isEqual(statusScriptLanguage, language)) {
            setDirty();
            statusScriptLanguage = language;
        }
    }

    
    /**
     * Gets the status script language.
     */
    public String getStatusScriptLanguage() {
        return statusScriptLanguage;
    }

    
    /**
     * Sets the status selection script
     * @param statusSelectionScript
     */
    public void setStatusSelectionScript(String statusSelectionScript) {
        if (!ObjectUtil.isEqual(this.statusSelectionScript, statusSelectionScript)) {
            setDirty();
            this.statusSelectionScript = statusSelectionScript;
        }
    }

    
    /**
     * Gets the script that decides which status should be assigned.
     */
    public String getStatusSelectionScript() {
        return statusSelectionScript;
    }
    

    /**
     * Gets the handle of assigned status
     */
    public Handle getStatusHandle() {
        return statusHandle;
    }
    
    
    /**
     * Sets the status to be assigned
     * @param status
     */
    public void setStatus(Status status) {
        // Compares handles, not objects. Passing another in-memory instance of the same persisted
        // status is therefore a no-op and leaves the cached status as it was.
        Handle statusHandle = Handle.valueOf(status);
        if (!ObjectUtil.isEqual(statusHandle, this.statusHandle)) {
            // Only set dirty when the actual non-transient state changes.
            setDirty();
            this.statusHandle = statusHandle;
            this.status = status;
        }
    }

    
    /**
     * Gets the status assigned.
     */
    public Status getStatus() {
        // Lazily resolves the handle and caches the result for later calls.
        if (status == null && statusHandle != null) {
            status = (Status) statusHandle.dereference();
        }
        return status;
    }

    
    /**
     * Gets the name
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     * @return The name
     */
    public String getName() {
        // Falls back to "Assign Status" when no name is set.
        return (super.getName() != null) ? super.getName() : "Assign Status";
    }


    /**
     * Creates a copy of this configuration.
     */
    @Override
    public AssignStatusStepConfig duplicate() {
        // getStatus may dereference the handle here.
        final AssignStatusStepConfig result = new AssignStatusStepConfig(getStatus());
        duplicateCommonAttributes(result);
        result.setStatusScriptLanguage(getStatusScriptLanguage());
        result.setStatusSelectionScript(getStatusSelectionScript());
        // Assigned directly afterwards, so the copy keeps the exact handle even if getStatus
        // returned null. The assignment skips setDirty.
        result.statusHandle = statusHandle;
        return result;
    }


}
