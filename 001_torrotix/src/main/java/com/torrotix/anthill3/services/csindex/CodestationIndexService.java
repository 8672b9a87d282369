/*
 * Abstract contract for indexing and searching workflows, artifacts, build lives and Codestation
 * projects. At most one implementation is expected, fetched through ServiceRegistry, and a null
 * lookup counts as the index being disabled. The string constants are the field names and
 * document-type values shared between the code that writes index documents and the code that reads
 * them, for example ProjectIdTransform reading FIELD_PROJECT_ID. Index and delete calls report
 * failures as IndexException, while the two searches may throw any Exception.
 */
package com.torrotix.anthill3.services.csindex;

import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.service.ServiceRegistry;

import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Index the codestation artifacts
 */
public abstract class CodestationIndexService {
    protected static final Logger log = Logger.getLogger(CodestationIndexService.class);
    /**
     * FIELD_PROJECT_NAME and FIELD_FILE_PROJECT_NAME share the value "projectName", and the two
     * folder fields share "projectFolder". A query on one of those fields therefore matches
     * project and artifact documents alike unless it is narrowed by FIELD_DOC_TYPE.
     */
    public static final String FIELD_PROJECT_ID = "projectId";
    public static final String FIELD_PROJECT_KEYWORDS = "keywords";
    public static final String FIELD_PROJECT_NAME = "projectName";
    public static final String FIELD_PROJECT_FOLDER = "projectFolder";
    public static final String FIELD_PROJECT_STAMPS = "stamps";
    public static final String FIELD_PROJECT_LCM = "lcm";
    public static final String FIELD_PROJECT_ACTIVE = "active";
    public static final String FIELD_PROJECT_TYPE = "type";
    public static final String PROJECT_TYPE_AH = "A";
    public static final String PROJECT_TYPE_CS = "C";
    public static final String FIELD_FILE_PATH = "path";
    public static final String FIELD_FILE_HASH = "hashcode";
    public static final String FIELD_FILE_PROJECT_NAME = "projectName";
    public static final String FIELD_FILE_PROJECT_FOLDER = "projectFolder";
    public static final String FIELD_FILE_BUILD_LIFE = "buildLifeId";
    public static final String FIELD_FILE_SET = "set";
    public static final String FIELD_FILE_STAMP = "stamp";
    /**
     * Several kinds of document share one index, and this field holds one of the DOC_TYPE_ values
     * below to tell them apart.
     */
    public static final String FIELD_DOC_TYPE = "docType";
    public static final String DOC_TYPE_ARTIFACT = "artifact";
    public static final String DOC_TYPE_CSPROJECT = "csproject";
    public static final String DOC_TYPE_AHPROJECT = "ahproject";
    public static final String DOC_TYPE_WORKFLOW = "workflow";
    public static final String DOC_TYPE_CSBUILDLIFE = "csbuildlife";
    public static final String DOC_TYPE_AHBUILDLIFE = "ahbuildlife";


    /**
     * Asks the registry on every call, so the answer follows whatever instance is currently
     * registered.
     */
    public static boolean isEnabled() {
        return getInstance() != null;
    }


    /**
     * May return null; callers should check isEnabled or test the result before use.
     */
    public static CodestationIndexService getInstance() {
        return ServiceRegistry.getInstance().getInstance(CodestationIndexService.class);
    }

    
    public abstract int getMaxResults();


    public abstract void indexWorkflow(Workflow workflow) throws IndexException;

    public abstract void deleteWorkflow(Workflow workflow) throws IndexException;


    /**
     * Adds one file at the given path as it appears in a build life's artifact set.
     */
    public abstract void indexArtifact(CodestationCompatableBuildLife buildLife,
                                       CodestationCompatableArtifactSet artifactSet,
                                       String path) throws IndexException;
    
	public abstract void indexBuildLife(CodestationCompatableBuildLife buildLife) throws IndexException;

	public abstract void indexBuildLife(CodestationCompatableBuildLife buildLife,
                                       CodestationCompatableArtifactSet artifactSet) throws IndexException;

	public abstract void deleteBuildLife(CodestationCompatableBuildLife codestationBuildLife) throws IndexException;

	
	public abstract void indexCodestationProject(CodestationProject codestationProject) throws IndexException;

	public abstract void deleteCodestationProject(CodestationProject codestationProject) throws IndexException;
	
	
	/**
	 * Looks up build lives holding a file with the given hash; each match becomes one
	 * BuildLifeResult.
	 */
	public abstract List<BuildLifeResult> searchBuildLivesByHash(String hashcode) throws Exception;
    
	public abstract List<ProjectResult> searchProjectsByKeyword(String keyword) throws Exception;

}
