package com.torrotix.anthill3.domain.builder.nant;

import com.torrotix.anthill3.domain.builder.Builder;

/**
 * This is a Builder that stores information to run Nant builds
 */
public class NantBuilder 
    extends Builder {
    
    private static final long serialVersionUID = -2413252907812462987L;
    
    
    /**
     * Mono home variable. (May or may not be required by build file)
     */
    protected String monoHomeVar = "${env/MONO_HOME}";
    
    /**
     * Nant home variable. (May or may not be required as a parameter by build file)
     */
    protected String nantHomeVar = "${env/NANT_HOME}";
    
    /**
     * Build parameters passed to the nant build file
     */
    private String[] buildParams;
    
    /**
     * Build File Path. Name/path of the nant build file.
     */
    protected String buildFilePath = null;
    
    /**
     * Target, executes a particular target.
     */
    protected String target = null;
    
    /**
     * Parameters for running the nant command.
     */
    protected String nantParams = null;
    
    /**
     * Build Script Content
     */
    protected String scriptContent = null;
    
   
    
    /**
     * Construct
     */
    public NantBuilder() {
        super();
        
        // Start with no build parameters.
        buildParams = new String[] {};
    }
       
    public void setNantHomeVar(String s) {
        super.setDirty();
        nantHomeVar = s;
    }

    public String getNantHomeVar() {
        return nantHomeVar;
    }
    
   public void setMonoHomeVar(String s) {
       super.setDirty();
       monoHomeVar = s;
   }

   public String getMonoHomeVar() {
       return monoHomeVar;
   }
    

    /**
     * Sets the build parameters, trimming each one; null clears them.
     */
    public void setBuildParamArray(String[] arr) {
        super.setDirty();
        
        // A null array becomes an empty one, so buildParams stays non-null, which toString and
        // getAllBuildParams rely on.
        if (arr != null) {
            buildParams = new String[arr.length];
            
            for (int i = 0; i < arr.length; i++) {
                // Every element must be non-null; trimming turns " -D:x=1 " into "-D:x=1".
                buildParams[i] = arr[i].trim();
            }
        }
        else {
            buildParams = new String[0];
        }
    }


    public String[] getBuildParamArray() {
        // Returns a copy so callers cannot change the stored parameters through the returned
        // array.
        return buildParams == null ? null : buildParams.clone();
    }
    
    /**
     * @return all build parameters, each followed by a newline
     */
    public String getAllBuildParams() {
        // Example: {"a", "b"} gives "a\nb\n", and no parameters gives an empty string.
        StringBuilder s = new StringBuilder();
        
        for (String buildParam : buildParams) {
            s.append(buildParam).append("\n");
        }
        
        return s.toString();
    }

    /**
     * Set the build file path
     * @param buildFilePath
     */
    public void setBuildFilePath(String buildFilePath) {
        super.setDirty();
        this.buildFilePath = buildFilePath;
    }

    /**
     * Get the build file path
     * @return build file path
     */
    public String getBuildFilePath() {
        return buildFilePath;
    }
    
    /**
     * Set the target on the nant file
     * @param t
     */
    public void setTarget(String t) {
    	super.setDirty();
    	target = t;
    }
    
    /**
     * Get the target on the nant file
     * @return the target
     */
    public String getTarget() {
    	return target;
    }
    
    /**
     * Set the nant parameters
     * @param value
     */
	public void setNantParams(String value) {
	    super.setDirty();
	    nantParams = value;
	}
	
	/**
	 * @return the parameters
	 */
	public String getNantParams() {
	    return nantParams;
	}
	
	   
    /**
     * Get the scriptContent
     * @return String
     */
    public String getScriptContent() {
        return scriptContent;
    }
    
    /**
     * set the scriptContent
     * @param newScriptContent
     */
    public void setScriptContent(String newScriptContent) {
        super.setDirty();
        this.scriptContent = newScriptContent;
    }
	
    /**
     * To String method
     */
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder("NantBuilder [");
        
        sb.append(super.toStringCommonAttributes());
        sb.append(", nantHomeVar: ").append(nantHomeVar);
        sb.append(", monoHomeVar: ").append(monoHomeVar);
        sb.append(", buildParams: [ ");
        
        // Parameters are joined with ", " and have no trailing separator, so {"a", "b"} prints as
        // "[ a, b]".
        for (int i = 0; i < buildParams.length; i++) {
            sb.append(buildParams[i]);
            if (i != (buildParams.length - 1)) {
                sb.append(", ");
            }
        }
        
        sb.append("], buildFilePath: ").append(buildFilePath);
        sb.append(", target: ").append(target);
        sb.append(", nantParams: ").append(nantParams);
        // Only the script's length is printed, so a 120-character script gives "120 length" and
        // null prints as "0 length".
        sb.append(", scriptContent: ").append(scriptContent == null ? "0 length" : scriptContent.length() + " length");
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * Common method for duplicating this object
     * 
     * @return a new object with the same settings as the existing one
     */
    @Override
    public NantBuilder duplicate() {
        NantBuilder b = new NantBuilder();
        // Copy common attributes first
        super.copyCommonAttributes(b);
        
        // Each setter below runs on the copy and marks it dirty. setBuildParamArray also trims the
        // values again and stores an array of its own.
        b.setBuildParamArray(getBuildParamArray());
        b.setNantHomeVar(getNantHomeVar());
        b.setMonoHomeVar(getMonoHomeVar());
        b.setBuildFilePath(getBuildFilePath());
        b.setTarget(getTarget());
        b.setScriptContent(getScriptContent());
        b.setNantParams(nantParams);
        
        return b;
    }
}
