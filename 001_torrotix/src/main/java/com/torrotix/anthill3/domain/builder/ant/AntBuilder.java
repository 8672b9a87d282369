package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.Builder;

/**
 * Builder Plugin that knows how to run Ant build scripts
 */
public class AntBuilder extends Builder {

    /**
     * Generated serial version UID
     */
    private static final long serialVersionUID = -2413252907812462987L;
    
	/** AntBuilder attributes */
    protected String antHomeVar;
    protected String javaHomeVar;
    protected String antParams;
    /**
     * Set only through setBuildParamArray, which keeps it non-null; the other fields may be
     * assigned directly by the marshaller in this package.
     */
    protected String[] buildParams;
    protected String jvmParams;
    protected String buildFilePath;
    protected String target;
    protected String scriptContent;
    
    /**
     * The home variables default to env placeholder expressions, not resolved paths; buildParams
     * starts as an empty array rather than null.
     */
    public AntBuilder() {
        antHomeVar = "${env/ANT_HOME}";
        javaHomeVar = "${env/JAVA_HOME}";
        antParams = null;
        buildParams = new String[0];
        jvmParams = null;
        buildFilePath = null;
        target = null;
        scriptContent = null;
    }
    
    /**
     * Setter for the ant home variable 
     * @param antHomeVar the ant home variable
     */
    public void setAntHomeVar(String antHomeVar) {
        // Every setter calls setDirty(), so copies made by duplicate() and imported builders are
        // also marked dirty.
        setDirty();
        this.antHomeVar = antHomeVar;
    }

    /**
     * Getter for the ant home variable 
     * @return the ant home variable
     */
    public String getAntHomeVar() {
        return this.antHomeVar;
    }
    
    /**
     * Setter for the java home variable 
     * @param javaHomeVar the java home variable
     */
    public void setJavaHomeVar(String javaHomeVar) {
        setDirty();
        this.javaHomeVar = javaHomeVar;
    }

    /**
     * Getter for the java home variable 
     * @return the java home variable
     */
    public String getJavaHomeVar() {
        return this.javaHomeVar;
    }
    
    /** 
     * Setter for Build Params
     * @param buildParams the build params
     */
    public void setBuildParamArray(String buildParams[]) {
        // Each element is trimmed, so entries must be non-null; a null array becomes an empty one,
        // never null.
        setDirty();
        if (buildParams != null) {
            this.buildParams = new String[buildParams.length];
            for (int i = 0; i < buildParams.length; i++) {
                this.buildParams[i] = buildParams[i].trim();
            }
        }
        else {
            this.buildParams = new String[0];
        }
    }
    
    /**
     * @return An array of passed in build params
     */
    public String[] getBuildParamArray() {
        // Returns a copy so callers cannot change the stored array.
        return (buildParams == null) 
            ? null
            : buildParams.clone(); 
    }
    
    /**
     * Getter for all the build parameters as one big string. 
     * @return String all of the build params, each followed by a newline
     */
    public String getAllBuildParams() {
        // Example: {"a", "b"} gives "a\nb\n"; an empty or null array gives "".
        StringBuilder s = new StringBuilder("");
        if (buildParams != null) {
        	for (String buildParam : buildParams) {
                s.append(buildParam).append("\n");
            }
        }
        
        return s.toString();
    }    
    
    /** JVM params
     * @param jvmParams The jvmParams to set.
     */
    public void setJvmParams(String jvmParams) {
        setDirty();
    	this.jvmParams = jvmParams;
    }

    /**
     * @return Returns the jvmParams.
     */
    public String getJvmParams() {
        return this.jvmParams;
    }    
    
    /**
     * @param buildFilePath The buildFilePath to set.
     */
    public void setBuildFilePath(String buildFilePath) {
        setDirty();
        this.buildFilePath = buildFilePath;
    }
    
    /**
     * @return Returns the buildFilePath.
     */
    public String getBuildFilePath() {
        return this.buildFilePath;
    }

    /**
     * @param target The target to set.
     */
    public void setTarget(String target) {
        setDirty();
        this.target = target;
    }
    
    /**
     * @return Returns the target.
     */
    public String getTarget() {
        return this.target;
    }
    
    /** 
     * @return Returns the antParams.
     */
    public String getAntParams() {
        return antParams;
    }
    
    /**
     * @param antParams The antParams to set.
     */
    public void setAntParams(String antParams) {
        setDirty();
        this.antParams = antParams;
    }
    
    /**
     * @param scriptContent the scriptContent to set
     */
    public void setScriptContent(String scriptContent) {
        setDirty();
        this.scriptContent = scriptContent;
    }
    
    /**
    * @return Returns the scriptContent
    */
   public String getScriptContent() {
       return this.scriptContent;
   }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(AntBuilder.class.getSimpleName());
        result.append(" [");
        result.append(toStringCommonAttributes());
        result.append(", antHomeVar: ").append(String.valueOf(this.antHomeVar));
        result.append(", javaHomeVar: ").append(String.valueOf(this.javaHomeVar));    
        result.append(", antParams: ").append(this.antParams);
        // Example: {"a", "b"} prints as "[ a, b]" and an empty array as "[ ]".
        result.append(", buildParams: ");
        if (buildParams != null) {
            result.append("[ ");
            for (int i = 0; i < buildParams.length; i++) {
                result.append(buildParams[i] != null ? buildParams[i] : "(null)");
                if (i != buildParams.length - 1) {
                    result.append(", ");
                }
            }
            result.append("]");
        } 
        else {
            result.append("(null)");
        }
        result.append(", jvmParams: ").append(this.jvmParams);    
        result.append(", buildFilePath: ").append(this.buildFilePath);
        result.append(", target: ").append(this.target);
        // Only the length is shown, which keeps long scripts out of the text; null also reports "0
        // length".
        result.append(", scriptContent: ").append(this.scriptContent == null ? "0 length" : this.scriptContent.length() + " length");
        result.append("]");
        return result.toString();
    }

    /**
     * @see com.torrotix.anthill3.domain.builder.Builder#duplicate()
     */
    @Override
    public AntBuilder duplicate() {
        // Starts from constructor defaults, then every field is overwritten, including with nulls,
        // so no default survives into the copy.
        AntBuilder result = new AntBuilder();
        super.copyCommonAttributes(result);
        result.setAntHomeVar(getAntHomeVar());
        result.setBuildFilePath(getBuildFilePath());
        // Passes a fresh clone, so the copy's array is independent; the entries are trimmed again
        // on the way in.
        result.setBuildParamArray(getBuildParamArray());
        result.setJavaHomeVar(getJavaHomeVar());
        result.setJvmParams(getJvmParams());
        result.setTarget(getTarget());
        result.setAntParams(getAntParams());
        result.setScriptContent(getScriptContent());
        return result;
    }
}
