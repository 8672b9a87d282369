/*
 * Holds the settings for a make build: a parameter string, a makefile name and a target. The
 * setters call setDirty before they store a value. The fields are protected, so
 * MakeBuilderXMLMarshaller in this package reads and writes them directly, without calling
 * setDirty. duplicate copies them through the setters after copying the common attributes.
 */
package com.torrotix.anthill3.domain.builder.make;

import com.torrotix.anthill3.domain.builder.Builder;

public class MakeBuilder
    extends Builder {

    private static final long serialVersionUID = 8483323225234963570L;
    
    /**
     * Kept as one unsplit string, unlike the trimmed array the Groovy builder uses.
     */
    protected String buildParams = null;
    
    protected String makeFileName = null;
    
    protected String target = null;

    public MakeBuilder() {
    }
    
    public void setBuildParams(String buildParams) {
        setDirty();
        this.buildParams = buildParams;
    }
    
    public String getBuildParams() {
        return buildParams;
    }
    
    public void setMakeFileName(String makeFilePath) {
        setDirty();
        this.makeFileName = makeFilePath;
    }
    
    public String getMakeFileName() {
        return makeFileName;
    }

    /**
     * Modifies the target that will be built during the make call 
     * @param target
     */
    public void setTarget(String target) {
        setDirty();
        this.target = target;
    }

    /**
     * Retrieves the target that will be built during the make call
     * @return The target name
     */
    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("MakeBuilder [");
        s.append(toStringCommonAttributes());
        // String.valueOf prints a null field as "null".
        s.append(", buildParams: ").append(String.valueOf(buildParams));
        s.append(", makeFileName: ").append(String.valueOf(makeFileName));
        // workDirOffset is not declared in this class; it is inherited and is reported here under
        // the makeDirPath label.
        s.append(", makeDirPath: ").append(String.valueOf(workDirOffset));
        s.append(", target: ").append(String.valueOf(target));
        s.append("]");
        return s.toString();
    }

    @Override
    public MakeBuilder duplicate() {
        MakeBuilder result = new MakeBuilder();
        
        // The base attributes are copied first. The three make fields then go through the setters,
        // which mark the copy dirty.
        super.copyCommonAttributes(result);
        
        result.setBuildParams(getBuildParams());
        result.setMakeFileName(getMakeFileName());
        result.setTarget(getTarget());
        
        return result;
    }
}
