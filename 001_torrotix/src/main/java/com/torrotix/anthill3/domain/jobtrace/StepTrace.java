package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.Duration;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.persistence.collections.PersistentMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Trace of the execution of one of the components of a job.
 */
public class StepTrace
extends AbstractPersistentDependent
implements Serializable, PropertyValueHolder<PropertyValue> {
    /**
     * Serializable version number.
     */
    private static final long serialVersionUID = 3571135571375558520L;

    /** The sequence number */
    protected int seq = 0;
    /** The owning job trace. */
    protected JobTrace jobTrace = null;

    /** The trace name */
    protected String name = null;
    /** Time the step was started. */
    protected Date startDate = null;
    /** Time the step ended. */
    protected Date endDate = null;
    /** Status the step ended with. */
    protected JobStatusEnum status = null;

    /** True if task failures should be ignored */
    protected boolean ignoreMyFailures = false;

    /** List of command traces */
    protected List<CommandTrace> cmdTraceList =
        new PersistentArrayList<CommandTrace>();
    /** Map of propertyName -> propertyValue */
    PersistentMap<String, PropertyValue> name2propertyValue =
        new PersistentHashMap<String, PropertyValue>(); 

    /**
     * CTOR
     * @param jobTrace the job trace
     * @param name the name
     * @param seq the sequence
     */
    protected StepTrace(JobTrace jobTrace, String name, int seq) {
        this.seq = seq;
        this.jobTrace = jobTrace;
        this.name = name;
        // This repeats the assignment above so that the owner is also set. A null job trace leaves
        // the owner unset.
        setJobTrace(jobTrace);
    }
    
    /**
     * Set the job trace 
     * @param jobTrace the job trace
     */
    public void setJobTrace(JobTrace jobTrace) {
        this.jobTrace = jobTrace;
        
        if (jobTrace != null) {
            setOwner(jobTrace);
        }
    }
    
    /**
     * Get the job trace
     * @return the job trace
     */
    public JobTrace getJobTrace() {
        return jobTrace;
    }
    
    /**
     * Get the sequence
     * @return the sequence
     */
    public int getSeq() {
        return seq;
    }
    
    /**
     * Get the name
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name 
     * @param name the name
     */
    public void setName(String name) {
        // The trace is marked dirty only on a real change. The comparison is null-safe, so setting
        // null twice is a no-op.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * Get the start date time
     * @return the start time
     */
    public Date getStartDate() {
        // Date is mutable, so it is copied on the way out and on the way in. Otherwise a caller
        // could change the stored time without setDirty being called.
        return (startDate == null ? null : (Date) startDate.clone());
    }

    /**
     * Set the start date time
     * @param startDate the start time
     */
    public void setStartDate(Date startDate) {
        if (!ObjectUtil.isEqual(this.startDate, startDate)) {
            setDirty();
            this.startDate = (startDate == null ? null : (Date) startDate.clone());
        }
    }

    /**
     * Get the end date time
     * @return the end time
     */
    public Date getEndDate() {
        return (endDate == null ? null : (Date) endDate.clone());
    }

    /**
     * Set the end date time
     * @param endDate the end time
     */
    public void setEndDate(Date endDate) {
        if (!ObjectUtil.isEqual(this.endDate, endDate)) {
            setDirty();
            this.endDate = (endDate == null ? null : (Date) endDate.clone());
        }
    }
    
    /**
     * Get the offset duration
     * @return the duration
     */
    public Duration getOffset() {
        // This is the step start measured from the job start. It is zero while the job has no
        // start date.
        Date jobStart = getJobTrace().getStartDate();
        Duration result;
        if (jobStart == null) {
            result = new Duration(0);
        } else {
            result = new Duration(jobStart, getStartDate());
        }

        return result;
    }

    /**
     * Get the duration
     * @return the duration
     */
    public Duration getDuration() {
        Date start = getStartDate();
        Duration result;
        // A step that has not started reports a zero duration.
        if (start == null) {
            result = new Duration(0);
        } else {
            result = new Duration(start, getEndDate());
        }

        return result;
    }

    /**
     * Get the status
     * @return the status
     */
    public JobStatusEnum getStatus() {
        return status;
    }

    /**
     * Set the status
     * @param status the status
     */
    public void setStatus(JobStatusEnum status) {
        if (!ObjectUtil.isEqual(this.status, status)) {
            setDirty();
            this.status = status;
        }
    }
    
    public boolean isIgnoreMyFailures() {
        return ignoreMyFailures;
    }

    public void setIgnoreMyFailures(boolean ignoreMyFailures) {
        if (this.ignoreMyFailures != ignoreMyFailures) {
            setDirty();
            this.ignoreMyFailures = ignoreMyFailures;
        }
    }

    /**
     * Creates a new CommandTrace on this StepTrace, associates it with the given agent
     * and returns the instance.
     *
     * @param agent The Agent with which to associate the CommandTrace.
     * @return The new CommandTrace instance.
     */
    public synchronized CommandTrace createCommandTrace(Agent agent) {
        // Each new command trace gets the current list size as its sequence, so sequences run 0,
        // 1, 2 in creation order. With two traces present, the next one gets seq 2. The method is
        // synchronized so that two concurrent calls cannot read the same size.
        setDirty();
        CommandTrace result = new CommandTrace(this, agent, cmdTraceList.size());

        cmdTraceList.add(result);

        return result;
    }

    /**
     * Creates a new CommandTrace on this StepTrace, associates it with the given agent
     * and name, then returns the instance.
     *
     * @param agent The Agent with which to associate the CommandTrace.
     * @param name The name to associate with the CommandTrace.
     * @return The new CommandTrace instance.
     */
    public synchronized CommandTrace createCommandTrace(Agent agent, String name) {
        setDirty();
        // Same numbering as above. The sequence is the list size taken before the add.
        CommandTrace result = new CommandTrace(this, agent, name, cmdTraceList.size());

        cmdTraceList.add(result);

        return result;
    }

    /**
     * Creates a new CommandTrace on this StepTrace, associates it with the given handle
     * and name, then returns the instance.
     *
     * @param handle The Handle with which to associate the CommandTrace.
     * @param name The name to associate with the CommandTrace.
     * @return The new CommandTrace instance.
     */
    protected synchronized CommandTrace createCommandTrace(Handle handle, String name) {
        setDirty();
        // Same numbering as above. The sequence is the list size taken before the add.
        CommandTrace result = new CommandTrace(this, handle, name, cmdTraceList.size());

        cmdTraceList.add(result);

        return result;
    }

    /**
     * Get the CommandTrace(s)
     * @return the array of CommandTrace
     */
    public synchronized CommandTrace[] getCommandTraceArray() {
        // This returns a snapshot. Changing the array does not change the stored list.
        CommandTrace[] result = new CommandTrace[cmdTraceList.size()];
        cmdTraceList.toArray(result);
        return result;
    }

    /**
     * Get the CommandTrace for the given step within this StepTrace
     * @param sequence the sequence number
     * @return the CommandTrace for the sequence, otherwise null
     */
    public CommandTrace getCommandTraceForSequence(int sequence) {
        CommandTrace[] commandTraceArray = getCommandTraceArray();
        if (commandTraceArray != null) {
            // This is a linear scan that returns the first trace with a matching seq, or null if
            // none match.
            for (CommandTrace commandTrace : commandTraceArray) {
                if (commandTrace.getSeq() == sequence) {
                    return commandTrace;
                }
            }
        }

        return null;
    }

    public void delete() {
        // Deleting only detaches this trace from its owner. Command traces and properties are left
        // in place.
        setOwner(null);
    }
    
    /**
     * Use {@link #setPropertyValue(String, String, boolean)}.
     */
    @Deprecated
    public void setProperty(String propertyName, String value) {
        // Values set through this method are always stored as not secure.
        setPropertyValue(propertyName, value, false);
    }
    
    /**
     * Changes the value of the property specified by 'propertyName' on this StepTrace.
     * 
     * @param propertyName The name of the property to change.
     * @param value The new value for the property.  A null value removes
     *              the property. 
     * @param secure Whether the value is secure.
     */
    public void setPropertyValue(String propertyName, String value, boolean secure) {
        setPropertyValue(propertyName, new PropertyValue(value, secure));
    }

    /**
     * {@inheritDoc}
     */
    public void setPropertyValue(String propertyName, PropertyValue value) {
        // Null, empty and whitespace-only names such as "  " are all rejected.
        if (propertyName == null || propertyName.trim().length() == 0) {
            throw new IllegalArgumentException("Property names can not be empty or null");
        }
        
        PropertyValue oldValue = getPropertyValue(propertyName);

        // An equal value, including null against an absent entry, changes nothing and does not
        // mark the trace dirty.
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            // A PropertyValue whose inner value is null removes the entry, so this method never
            // stores a null value.
            if (value != null && value.getValue() != null) {
                getPropertyMap().put(propertyName, value);
            }
            else {
                getPropertyMap().remove(propertyName);
            }
        }
    }

    /**
     * Returns the backing map of property names to their values.
     */
    protected PersistentMap<String, PropertyValue> getPropertyMap() {
        return name2propertyValue;
    }

    /**
     * {@inheritDoc}
     */
    public void removePropertyValue(String name) {
        // Passing null goes through the removal branch above.
        setPropertyValue(name, null);
    }

    /**
     * Use {@link #getPropertyValue(String)}.
     * @param propertyName The name of the property.
     * @return The value for the property with a matching name, or null if none exist.
     */
    @Deprecated
    public String getProperty(String propertyName) {
        PropertyValue propValue = getPropertyValue(propertyName);
        
        if (propValue != null) {
            return propValue.getValue();
        }
        else {
            return null;
        }
    }

    /**
     * Gets the property value specified by 'propertyName' on this StepTrace.
     * 
     * @param propertyName The name of the property of which to retrieve the value.
     * @return The current value of the property.  Null if the property does
     *         not exist.
     */
    public PropertyValue getPropertyValue(String propertyName) {
        PropertyValue result = name2propertyValue.get(propertyName);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getPropertyNames() {
        // Names are sorted, so callers see them in a stable alphabetical order.
        String[] result = name2propertyValue.keySet().toArray(new String[0]);
        Arrays.sort(result); 
        return result;
    }

    /**
     * Returns true if this StepTrace has a value associated with the specified
     * name.
     * 
     * @param name
     *            The name to check for.
     * @return True if this StepTrace has a value for the specified name.
     */
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }

    /**
     * Gets a Map of the property names to their PropertyValues that have been
     * set on this StepTrace. The map is read-only and will throw an
     * UnsupportedOperationException if any operation is performed on it that
     * would modify it (e.g. get is ok, put, clear, etc. are not ok).
     * @return The Map of the property names to their PropertyValues
     */
    public Map<String, PropertyValue> getPropertyValueMap() {
        // The map is copied before it is wrapped. Later changes to this trace do not appear in a
        // map that was already returned.
        return Collections.unmodifiableMap(new HashMap<String, PropertyValue>(
            name2propertyValue));
    }
    
    /**
     * Use {@link #getPropertyNames()} and {@link #getPropertyValue(String)}.
     * @return The array of properties (name-value pair) associated with this instance.
     */
    @Deprecated
    public NameValuePair[] getProperties() {
        // Pairs come out in the sorted order of getPropertyNames.
        List<NameValuePair> nvpList = new LinkedList<NameValuePair>();

        String[] propNames = getPropertyNames();
        for (String propName : propNames) {
            nvpList.add(new NameValuePair(propName, getProperty(propName)));
        }
        
        return nvpList.toArray(new NameValuePair[nvpList.size()]);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StepTrace)) {
            return false;
        }

        StepTrace that = (StepTrace) obj;

        // Identity depends only on seq and the owning job trace. Name, dates, status and
        // properties are ignored, and hashCode uses the same two fields.
        return this.seq == that.seq
                && ObjectUtil.isEqual(this.jobTrace, that.jobTrace);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // For example, seq 3 gives 21, which is then XORed with the job trace hash when there is
        // one.
        int hashCode = 7 * seq;
        if (jobTrace != null) {
            hashCode ^= jobTrace.hashCode();
        }

        return hashCode;
    }
}
