/*
 * Holds the configuration of a ClearCase repository. Its command path, serialized as command-path,
 * is turned into a tool location by resolveCommandPath. sanitizeLabel rewrites a fixed set of
 * label characters to underscores. It offers no user email lookup.
 */
package com.torrotix.anthill3.domain.repository.clearcase;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.io.File;

@XMLSerializableElement(name="clear-case-repository-config")
public class ClearCaseRepository extends Repository {
    
     /** serialVersionUID */
    private static final long serialVersionUID = -627031230672410676L;
    
    @XMLBasicElement(name="command-path")
    private String commandPath;
    
    public ClearCaseRepository() {
        // The field starts as null here; the isNew constructor does not assign it either, so it
        // keeps its default null.
        this.commandPath = null;
    }
    
    public ClearCaseRepository(boolean isNew) {
        super(isNew);
    }
    
    /**
     * 
     * @param commandPath
     */
    public void setCommandPath(String commandPath) {
        // Marks the object dirty before the field changes.
        this.setDirty();
        this.commandPath = commandPath;
    }
    
    /**
     * 
     * @return
     */
    public String getCommandPath() {
        return commandPath;
    }
    
    public String resolveCommandPath() {
        // Parameter references are resolved first. If the result names an existing directory,
        // cleartool.exe is appended; for example, a directory C:\tools\bin becomes
        // C:\tools\bin\cleartool.exe. Null, empty or non-directory results are returned as
        // resolved.
        String resolvedPath = ParameterResolver.resolve(commandPath);
        
        if (resolvedPath != null && resolvedPath.length() > 0) {
            File path = new File(resolvedPath);
            if (path.isDirectory()) {
                resolvedPath = new File(path, "cleartool.exe").getPath();
            }
        }
        
        return resolvedPath;
    }
    
    @Override
    public String getUserEmail(String username) {
        // No email lookup is done for ClearCase users; this always returns null.
        return null;
    }

    
    @Override
    public String sanitizeLabel(String label) {
        String cleanLabel = null;
        
        if (label != null) {
            // Replaces $ , : ; @ and space with underscores. For example, "rel 1.0:beta" becomes
            // "rel_1.0_beta". A null label stays null.
            cleanLabel = label.replace('$', '_').replace(',', '_')
                            .replace(':', '_').replace(';', '_')
                            .replace('@', '_').replace(' ', '_');
        }
        
        return cleanLabel;
    }
    
    
    @Override
    public String getTypeName() {
        return "ClearCase";
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ClearCaseRepository [");
        sb.append("id: ").append(getId());
        sb.append(", name: ").append(getName());
        sb.append(", description: ").append(getDescription());
        sb.append(", commandPath: ").append(commandPath);
        sb.append("]");
        
        return sb.toString();
    }
}
