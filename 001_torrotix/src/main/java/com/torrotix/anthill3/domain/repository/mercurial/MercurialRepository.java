package com.torrotix.anthill3.domain.repository.mercurial;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.RepositoryException;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

/**
 * Serialized through annotations under "mercurial-repository-config". The command path, as
 * "command-path", is its only field beyond the base repository.
 */
@XMLSerializableElement(name=MercurialRepository.SAVE_NAME)
public class MercurialRepository 
extends Repository {
    
    final static String SAVE_NAME = "mercurial-repository-config";
    
    @XMLBasicElement(name="command-path") private String commandPath = null;
    
    public MercurialRepository() {
    	super();
    }
    
    public MercurialRepository(boolean newFlag) {
        super(newFlag);
    }
    
    public String getCommandPath() {
        return commandPath;
    }
    
    public void setCommandPath(String commandPath) {
        // Marks the object dirty on every call, even when the value is unchanged.
        setDirty();
        this.commandPath = commandPath;
    }
    
    /**
     * E-mail lookup is not supported for this repository type.
     * @param name The user name
     * @return always null
     */
    @Override
    public String getUserEmail(String name) 
    throws RepositoryException {
        String result = null;
        
        return result;
    }
    
    /**
     * Change any characters in the given label that are not 
     * allowed for treatment as valid labels or repo items.
     */
    @Override
	public String sanitizeLabel(String label) {
    	// A null label gives null.
    	String result = null;
    	
    	// For example, "release:1.0" becomes "release_1.0".
    	if (label != null) {
    		// Replace line breaks and colons with underscores.
    		result = label.replace('\n', '_').replace('\r','_').replace(':','_');
    	}
    	
    	return result;
	}    
    
    @Override
    public String getTypeName() {
        return "Mercurial";
    }
}
