/*
 * Holds Perforce connection settings (command path, port, user, password, password script, two
 * charsets) and a source viewer choice on top of the common Repository state. Every string setter
 * compares the new value with ObjectUtil.isEqual and calls setDirty only on a change, so
 * reassigning the same value leaves the object clean. setSourceViewer instead marks it dirty on
 * every call. getSourceViewer swaps in a P4WebSourceViewer when the stored enum is P4_WEB, and
 * otherwise returns the base viewer. sanitizeLabel maps characters that Perforce rejects in labels
 * to underscores, and toString prints every setting except the password, which it masks.
 */
package com.torrotix.anthill3.domain.repository.perforce;

import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.repository.perforce.p4web.P4WebSourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewer;
import com.torrotix.anthill3.domain.sourceviewer.SourceViewerTypeEnum;
import com.torrotix.commons.util.ObjectUtil;

public class PerforceRepository
extends Repository {

    private static final long serialVersionUID = -627031230672410676L;
    
    /**
     * All settings start as null, meaning unset; the XML exporter skips the null charsets and
     * secure values.
     */
    private String commandPath = null;
    private String port = null;
    private String username = null;
    private String password = null;
    private String passwordScript = null;
    private String charset = null;
    private String commandCharset = null;

    /**
     * Null means no choice; getSourceViewer then falls back to the base class viewer.
     */
    private SourceViewerTypeEnum sourceViewerEnum = null;
    
    public PerforceRepository() {
    	// The public constructor always creates a new repository; the package-private one lets the
    	// marshaller build one that is not new.
    	super(true); // creates new
    }
    
    PerforceRepository(boolean isNew) {
        super(isNew);
    }
    
    public void setCommandPath(String newCmdPath) {
        // Dirty only on a real change: setting "p4" twice marks the object dirty once.
        if (!ObjectUtil.isEqual(commandPath, newCmdPath)) {
            setDirty();
            this.commandPath = newCmdPath;
        }
    }
    
    public String getCommandPath() {
        return commandPath;
    }
    
    /**
     * E-mail lookup is not supported for this repository type.
     * @param name The user name
     * @return always null
     */
    @Override
    public String getUserEmail(String name) {
        String result = null;
        
        return result;
    }
    
    /**
     * Change any characters in the given label that are not 
     * allowed for treatment as valid labels or repo items.
     */
    @Override
    public String sanitizeLabel(String label) {
        String result = null;
        
        // A null label returns null. Example: "rel@1 #2" becomes "rel_1 #2", then "rel_1 _2", then
        // "rel_1__2".
        if (label != null) {
            // Perforce doesn't like these in a label; replace them.
            result = label
            	        .replace('@', '_')
            	        .replace('#', '_')
            	        .replace(' ', '_')
            	        .replace('*', '_')
            	        .replace('%', '_');
        }
        
        return result;
    }
        
    
    @Override
    public String getTypeName() {
        return "Perforce";
    }


	public String getPort() {
		return port;
	}


	public void setPort(String port) {
		if (!ObjectUtil.isEqual(this.port, port)) {
            setDirty();
            this.port = port;
        }
	}


	public String getUsername() {
		return username;
	}


	public void setUsername(String username) {
		if (!ObjectUtil.isEqual(this.username, username)) {
            setDirty();
            this.username = username;
        }
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		if (!ObjectUtil.isEqual(this.password, password)) {
            setDirty();
            this.password = password;
        }
	}
	
	
	public String getPasswordScript() {
        return passwordScript;
    }

    public void setPasswordScript(String passwordScript) {
        if (!ObjectUtil.isEqual(this.passwordScript, passwordScript)) {
            setDirty();
            this.passwordScript = passwordScript;
        }
    }


	public String getCharset() {
		return charset;
	}


	public void setCharset(String charset) {
		if (!ObjectUtil.isEqual(this.charset, charset)) {
            setDirty();
            this.charset = charset;
        }
	}
	
	public String getCommandCharset() {
		return commandCharset;
	}


	public void setCommandCharset(String commandCharset) {
		if (!ObjectUtil.isEqual(this.commandCharset, commandCharset)) {
            setDirty();
            this.commandCharset = commandCharset;
        }
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	
	    StringBuilder result = new StringBuilder();
	
	    result.append("PerforceRepository [");
	    result.append("id: ").append(this.getId());
	    result.append(", name: " ).append(this.getName());
	    result.append(", description: " ).append(this.getDescription());
	    result.append(", commandPath: " ).append(this.commandPath);
	    result.append(", username: " ).append(this.getUsername());
	    // don't output the password.
	    result.append(", password: " ).append("*****");
	    result.append(", charset: " ).append(this.getCharset());
	    result.append(", cmdCharset: " ).append(this.getCommandCharset());
	    result.append("]");
	
	    return result.toString();
	}

    
	
	@Override
	public SourceViewer getSourceViewer() {
		// The base viewer is the default and is replaced only for P4_WEB.
		SourceViewer result = super.getSourceViewer();
		
		if (SourceViewerTypeEnum.P4_WEB.equals(sourceViewerEnum)) {
			// A new P4WebSourceViewer is built on every call.
			result = new P4WebSourceViewer();
		}
		
		return result;
	}
	
	
    @Override
    public SourceViewerTypeEnum getSourceViewerTypeEnum() {
    	return sourceViewerEnum;
    }

    @Override
    public void setSourceViewer(String name) {
    	// Marks the object dirty even when the name maps to the enum already stored.
    	setDirty();
    	sourceViewerEnum = SourceViewerTypeEnum.getEnum(name);
    }
}
