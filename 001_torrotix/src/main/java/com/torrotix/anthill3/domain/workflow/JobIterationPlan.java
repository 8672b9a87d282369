/*
 * Holds how a job is repeated: an iteration count kept as a string, parallel and unique-agent
 * flags, a parallel-job limit, and per-iteration names and Properties. Iterations are numbered
 * from 1 and stored at index i-1 in two arrays that start with one empty slot, grow when set and
 * are emptied by clear. getJobIterationConfigs combines the count with those arrays into one
 * config per iteration, each sharing the plan-wide sorted list of property names. The count and
 * the unique-agent flag constrain each other, so setIterations and setRunningOnUniqueAgents must
 * be called in a compatible order.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class JobIterationPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String JOB_ITERATION_PROPERTY = "anthill.job.iteration"; 
    public static final String JOB_ITERATION_NAME_PROPERTY = "anthill.job.iteration.name";
    
    /**
     * Snapshot of one iteration: its 1-based number as text, its name or null, and a copy of its
     * Properties read against the shared property-name list.
     */
    public static class JobIterationConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private final String[] propertyNames;
        private final String iteration;
        private final String name;
        private final Properties properties;
        
        JobIterationConfig(String[] propertyNames, String iteration, String name, Properties properties) {
            this.propertyNames = propertyNames;
            this.iteration = iteration;
            this.name = name;
            this.properties = properties;
        }
        
        public String getIteration() {
            return iteration;
            
        }
        public String getName() {
            return name;
        }
        
        public String[] getPropertyValues() {
            // Values follow the order of the shared name list, with null where this iteration
            // lacks a name: names {a, b} over properties {b=2} give {null, "2"}.
            String[] values = new String[propertyNames.length];
            for (int p = 0; p < propertyNames.length; p++) {
                values[p] = properties.getProperty(propertyNames[p]);
            }
            
            return values;
        }

        public NameValuePair[] getPropertyNamesAndValues() {
            NameValuePair[] pairs = new NameValuePair[propertyNames.length];
            for (int p = 0; p < propertyNames.length; p++) {
                pairs[p] = new NameValuePair(propertyNames[p], properties.getProperty(propertyNames[p]));
            }
            
            return pairs;
        }
    }
    
    private boolean runningOnUniqueAgents = false;
    private boolean parallelIteration = false;
    private int maxParallelJobs = -1;
    private String iterations = "1";
    private String[] names = new String[1];
    private Properties[] properties = new Properties[1];

    public boolean isRunningOnUniqueAgents() {
        return runningOnUniqueAgents;
    }

    public void setRunningOnUniqueAgents(boolean runningOnUniqueAgents) {
        // With iterations "-1" the flag can be set but not cleared; setIterations("-1") has
        // already forced it on.
        if ("-1".equals(iterations) && (runningOnUniqueAgents == false)) {
            throw new IllegalArgumentException("An iteration of -1 must by set to run on unique agents");
        }
        
        this.runningOnUniqueAgents = runningOnUniqueAgents;
    }
    public String getIterations() {
        return iterations;
    }

    public void setIterations(String iterations) {
        // If the value is not parameterized, we must attempt to verify that it is valid
        if (!ParameterResolver.isParameterized(iterations)) {
            // Parameterized values are stored unchecked; literal ones must parse to -1 or at least
            // 1, so "0" throws IllegalArgumentException and "two" throws IllegalStateException. A
            // literal -1 also turns unique agents on.
            try {
                int iterationInt = Integer.parseInt(iterations);
                if (iterationInt < 1 && iterationInt != -1) {
                    throw new IllegalArgumentException("Iterations must be > 0 or -1");
                }
                if (iterationInt == -1) {
                    runningOnUniqueAgents = true;
                }
                this.iterations = iterations;
            }
            catch (NumberFormatException e) {
                throw new IllegalStateException("Iterations must be an integer or parameterized value", e);
            }
        }
        else {
            this.iterations = iterations;
        }
    }
    
    public int getMaxIterationWithNameOrProperties() {
        // Counts array slots, not filled entries: the default plan gives 1, clear gives 0, and
        // setting iteration 4 alone makes it at least 4.
        return Math.max(names.length, properties.length);
    }


    public boolean isParallelIteration() {
        return parallelIteration;
    }
    
    public void setParallelIteration(boolean parallelIteration) {
        this.parallelIteration = parallelIteration;
    }

    public int getMaxParallelJobs() {
        return maxParallelJobs;
    }
    
    public void setMaxParallelJobs(int maxParallelJobs) {
        this.maxParallelJobs = maxParallelJobs;
    }

    @Deprecated
    public boolean isWaitForCompletion() {
        Properties itr1Props = getPropertiesForIteration(1);
        // Reads the flag from iteration 1's properties and inverts it, so a plan without that
        // property waits.
        return !Boolean.valueOf(itr1Props.getProperty("anthill.no_wait_for_completion"));
    }
    
    @Deprecated
    public boolean isWaitingForParentIteration() {
        Properties itr1Props = getPropertiesForIteration(1);
        // Also read from iteration 1 only; absent or anything but "true" means false.
        return Boolean.valueOf(itr1Props.getProperty("anthill.wait_for_parent_iteration"));
    }

    /**
     * Clears all iteration configuration from the plan.
     */
    public void clear() {
        // Leaves zero-length arrays rather than the single default slot, so the slot count drops
        // to 0.
        names = new String[0];
        properties = new Properties[0];
    }
    
    public String getNameForIteration(int i) {
        String name = null;
        // Returns null for any number outside 1 to the slot count instead of failing.
        name = ((i <= names.length) && (i > 0)) ? names[i-1] : null;
        return name;
    }
    
    public void setNameForIteration(int i, String name) {
        ensureNameCapacity(i);

        names[i-1] = name;
    }

    public Properties getPropertiesForIteration(int i) {
        Properties props = null;
        // i must be at least 1; numbers past the last slot and empty slots both yield a new empty
        // Properties, and a stored one is returned as a clone, so editing the result never changes
        // the plan.
        props = (i <= properties.length) ? properties[i-1] : new Properties();
        return (props != null) ? (Properties)props.clone() : new Properties();
    }
    
    public void setPropertiesForIteration(int i, Properties props) {
        ensurePropertyCapacity(i);
        
        // Stores a clone so later edits to the caller's object do not reach the plan.
        properties[i-1] = (Properties)props.clone();
    }

    public void setPropertyForIteration(int i, String name, String value) {
        ensurePropertyCapacity(i);
        
        Properties props = properties[i-1];
        if (props == null) {
            props = new Properties();
            properties[i-1] = props;
        }
        
        // A null value removes the name from this iteration instead of storing null, which
        // Properties does not accept.
        if (value == null) {
            props.remove(name);
        }
        else {
            props.setProperty(name, value);
        }
    }

    public String[] getPropertyNames() {
        // Union of keys over every iteration, sorted so each config sees the same name order: {b}
        // and {a, b} give {a, b}.
        Set<String> names = new HashSet<String>();
        
        for (Properties property : properties) {
            if (property != null) {
                Collections.addAll(names, property.keySet().toArray(new String[0]));
            }
        }
        
        String[] nameArray = names.toArray(new String[0]);
        Arrays.sort(nameArray);
        
        return nameArray;
    }
    
    public JobIterationConfig[] getJobIterationConfigs() {
        int numberOfConfigs;
        
        if (!ParameterResolver.isParameterized(iterations)) {
            try {
                // The config count is the larger of the slot count and the literal iteration
                // count, never below 0: iterations "2" with properties set for iteration 3 gives 3
                // configs, and "-1" on a cleared plan gives 0.
                numberOfConfigs = Math.max(0, Math.max(getMaxIterationWithNameOrProperties(), Integer.parseInt(iterations)));
            }
            catch (NumberFormatException e) {
                throw new IllegalStateException("Iterations must be an integer or parameterized value", e);
            }
        }
        else {
            // A parameterized count is unknown here, so only the stored slots produce configs.
            numberOfConfigs = Math.max(0, getMaxIterationWithNameOrProperties());
        }
        
        JobIterationConfig[] configs = new JobIterationConfig[numberOfConfigs];
        String[] propertyNames = getPropertyNames();
        for (int n = 0; n < numberOfConfigs; n++) {
            int iterationInt = n+1;
            configs[n] = new JobIterationConfig(
                    propertyNames, 
                    String.valueOf(iterationInt), 
                    getNameForIteration(iterationInt), 
                    getPropertiesForIteration(iterationInt));
        }
        
        return configs;
    }
    
    private void ensurePropertyCapacity(int capacity) {
        // Grows the array to exactly the requested size, keeping existing entries and leaving new
        // slots null; it never shrinks.
        if (properties.length < capacity) {
            Properties[] tempProperties = new Properties[capacity];
            System.arraycopy(properties, 0, tempProperties, 0, properties.length);
            
            properties = tempProperties;
        }
    }

    private void ensureNameCapacity(int capacity) {
        if (names.length < capacity) {
            String[] tempNames = new String[capacity];
            System.arraycopy(names, 0, tempNames, 0, names.length);
            
            names = tempNames;
        }
    }
}
