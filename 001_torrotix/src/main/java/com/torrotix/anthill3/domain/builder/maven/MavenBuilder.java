/*
 * Holds the settings of a Maven build: Maven and Java home variables, one build parameter per
 * array entry, Maven and JVM argument strings, a build file path, a goal and a Maven 2 flag. Every
 * setter calls setDirty. All but setBuildParamArray do so only when the value differs, compared
 * with ObjectUtil.isEqual for strings and != for the boolean. duplicate copies the common Builder
 * attributes and then every field through these setters, so setDirty is also called on the copy.
 */
package com.torrotix.anthill3.domain.builder.maven;

import com.torrotix.anthill3.domain.builder.Builder;
import com.torrotix.commons.util.ObjectUtil;

public class MavenBuilder extends Builder {
    /**
     * SVUID
     */
    private static final long serialVersionUID = 7398923401731537343L;
    
    /**
     * Defaults are the literal texts "${env/MAVEN_HOME}" and "${env/JAVA_HOME}"; this class stores
     * them as text and does not expand them.
     */
    protected String mavenHomeVar = "${env/MAVEN_HOME}"; 
    protected String javaHomeVar = "${env/JAVA_HOME}"; 

    /**
     * Starts empty, and setBuildParamArray stores an empty array in place of null, so
     * getAllBuildParams and toString can loop over it without a null check.
     */
    private String[] buildParams = new String[]{}; 
    protected String mvnParams = null; 
    protected String jvmParams = null; 
    protected String buildFilePath = null; 
    protected String goal = null;
    protected boolean usingMavenTwo = true; 
    
    
    public void setMavenHomeVar(String mavenHomeVar) { 
        if (!ObjectUtil.isEqual(this.mavenHomeVar, mavenHomeVar)) { 
            setDirty(); 
            this.mavenHomeVar = mavenHomeVar; 
        } 
    } 
    public String getMavenHomeVar() { 
        return mavenHomeVar; 
    } 
   
    public void setJavaHomeVar(String javaHomeVar) { 
        if (!ObjectUtil.isEqual(this.javaHomeVar, javaHomeVar)) { 
            setDirty(); 
            this.javaHomeVar = javaHomeVar; 
        } 
    } 
    public String getJavaHomeVar() { 
        return javaHomeVar; 
    } 
   
    /**
     * Marks the object dirty even when the contents are unchanged. It stores a new trimmed copy,
     * so later edits to the caller's array have no effect; for example {" -U ", "-o"} is stored as
     * {"-U", "-o"}. A null entry makes trim throw NullPointerException.
     */
    public void setBuildParamArray(String[] buildParams) { 
        setDirty(); 
        if (buildParams != null) { 
            this.buildParams = new String[buildParams.length]; 
            for (int i = 0; i < buildParams.length; i++) { 
                this.buildParams[i] = buildParams[i].trim(); 
            } 
        } else { 
            this.buildParams = new String[]{}; 
        } 
    } 
    public String[] getBuildParamArray() { 
        // Returns a clone so callers cannot change the stored parameters through the returned
        // array.
        return buildParams == null ? null : buildParams.clone(); 
    } 
    /**
     * Puts a newline after every parameter, the last one included: {"a", "b"} gives "a\nb\n", and
     * an empty array gives "".
     */
    public String getAllBuildParams() { 
        StringBuilder s = new StringBuilder(""); 
        for(String str : buildParams){ 
            s.append(str).append("\n"); 
        } 
        return s.toString();
    } 
    public void setJvmParams(String jvmParams) { 
        if (!ObjectUtil.isEqual(this.jvmParams, jvmParams)) { 
            setDirty(); 
            this.jvmParams = jvmParams; 
        } 
    } 
    public String getJvmParams() { 
        return jvmParams; 
    } 
   
    public void setBuildFilePath(String buildFilePath) { 
        if (!ObjectUtil.isEqual(this.buildFilePath, buildFilePath)) { 
            setDirty(); 
            this.buildFilePath = buildFilePath; 
        } 
    } 
    public String getBuildFilePath() { 
        return buildFilePath; 
    } 
    /**
     * Compared with != because the field is a primitive boolean.
     */
    public void setUsingMavenTwo(boolean usingMavenTwo) {
        if (this.usingMavenTwo != usingMavenTwo) {
            setDirty();
            this.usingMavenTwo = usingMavenTwo; 
        } 
    }
    public boolean isUsingMavenTwo() {
        return usingMavenTwo;
    }
    public void setGoal(String goal) { 
        if (!ObjectUtil.isEqual(this.goal, goal)) { 
            setDirty();
            this.goal = goal;
        } 
    }
    public String getGoal() {
        return goal;
    }
    public String getMavenParams() {
        return mvnParams; 
    }
    public void setMavenParams(String mvnParams) { 
        if (!ObjectUtil.isEqual(this.mvnParams, mvnParams)) { 
            setDirty();
            this.mvnParams = mvnParams;
        } 
    }

    @Override
     public String toString() { 
          StringBuilder result = new StringBuilder("MavenBuilder ["); 
          result.append(toStringCommonAttributes()); 
          result.append(", antHomeVar: ").append(String.valueOf(mavenHomeVar)); 
          result.append(", javaHomeVar: ").append(String.valueOf(javaHomeVar)); 
          result.append(", buildParams: [ "); 
          // Joins the parameters with ", " and puts none after the last one; String.valueOf prints
          // a null entry as "null".
          for(int i=0; i< buildParams.length; i++){ 
              result.append(String.valueOf(buildParams[i])); 
              if(i < buildParams.length-1){ 
                  result.append(", ");
              } 
          } 
          result.append("]"); 
          result.append(", mvnParams: ").append(String.valueOf(mvnParams)); 
          result.append(", jvmParams: ").append(String.valueOf(jvmParams)); 
          result.append(", buildFilePath: ").append(String.valueOf(buildFilePath)); 
          result.append(", goals: ").append(String.valueOf(goal)); 
          result.append("]"); 

          return result.toString(); 
    } 
    
    @Override
    public MavenBuilder duplicate() {
         // Strings are shared with the original because they are immutable, while the parameter
         // array goes through the clone and trim path of the getter and setter.
         MavenBuilder result = new MavenBuilder(); 
         super.copyCommonAttributes(result); 
  
         result.setBuildParamArray(getBuildParamArray());
         result.setMavenHomeVar(getMavenHomeVar());
         result.setJavaHomeVar(getJavaHomeVar());
         result.setBuildParamArray(getBuildParamArray());
         result.setJvmParams(getJvmParams());
         result.setBuildFilePath(getBuildFilePath()); 
         result.setGoal(getGoal());
         result.setMavenParams(getMavenParams());
         result.setUsingMavenTwo(isUsingMavenTwo());
          
         return result; 
    } 
}
