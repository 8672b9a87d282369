/*
 * Models a Git repository whose one added setting is the path to the git command, declared for
 * annotation-driven XML as command-path inside git-repository-config. Labels are sanitized by
 * replacing line breaks and colons, and no user e-mail is resolved.
 */
package com.torrotix.anthill3.domain.repository.git;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement (name="git-repository-config")
public class GitRepository extends Repository {

    @XMLBasicElement (name = "command-path")
    private String commandPath = null;


    public GitRepository() {
        super();
    }


    protected GitRepository(boolean isNew) {
        super(isNew);
    }
    
    
    public String getCommandPath() {
        return commandPath;
    }
 

    // Only a changed value marks the repository dirty; setting the same path again leaves the
    // dirty flag as it was.
    public void setCommandPath(String commandPath) {
        if (!ObjectUtil.isEqual(getCommandPath(), commandPath)) {
            setDirty();
            this.commandPath = commandPath;
        }
    }
    
    
    public String getUserEmail(String userName) {
        return null;
    }
    
    
    // A null label returns null. Otherwise each newline, carriage return and colon becomes an
    // underscore, so "rel:1\n" becomes "rel_1_".
    public String sanitizeLabel(String label) {
        String result = null;
        if (label != null) {
            result = label.replace('\n', '_')
                            .replace('\r', '_')
                               .replace(':', '_');
        }
        return result;
    }
    
    
    public String getTypeName() {
        return "Git";
    }
}
