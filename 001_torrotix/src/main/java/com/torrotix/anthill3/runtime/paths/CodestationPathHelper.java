/*
 * Builds repository directory paths for build lives and their artifact sets, as strings that begin
 * with an unresolved ${...} property placeholder. It has two layouts, chosen by the life's runtime
 * type. A CodestationBuildLife maps to codestation.repository.dir/projectId/lifeId/setId/ with raw
 * ids. Any other life is treated as a BuildLife and maps to artifact.repository.dir, followed by
 * the project, profile and life ids, each split by idToPath into two four-digit levels. The class
 * is a stateless eager singleton, so calls need no particular order.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

import java.io.File;
import java.io.IOException;

public class CodestationPathHelper {
    private static CodestationPathHelper instance = new CodestationPathHelper();
    
    
    public static CodestationPathHelper getInstance() {
        return instance;
    }

    
    private CodestationPathHelper() {}

    
    /**
     * Restores the life by id from the factory for its kind, then appends setId and a separator to
     * that kind's base path. For example, an anthill life with project 12, profile 345 and life
     * 6789, plus set 7, gives
     * ${anthill3/artifact.repository.dir}/0000/0012/0000/0345/0000/6789/7/. An unknown id and any
     * persistence failure both surface as IOException.
     */
    public String getSetPath(boolean anthillLife, long lifeId, long setId) throws IOException {
        try {
            if (anthillLife) {
                BuildLife life = BuildLifeFactory.getInstance().restore(lifeId);
                if (life == null) {
                    throw new PersistenceException("No such build-life");
                }
                return getBaseArtifactPath(life) + setId
                        + File.separator;
            }
            else {
                CodestationBuildLife life = CodestationBuildLifeFactory.getInstance().restore(lifeId);
                if (life == null) {
                    throw new PersistenceException("No such build-life");
                }
                
                return getCodestationBasePath(life) + setId
                        + File.separator;
            }
        }
        catch (PersistenceException e) {
            // Keeps the PersistenceException as the cause, so callers that only handle IOException
            // still see the original stack trace.
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }
    
    
    /**
     * Any argument that is not a CodestationBuildLife is cast to BuildLife, so some other
     * implementation of the interface would fail with ClassCastException.
     */
    public String getBasePath(CodestationCompatableBuildLife codestationbuildlife) {
        String result = null;
        if (codestationbuildlife instanceof CodestationBuildLife) {
            result = getCodestationBasePath((CodestationBuildLife)codestationbuildlife);
        }
        else {
            result = getBaseArtifactPath((BuildLife)codestationbuildlife);
        }
        
        return result;
    }
    
    
    /**
     * Both branches cast the set to ArtifactSet after the null and id checks, so a set of another
     * type fails with ClassCastException.
     */
    public String getSetPath(CodestationCompatableBuildLife life,
            CodestationCompatableArtifactSet set) {

        if (life == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be non-null.");
        }
        if (life.getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must have a non-null id.");
        }
        if (set == null) {
            throw new IllegalArgumentException("The parameter set must be non-null.");
        }
        if (set.getId() == null) {
            throw new IllegalArgumentException("The parameter set must have a non-null id.");
        }

        String result = null;
        if (life instanceof CodestationBuildLife) {
            result = getCodestationSetPath((CodestationBuildLife)life, (ArtifactSet)set);
        }
        else {
            result = getArtifactPath((BuildLife)life, (ArtifactSet)set);
        }
        
        return result;
    }

    /**
     * "${anthill3/codestation.repository.dir}/" + prjId + "/" + blId + "/"
     * @param codestationbuildlife
     * @return
     */
    private String getCodestationBasePath(CodestationBuildLife codestationbuildlife) {

        // Each part that the path needs is checked up front, so a missing id or project produces a
        // clear IllegalArgumentException instead of the text "null" inside the path.
        if (codestationbuildlife == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be non-null.");
        }
        if (codestationbuildlife.getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must have an id assigned.");
        }
        if (codestationbuildlife.getCodestationProject() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife ["
                    + codestationbuildlife.getId()
                    + "] must be associated with a CodestationProject.");
        }
        if (codestationbuildlife.getCodestationProject().getId() == null) {
            throw new IllegalArgumentException("The parameter codestationbuildlife must be associated with a CodestationProject with a non-null id.");
        }

        Long blId = codestationbuildlife.getId();
        Long prjId = codestationbuildlife.getCodestationProject().getId();
        
        // Ids are not padded here, unlike the artifact layout. Project 5 and life 42 give
        // ${anthill3/codestation.repository.dir}/5/42/.
        return "${anthill3/codestation.repository.dir}"  + File.separator //$NON-NLS-1$
                + prjId + File.separator 
                + blId + File.separator;
    }

    /**
     * "${anthill3/codestation.repository.dir}/" + prjId + "/" + blId + "/" + set.id + "/"
     * @param life
     * @param set
     * @return
     */
    private String getCodestationSetPath(CodestationBuildLife life, ArtifactSet set) {
        if (life == null) {
            throw new IllegalArgumentException("The parameter life must be non-null.");
        }
        if (life.getId() == null) {
            throw new IllegalArgumentException("The parameter life must have an id assigned.");
        }
        if (set == null) {
            throw new IllegalArgumentException("The parameter set must be non-null.");
        }
        if (set.getId() == null) {
            throw new IllegalArgumentException("The parameter set must have an id assigned.");
        }
        
        // getCodestationBasePath checks the life again and also requires its project, so this path
        // needs a project with an id as well.
        return getCodestationBasePath(life) + set.getId() 
                + File.separator;
    }
    
    
    /**
     * Nothing is null-checked here, so a null profile, project handle or id raises
     * NullPointerException.
     */
    private String getBaseArtifactPath(BuildLife buildLife) {
        Long buildLifeId = buildLife.getId();
        Long profileId = buildLife.getProfile().getId();
        Long projectId;
        projectId = buildLife.getProfile().getProjectNamedHandle().getId();
        
        String path = new StringBuilder()
                .append("/")
                .append(idToPath(projectId.longValue()))
                .append("/")
                .append(idToPath(profileId.longValue()))
                .append("/")
                .append(idToPath(buildLifeId.longValue()))
                .append("/")
                .toString();
        // The path is assembled with "/" (idToPath also emits "/") and converted to the platform
        // separator in one pass, so both levels use the same separator.
        path = path.replace("/", File.separator);
        
        return "${anthill3/artifact.repository.dir}" + path;
    }
    
    
    /**
     * The set id is appended as is, not padded or split like the life ids.
     */
    private String getArtifactPath(BuildLife buildLife, ArtifactSet set) {
        return getBaseArtifactPath(buildLife) + set.getId() 
            + File.separator;
    }
    
    
    /**
     * Splits an id, zero-padded to eight digits, into a two-level path such as "0000/1234".
     * @param id
     * @return
     */
    private String idToPath(long id) {
        // The range is limited to eight digits because the split below assumes a fixed width of
        // eight characters; nine digits would shift the two levels.
        if (id < 0) {
            throw new IllegalArgumentException("ID is less than zero");
        }
        if (id > 99999999) {
            throw new IllegalArgumentException("ID is larger than 99999999");
        }

        // Zero-padding gives every id the same two-level shape: 1234 becomes "00001234", which
        // becomes "0000/1234".
        String idString = String.format("%08d", Long.valueOf(id));
        return idString.substring(0, 4) + "/" + idString.substring(4);
    }
}
