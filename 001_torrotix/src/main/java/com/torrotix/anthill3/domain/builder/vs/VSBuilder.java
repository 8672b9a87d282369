/*
 * Stores the settings for a VS solution build: the solution file, the command path, the action
 * switch and the mode, plus a list of extra command-line parameters. Every setter marks the object
 * dirty before storing the value, even when the value is unchanged. The parameter array is cloned
 * both on the way in and on the way out, so a caller cannot change the stored list through an
 * array it holds. duplicate builds a fresh instance and fills it through the same setters.
 */
package com.torrotix.anthill3.domain.builder.vs;

import com.torrotix.anthill3.domain.builder.Builder;

public class VSBuilder extends Builder {

    private static final long serialVersionUID = 1L;
    private String solutionFile = null;
    private String[] buildParams = new String[0];
    private String commandPath = null;
    /**
     * These are the defaults a new builder keeps until a setter or an import replaces them: the
     * action switch "/Rebuild" and the mode "Release".
     */
    private String command = "/Rebuild";
    private String mode = "Release";

    /**
     * @return the VS solutionFile
     */
    public String getSolutionFile() {
        return solutionFile;
    }

    /**
     * 
     * @param solutionFile the VS solutionFile
     */
    public void setSolutionFile(String solutionFile) {
        this.setDirty();
        this.solutionFile = solutionFile;
    }
    
    /**
     * @return the commandPath
     */
    public String getCommandPath() {
        return commandPath;
    }

    /**
     * @param commandPath the commandPath to set
     */
    public void setCommandPath(String commandPath) {
        this.setDirty();
        this.commandPath = commandPath;
    }
    
    public String getCommand() {
        return this.command;
    }
    
    public void setCommand(String command) {
        this.setDirty();
        this.command = command;
    }
    
    public String getMode() {
        return this.mode;
    }
    
    public void setMode(String mode) {
        this.setDirty();
        this.mode = mode;
    }
    
    /**
     * Sets the build params.
     * 
     * @param buildParams the command line switches and build params
     */
    public void setBuildParamArray(String[] buildParams) {
        this.setDirty();
        // A null array is stored as an empty array. Otherwise each entry of the clone is trimmed,
        // so {" /m ", "/p:X=1"} is stored as {"/m", "/p:X=1"}.
        if (buildParams != null) {
            this.buildParams = buildParams.clone();
            for (int i=0; i < this.buildParams.length; i++) {
                this.buildParams[i] = this.buildParams[i].trim();
            }
        }
        else {
            this.buildParams = new String[0];
        }
    }

    /**
     * @return the build parameters
     */
    public String[] getBuildParamArray() {
        return buildParams == null 
                ? null : buildParams.clone();
    }

    /**
     * @return a string of all the build parameters
     */
    public String getAllBuildParams() {
        // Each parameter is followed by a newline, so {"/m", "/v"} gives "/m\n/v\n", and an empty
        // list gives an empty string.
        StringBuilder result = new StringBuilder();
        for (String buildParam : this.buildParams) {
            result.append(buildParam).append("\n");
        }
        
        return result.toString();
    }
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder result = new StringBuilder("VSBuilder [");
        result.append(toStringCommonAttributes());
        result.append(", solutionFile: ").append(solutionFile);
        result.append(", buildParams: ").append(this.getAllBuildParams());
        result.append(", commandPath: ").append(this.getCommandPath());
        result.append("]");
        
        return result.toString();
    }
    
    /**
     * @return a copy of this builder
     */
    public VSBuilder duplicate() {
        VSBuilder result = new VSBuilder();
        // Common attributes are copied first. The setters below then take the parameters from
        // getBuildParamArray, which hands over a clone, and trim them again.
        super.copyCommonAttributes(result);
        result.setBuildParamArray(this.getBuildParamArray());
        result.setCommandPath(this.getCommandPath());
        result.setSolutionFile(this.getSolutionFile());
        result.setCommand(this.getCommand());
        result.setMode(this.getMode());
        
        return result;
    }
}
