/*
 * Checks that an artifact set reached the Codestation repository intact by comparing two digests:
 * the one written at the originating location (localDigestFile) and the one the repository holds
 * for the same build life and artifact set. If the repository has no digest, the set's repository
 * files are deleted and the command fails. Otherwise every file listed in the local digest is
 * compared. Any mismatches are collected into one message, which is printed, logged and thrown as
 * a CommandException. On success a confirmation is printed and null is returned.
 */
package com.torrotix.anthill3.step.artifacts;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.codestation2.server.CodestationRepositoryFileHelper;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestProperties;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

public class VerifyPublishedArtifactsCommand extends Command {
    /** Unique id to distinguish this from other serialized versions. */
    private static final long serialVersionUID = -2696472414859227007L;
    
    private static final Logger log = Logger.getLogger(VerifyPublishedArtifactsCommand.class.getName());
    
    private BuildLife buildLife;
    private ArtifactSet artifactSet;
    /**
     * Digest produced where the artifacts came from; its entries are resolved against the
     * repository's set directory when execute runs.
     */
    private File localDigestFile;
    
    /**
     * CTOR
     * 
     * @param secureValues
     * @param buildLife
     * @param artifactSet
     * @param localDigestFile
     */
    public VerifyPublishedArtifactsCommand(Set<String> secureValues, BuildLife buildLife, ArtifactSet artifactSet,
            File localDigestFile) {
        super(secureValues);
        this.buildLife = buildLife;
        this.artifactSet = artifactSet;
        this.localDigestFile = localDigestFile;
    }    

    /**
     * Execute.
     * 
     * @return Null.
     * @throws CommandException
     */
    public Object execute() throws CommandException  {
        try {
            // The digest kept in the repository is treated as the reference that the local digest
            // must match.
            DigestProperties authoritativeDigest = CodestationRepositoryFileHelper.
                    getInstance().getBuildLifeArtifactSetDigestProperties(buildLife, artifactSet);

            // A null result means the repository has no digest for this set. The uploaded files
            // are removed by deleting the set's "." path, so unverified artifacts are not left
            // behind.
            if (authoritativeDigest == null) {                
                CodestationRepositoryFileHelper.getInstance().deleteBuildLifeArtifactSetFile(
                        buildLife, artifactSet, ".");
                
                String error = "Digest file was produced but it was not found in the Codestation repository. " +
                		"Artifacts can not be verified that they were transferred correctly. " +
                		"Artifacts deleted from the Codestation repository.";
                
                println(error);
                
                throw new CommandException(error);
            }
            
            // The canonical set directory is the base for the local digest, so each File taken
            // from it names the same path that is looked up in the repository digest.
            File baseSetDir = new File(CodestationRepositoryFileHelper.getInstance().
                    getBuildLifeArtifactSetDir(buildLife, artifactSet).getCanonicalPath());
            DigestProperties agentDigest = new DigestProperties(localDigestFile, baseSetDir);
            
            StringBuffer digestErrorBuf = new StringBuffer();

            File[] artifacts = agentDigest.getFileArray();
            
            // Only files listed in the local digest are checked; a file that appears only in the
            // repository digest is never reported.
            for (File artifact : artifacts) {
                String agentValue = agentDigest.getDigestInfo(artifact);
                String authoritativeValue = authoritativeDigest.getDigestInfo(artifact);
              
                // If the repository digest has no entry for a file, authoritativeValue is null,
                // equals returns false, and the file is reported with "[null]" as the repository
                // value.
                if (!agentValue.equals(authoritativeValue)) {
                    String relPath = FileUtils.getRelativeFileName(baseSetDir, artifact);
         
                    digestErrorBuf.append(relPath).append(" digest value did not match between repository [").
                    append(authoritativeValue).append("] and originating location [").append(agentValue).append("]");
                }
            }
            
            // One or more mismatches fail the whole command rather than just the affected files.
            if (digestErrorBuf.length() > 0) {
                println(digestErrorBuf.toString());
                
                log.error(digestErrorBuf.toString());
                
                throw new CommandException(digestErrorBuf.toString());
            }
            
            println("Artifacts have been verified from originating location to Codestation repository");
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            // Any other failure, such as an IOException from getCanonicalPath, is wrapped so
            // callers only have to handle CommandException.
            throw new CommandException(t.getMessage(), t);
        }
        
        return null;
    }
}
