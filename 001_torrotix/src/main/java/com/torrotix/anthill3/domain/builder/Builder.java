package com.torrotix.anthill3.domain.builder;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Superclass of all build Builders that contains common fields of a Builder.
 */
public abstract class Builder extends AbstractPersistentDependent implements Serializable {
	private static final long serialVersionUID = 1L;
	// Attributes
	private String name = null;
    protected String workDirOffset = null;
    
    protected List<NameValuePair> envVarList = new ArrayList<NameValuePair>();

    /**
     * Constructor.
     */
    public Builder() {
        super();
    }
    
    
    public void setName(String name) {
        setDirty();
        this.name = name;
    }

    
    public String getName() {
        return name;
    }

    /**
     * Sets the offset to the working dir
     * 
     * @param workDirOffset some value for work dir offset
     */ 
    public void setWorkDirOffset(String workDirOffset) {
        setDirty();
        this.workDirOffset = workDirOffset;
    }

    /**
     * Returns the offset to the working directory.
     */
    public String getWorkDirOffset() {
        return this.workDirOffset;
    }

    /**
     * Adds an env variable and its value 
     * 
     * @param name is name of env-var
     * @param value is value of env-var
     */
    public void addEnvironmentVariable(String name, String value) {
    	setDirty();
        addEnvironmentVariable(new NameValuePair(name, value));
    }
    

    /**
     * Adds an env variable and its value
     * <b>NOTE: </b><i>The value must be delimited from the name using "="</i>
     * 
     * @param nameAndValue is in format of [env var name]=[env var value]
     */
    public void addEnvironmentVariable(String nameAndValue) {
        // No setDirty here; the NameValuePair overload it delegates to calls it.
        addEnvironmentVariable(new NameValuePair(nameAndValue));
    }

    public void addEnvironmentVariable(NameValuePair envVar) {
    	setDirty();
        envVarList.add(envVar);
    }

    /**
     * Removes an environment variable from this builder.
     * 
     * @param name the name of the environment variable to be removed.
     */
    public void removeEnvironmentVariable(String name) {
        setDirty();
        // Builds a new list and keeps every entry whose name differs, so all entries with that
        // name are removed, not only the first.
        List<NameValuePair> newList = new ArrayList<NameValuePair>();
        NameValuePair var = null;
        for (int i = 0; i < this.envVarList.size(); i++) {
            var = this.envVarList.get(i);
            if (!var.getName().equals(name)) {
                newList.add(var);
            }
        }
        
        // The field now points to a new list object; a list reference obtained earlier no longer
        // reflects this builder.
        this.envVarList = newList;  
    }
    
    public void setEnvVarArray(NameValuePair[] envVarArray) {
        setDirty();
    	// Cleared in place. A null array leaves the builder with no variables.
    	envVarList.clear();
    	if (envVarArray != null) {
    	    envVarList.addAll(Arrays.asList(envVarArray));
    	}
    }
    
    
    public NameValuePair[] getEnvironmentVariableArray() {
        
        // A new array is returned, but the NameValuePair objects in it are shared with this
        // builder.
        NameValuePair[] result = new NameValuePair[envVarList.size()];
        envVarList.toArray(result);
        
        return result;
    }


    /**
     * Print the environment variables for this builder.
     */
    public String printEnvironmentVariables() {
    	StringBuilder s = new StringBuilder("");
        if (this.envVarList != null) {
        	for (int i = 0; i < this.envVarList.size(); i++) {
        		s.append(String.valueOf(this.envVarList.get(i))).append("\n");
        	}
        }
        return s.toString();
    }
    
    
    public abstract Builder duplicate();
    
    
    protected void copyCommonAttributes(Builder builder) {
        // Copies through the setters, so the target is marked dirty. The target gets its own list
        // holding the same pair objects.
        builder.setWorkDirOffset(getWorkDirOffset());
        builder.setEnvVarArray(getEnvironmentVariableArray());
        builder.setName(getName());
    }
    
    
    protected String toStringCommonAttributes() {
        StringBuilder result = new StringBuilder();
        
        result.append("name: ").append(getName());
        
        result.append(", envList [");
        for (NameValuePair envVar : envVarList) {
            // Each variable is written as " name-value;", for example " A-1;".
            result.append(" ").append(envVar.getName()).append("-");
            result.append(envVar.getValue()).append(";");
        }
        result.append("]");
        
        return result.toString();
    }
}
