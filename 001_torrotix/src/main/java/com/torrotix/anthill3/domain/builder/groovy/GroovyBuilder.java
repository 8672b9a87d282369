/*
 * Holds the settings for running a Groovy script: script name, build parameters, Groovy home and
 * the script text. Every setter calls setDirty before it stores its value. Build parameters are
 * kept as a private, trimmed copy. duplicate rebuilds a copy through the same setters, and the two
 * XML classes in this package persist these four values.
 */
package com.torrotix.anthill3.domain.builder.groovy;

import com.torrotix.anthill3.domain.builder.Builder;

public class GroovyBuilder
extends Builder {
    
    private static final long serialVersionUID = -6353249246785280704L;
    
    private String groovyScript = null;
    
    /**
     * Starts as an empty array, and setBuildParamArray turns a null argument into an empty array,
     * so the setter never leaves this field null.
     */
    private String buildParams[] = new String[0];
    
    /**
     * The default is the literal text ${env/GROOVY_HOME}; this class stores it as is and does not
     * resolve it.
     */
    private String groovyHome = "${env/GROOVY_HOME}";
    
    protected String scriptContent = null;

    public GroovyBuilder() {
    }
    
    public String getGroovyScript() {
        return groovyScript;
    }

    public void setGroovyScript(String groovyScript) {
        setDirty();
        this.groovyScript = groovyScript;
    }
    
    public void setBuildParamArray(String[] buildParams) {
        setDirty();
        
        if (buildParams != null) {
            // Cloning keeps later changes to the caller's array out of this builder. Each entry is
            // then trimmed, so " -v " is stored as "-v".
            this.buildParams = buildParams.clone();
            
            for (int i = 0; i < this.buildParams.length; ++i) {
                this.buildParams[i] = this.buildParams[i].trim();
            }
        }
        else {
            this.buildParams = new String[0];
        }
    }
    
    public String[] getBuildParamArray() {
        // Returns a copy, so callers cannot change the stored parameters without going through the
        // setter.
        return buildParams == null ? null : buildParams.clone();
    }
    
    public String getAllBuildParams() {
       StringBuilder result = new StringBuilder();
       // Each parameter is followed by a newline: {"a", "b"} gives "a\nb\n", and no parameters
       // give an empty string.
       for (String buildParam : buildParams) {
          result.append(buildParam).append("\n");
       }
       return result.toString();
    }

   /**
    * Like the other setters, this one calls setDirty.
    */
   public void setGroovyHome(String groovyHome) {
      setDirty();
      this.groovyHome = groovyHome;
   }
   
   public String getGroovyHome() {
      return groovyHome;
   }

   /**
    * Sets the actual content of the script to execute.
    * @param scriptContent
    */
   public void setScriptContent(String scriptContent) {
        setDirty();
        this.scriptContent = scriptContent;
    }

   /**
    * Retrieves the script content that is to be executed.
    * @return The content of the script.
    */
   public String getScriptContent() {
        return scriptContent;
    }
   
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("GroovyBuilder [");
        result.append(toStringCommonAttributes());
        result.append(", groovy script: ").append(groovyScript);
        result.append(", buildParams: ").append(getAllBuildParams());
        // Only the length of the script content is shown. Twelve characters print as "12 length",
        // and null prints as "0 length".
        result.append(", scriptContent: ").append(scriptContent == null ? "0 length" : scriptContent.length() + " length");
        result.append("]");
        return result.toString();
    }

    @Override
    public GroovyBuilder duplicate() {
        GroovyBuilder result = new GroovyBuilder();
        
        super.copyCommonAttributes(result);
        
        // The values are copied through the setters, so the new builder is marked dirty and its
        // parameter array is a separate copy.
        result.setBuildParamArray(getBuildParamArray());
        result.setGroovyHome(getGroovyHome());
        result.setGroovyScript(getGroovyScript());
        result.setScriptContent(getScriptContent());
        
        return result;
    }
}
