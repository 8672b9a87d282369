/*
 * Builds the colon-joined Maven identifier from group, artifact and version ids, and reads each id
 * as a named property. The reads come either from a Codestation build life and project, or from an
 * Anthill workflow and the project behind its build profile. The more specific object's property
 * wins, and the result is null when neither object has the property. All access goes through one
 * lazily created shared instance, which holds no state beyond the logger.
 */
package com.torrotix.codestation2.maven.repository;

import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;

import org.apache.log4j.Logger;

public class MavenRepositoryHelper implements MavenConstants {

    protected static final Logger log = Logger.getLogger(
        MavenRepositoryHelper.class.getName());
    
    ///////////////////////////////////////////
    // Singleton access

    private static MavenRepositoryHelper server = null;

    /**
     * Synchronized on the class so that two first callers cannot both see null and build separate
     * instances.
     */
    public static synchronized MavenRepositoryHelper getInstance() {
        if (server == null) {
            server = new MavenRepositoryHelper();
        }

        return server;
    }

    /**
     * Precondition: all three ids must be non-null and non-empty, otherwise an
     * IllegalArgumentException names the first bad id. For example, "org.acme", "lib" and "1.0"
     * give "org.acme:lib:1.0".
     */
    public String getMavenIdentifier(String groupId, String artifactId, String versionId) {
    	final String DELIMETER = ":";
    	String result = null;
    	
    	// One combined test keeps the valid path cheap. The nested chain then reports the failures
    	// in a fixed order: the null checks come before any length check, so length() is never
    	// called on null.
    	if (groupId == null || artifactId == null || versionId == null || 
    			groupId.length() <= 0 || artifactId.length() <= 0 || versionId.length() <= 0) {
    		if (groupId == null) {
    			throw new IllegalArgumentException("GroupId cannot be null");
        	}
    		else if (artifactId == null) {
    			throw new IllegalArgumentException("ArtifactId cannot be null");
        	}
        	else if (versionId == null) {
        		throw new IllegalArgumentException("VersionId cannot be null");
        	}
        	else if (groupId.length() <= 0) {
        		throw new IllegalArgumentException("GroupId cannot be empty");
        	}
        	else if (artifactId.length() <= 0) {
        		throw new IllegalArgumentException("ArtifactId cannot be empty");
        	}
        	else if (versionId.length() <= 0) {
        		throw new IllegalArgumentException("VersionId cannot be empty");
        	}
        	else {
        		throw new IllegalStateException("Error creating maven identifier");
        	}
    	}
    	
    	result = groupId + DELIMETER + artifactId + DELIMETER + versionId;
    	
    	return result;
    }
    
    
    
    
    //Codestation only
    public String getGroupId(CodestationProject project, CodestationBuildLife buildLife) {
        // The six public getters differ only in the property-name constant they pass to the
        // matching private lookup overload.
        String result = null;
        
        result = getMavenIdentifier(project, buildLife, GROUP_ID);
        
        return result;
    }
    
    public String getGroupId(AnthillProject project, Workflow workflow) {
        String result = null;
        
        result = getMavenIdentifier(project, workflow, GROUP_ID);
        
        return result;
    }
    
    // Codestation only
    public String getArtifactId(CodestationProject project, CodestationBuildLife buildLife) {
        String result = null;
        
        result = getMavenIdentifier(project, buildLife, ARTIFACT_ID);
        
        return result;
    }
    
    public String getArtifactId(AnthillProject project, Workflow workflow) {
        String result = null;
        
        result = getMavenIdentifier(project, workflow, ARTIFACT_ID);
        
        return result;
    }
    
    // Codestation only
    public String getVersionId(CodestationProject project, CodestationBuildLife buildLife) {
        String result = null;
        
        result = getMavenIdentifier(project, buildLife, VERSION_ID);
        
        return result;
    }
    
    public String getVersionId(AnthillProject project, Workflow workflow) {
        String result = null;
        
        result = getMavenIdentifier(project, workflow, VERSION_ID);
        
        return result;
    }
    
    // Codestation only
    private String getMavenIdentifier(
            CodestationProject project, CodestationBuildLife buildLife, String identifier) {
        
        String result = null;
        
        // The build life's own property takes precedence over the project's. The test is on the
        // property object, so a present property with a null value still returns null without
        // falling back to the project.
        if (buildLife.getProperty(identifier) != null) {
            result = buildLife.getProperty(identifier).getValue();
        }
        else if (project.getProperty(identifier) != null) {
            result = project.getProperty(identifier).getValue();
        }
        
        return result;
    }   
    
    private String getMavenIdentifier(
            AnthillProject project, Workflow workflow, String identifier) {
        
        String result = null;
        
        // The workflow property wins; the fallback reads the underlying project reached through
        // the build profile, not a property of the AnthillProject wrapper itself.
        if (workflow.hasProperty(identifier)) {
            result = workflow.getProperty(identifier).getValue();
        }
        else if (project.getBuildProfile().getProject().hasProperty(identifier)) {
            result = project.getBuildProfile().getProject().getProperty(identifier).getValue();
        }
        
        return result;
    }         
}
