/*
 * Configures a stamp step: which stamp style to apply, kept as a persistent handle plus a cached
 * style object, and an optional style-selection script. Setters mark the config dirty and keep the
 * handle and the cache in step. The getter resolves the handle on first use, and buildStep turns
 * the config into a runnable StampStep.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.stamp.StampStep;

public class StampStepConfig 
    extends StepConfig {

    private static final long serialVersionUID = 6970320446428379175L;
    
    private Handle stampStyleHandle = null;
    /**
     * Transient, so it is null after deserialization and getStampStyle rebuilds it from
     * stampStyleHandle.
     */
    private transient StampStyle stampStyle = null;
    private String styleSelectionScript = null;

    public StampStepConfig() {
        super(null);
    }

    protected StampStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return the stampStyleHandle
     */
    public Handle getStampStyleHandle() {
        return stampStyleHandle;
    }
    
    /**
     * @return the stampStyle
     */
    public StampStyle getStampStyle() {
        // Resolves the handle only once; later calls return the cached style until a setter
        // replaces or clears it.
        if (stampStyle == null && stampStyleHandle != null) {
            stampStyle = (StampStyle) stampStyleHandle.dereference();
        }
        return stampStyle;
    }
    
    /**
     * @param script the styleSelectionScript to set
     */
    public void setStyleSelectionScript(String script) {
        this.styleSelectionScript = script;
    }
    
    /**
     * @return the styleSelectionScript
     */
    public String getStyleSelectionScript() {
        return styleSelectionScript;
    }


    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        StampStep result = new StampStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        // Falls back to "Stamp" when no name has been set on the parent.
        return super.getName() != null ? super.getName() : "Stamp";
    }

    /**
     * @param stampStyle
     */
    public void setStampStyle(StampStyle stampStyle) {
        setDirty();
        // A null style clears the handle as well as the cache, so getStampStyle then returns null.
        if (stampStyle != null) {
            this.stampStyleHandle = new Handle(stampStyle);
        }
        else {
            this.stampStyleHandle = null;
        }
        this.stampStyle = stampStyle;
    }
    
    /**
     * @param stampStyleHandle the stampStyleHandle to set
     */
    public void setStampStyleHandle(Handle stampStyleHandle) {
        setDirty();
        this.stampStyleHandle = stampStyleHandle;
        // Drops the cached style so the next getStampStyle dereferences the new handle instead of
        // returning the old object.
        this.stampStyle = null;
    }

    @Override
    public StepConfig duplicate() {
        StampStepConfig result = new StampStepConfig();
        duplicateCommonAttributes(result);
        // Goes through getStampStyle, so the copy gets a new handle built from the resolved style
        // rather than this config's handle.
        result.setStampStyle(getStampStyle());
        result.setStyleSelectionScript(getStyleSelectionScript());
        return result;
    }
}
