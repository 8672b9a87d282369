/*
 * Quiet-period config whose service is the changelog quiet-period service singleton. It holds an
 * agent filter it owns, a cleanup flag, a pre-condition script kept as a persisted handle and
 * loaded only on first read, stamp and label values, and a timeout. Setters mark the object dirty,
 * and the arrays are cloned on the way in and out so callers cannot change the stored ones. The
 * resolved getters pass each entry that is not empty through ParameterResolver. duplicate builds a
 * separate copy that has its own agent filter and arrays.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.agentfilter.WithAgentFilter;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.script.step.StepPreConditionScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.services.quietperiod.ChangelogQuietPeriodService;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;

/**
 * Quiet Period config which uses the changelog quiet period service.
 *
 */
public class QuietPeriodConfigChangeLog extends QuietPeriodConfig implements WithAgentFilter, Serializable {
    private static final long serialVersionUID = 2617369125628016744L;

    /**
     * Agent filter this quiet period config uses
     */
    private AgentFilter agentFilter;
    
    /**
     * Clean up the source after the files are gathered
     */
    private boolean shouldCleanup;
    
    /**
     * The script to run prior to claiming a quiet period
     */
    Handle preConditionScriptHandle;
    /**
     * Cached script object; preConditionScriptHandle is the persisted reference, and this field is
     * filled lazily from it.
     */
    private StepPreConditionScript preConditionScript;
    
    /**
     * Added Stamp values
     */
    String[] stampValues;


    /**
     * Labels to use for quiet period
     */
    String[] labelValues;
    
    /**
     * How long after the quiet period starts should we fail
     */
    long timeout;

    /**
     * Constructor
     */
    public QuietPeriodConfigChangeLog() {
        // Do nothing
    }


    /**
     * Returns the quiet period service associated with this configuration
     *
     * @return the appropriate Service
     */
    @Override
    public QuietPeriodService getQuietPeriodService() {
        // The same service instance is returned whatever this config holds.
        QuietPeriodService result = ChangelogQuietPeriodService.getInstance();
        return result;
    }


    public AgentFilter getAgentFilter() {
        return agentFilter;
    }


    public void setAgentFilter(AgentFilter agentFilter) {
        // Marks the config dirty on every call, even when the same filter is set again.
        setDirty();
        this.agentFilter = agentFilter;
        // The new filter is owned by this config; a null filter is stored without touching the
        // owner of the previous one.
        if (agentFilter != null) {
            agentFilter.setOwner(this);
        }
    }
    
    public boolean getShouldCleanup() {
        return shouldCleanup;
    }
    
    public void setShouldCleanup(boolean shouldCleanup) {
        setDirty();
        this.shouldCleanup = shouldCleanup;
    }
    
    /**
     * 
     * @return the preCondition script to be executed before
     * checking the quiet period settings
     */
    public StepPreConditionScript getPreConditionScript() {
        // The handle is dereferenced only the first time; later calls return the cached object
        // until setPreConditionScript replaces it.
        if (preConditionScript == null && preConditionScriptHandle != null) {
            preConditionScript = (StepPreConditionScript) preConditionScriptHandle.dereference();
        }
        return preConditionScript;
    }
    
    /**
     * 
     * @param preConditionScript sets the preCondition script to be
     * executed before checking the quiet period settings
     */
    public void setPreConditionScript(StepPreConditionScript preConditionScript) {
        Handle preConditionScriptHandle = Handle.valueOf(preConditionScript);
        // Compares handles rather than objects, so setting a script with the same handle neither
        // marks the config dirty nor replaces the cached object.
        if (!ObjectUtil.isEqual(preConditionScriptHandle, this.preConditionScriptHandle)) {
            setDirty();
            this.preConditionScript = preConditionScript;
            this.preConditionScriptHandle = preConditionScriptHandle;
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.project.QuietPeriodConfig#duplicate()
     */
    @Override
    public QuietPeriodConfig duplicate() {
        QuietPeriodConfigChangeLog dupe = new QuietPeriodConfigChangeLog();
        if (getAgentFilter() != null) {
            // The agent filter is duplicated rather than shared, and the copy is owned by the
            // duplicate through setAgentFilter.
            dupe.setAgentFilter(getAgentFilter().duplicate());
        }
        else {
            dupe.agentFilter = null;
        }
        dupe.setShouldCleanup(getShouldCleanup());
        // Only the handle is copied, so the duplicate dereferences the script itself on first use.
        dupe.preConditionScriptHandle = preConditionScriptHandle;
        // Assigned directly, so copying the timeout does not mark the duplicate dirty, unlike the
        // setters used for the other fields.
        dupe.timeout = timeout;
        // The setters clone the arrays, so the original and the duplicate never share stamp or
        // label arrays.
        dupe.setStampValues(stampValues);
        dupe.setLabelValues(labelValues);

        // Copy attributes from the superclass
        copyCommonAttributes(dupe);

        return dupe;
    }
    
    public boolean isQuietPeriodLookingForASpecificBuildLife() {
        // && binds tighter than ||, so the result is true when either array has an entry: stamps
        // null with labels {"x"} gives true, while two empty arrays give false.
        return (stampValues != null && stampValues.length > 0 || labelValues != null && labelValues.length > 0);
    }
    
    public String[] getStampValues() {
        // A null array stays null here, while getLabelValues turns null into an empty array;
        // getResolvedStampValues likewise returns null.
        return stampValues == null ? null : stampValues.clone();
    }


    public void setStampValues(String[] stampValues) {
        setDirty();
        this.stampValues = stampValues == null ? null : stampValues.clone();
    }
    
    public String[] getResolvedStampValues() {
        String[] stampValues = getStampValues();
        String[] resolvedStampValues = null;
        if (stampValues != null) {
            resolvedStampValues = new String[stampValues.length];
            for (int i = 0; i < stampValues.length; i++) {
                String additionalStampValue = stampValues[i];
                resolvedStampValues[i] = getResolvedValue(additionalStampValue);
            }
        }
        return resolvedStampValues;
    }

    public void setLabelValues(String[] labelValues) {
        setDirty();
        this.labelValues = labelValues == null ? null : labelValues.clone();
    }

    public String[] getLabelValues() {
        // Never returns null, so getResolvedLabelValues can always size its result from it.
        return (labelValues == null ? new String[0] : labelValues.clone());
    }

    public String[] getResolvedLabelValues() {
        String[] labelValues = getLabelValues();
        String[] resolvedLabelValues = new String[labelValues.length];
        for (int i = 0; i < labelValues.length; i++) {
            String labelValue = labelValues[i];
            resolvedLabelValues[i] = getResolvedValue(labelValue);
        }
        return resolvedLabelValues;
    }
    
    protected String getResolvedValue(String rawValue) {
        String resolvedValue;
        // Values that StringUtil.isEmpty accepts are returned as they are, without being passed to
        // the resolver.
        if (StringUtil.isEmpty(rawValue)) {
            resolvedValue = rawValue;
        } else {
            resolvedValue = ParameterResolver.resolve(rawValue);
        }
        return resolvedValue;
    }
    
    public long getTimeout() {
        return timeout;
    }
    
    public void setTimeout(long timeout) {
        // The config is marked dirty only when the value changes, so setTimeout(0) on a new config
        // leaves it clean.
        if(timeout != this.timeout) {
            setDirty();
        }
        this.timeout = timeout;
    }
}
