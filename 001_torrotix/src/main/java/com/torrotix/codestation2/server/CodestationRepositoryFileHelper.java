/*
 * Declares the operations for locking build lives and for reading, listing, copying, adding and
 * deleting the files of a build life's artifact sets. getInstance looks up the concrete
 * implementation as a Spring bean, so callers work against this abstract type. Lock methods take a
 * CodestationClientAcquirer, a build life and a writeLock flag. Most file methods take a build
 * life and an artifact set and declare the broad Exception, leaving failure types to the
 * implementation. The only concrete logic is the two-argument
 * getBuildLifeArtifactSetArtifactFiles, which forwards null include and exclude patterns.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.codestation2.common.manifest.ManifestProperties;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.server.archivers.ArchiveType;
import com.torrotix.codestation2.server.locking.CodestationClientAcquirer;
import com.torrotix.commons.fileutils.digest.DigestProperties;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Interface helper for file access and manipulation
 */
public abstract class CodestationRepositoryFileHelper {
    /**
     * Fetches the bean named codestation-repo-file-helper from the Spring context on every call
     * and casts it; a bean of another type fails here with ClassCastException.
     */
    public static CodestationRepositoryFileHelper getInstance() {
        return (CodestationRepositoryFileHelper) SpringSupport.getInstance().getBean(
                "codestation-repo-file-helper");
    }

    /**
     * Declares InterruptedException, so callers must handle an interruption; releaseLock takes the
     * same acquirer and build life.
     */
    public abstract void acquireLock(CodestationClientAcquirer acquirer,
            CodestationCompatableBuildLife buildlife, boolean writeLock) throws InterruptedException;
    
    /**
     * Same arguments as acquireLock but returns a boolean, so callers branch on the outcome.
     */
    public abstract boolean tryAcquireLock(CodestationClientAcquirer acquirer,
            CodestationCompatableBuildLife buildlife, boolean writeLock) throws InterruptedException;
    
    public abstract void releaseLock(CodestationClientAcquirer acquirer,
            CodestationCompatableBuildLife buildlife);
    
    public abstract void abort();

    public abstract CodestationCompatableArtifactSet[] getPopulatedBuildLifeArtifactSetList(
            CodestationCompatableBuildLife buildlife) throws Exception;

    public abstract boolean hasBuildLifeArtifactSet(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception;

    public abstract FileInfo[] getBuildLifeArtifactSetFileInfo(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet)
        throws Exception;

    public abstract FileInfo getBuildLifeArtifactSetDir(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception;

    public abstract boolean isBuildLifeArtifactSetHashed(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception;

    /**
     * Returns a boxed Long, so an implementation may return null and callers must check before
     * unboxing.
     */
    public abstract Long getBuildLifeArtifactSetLastModified(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception;

    /**
     * Convenience overload that passes null includes and excludes, leaving the implementation to
     * decide what no filter means.
     */
    public FileInfo[] getBuildLifeArtifactSetArtifactFiles(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception {
        return getBuildLifeArtifactSetArtifactFiles(buildlife, artifactSet, null, null);
    }

    public abstract FileInfo[] getBuildLifeArtifactSetArtifactFiles(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            String[] includes, String[] excludes) throws Exception;

    public abstract String getBuildLifeArtifactSetSizeString(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet)
        throws Exception;

    /**
     * FileNotFoundException is already covered by Exception, so listing it separately names that
     * failure in the signature without requiring its own catch.
     */
    public abstract FileInfo getBuildLifeArtifactSetFile(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet, String relPath)
        throws FileNotFoundException, Exception;

    public abstract DigestProperties getBuildLifeArtifactSetDigestProperties(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet)
        throws Exception;

    public abstract ManifestProperties getBuildLifeArtifactSetManifestProperties(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet)
        throws Exception;

    public abstract String[] listBuildLifeArtifactSetFiles(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet) throws Exception;

    public abstract void copyBuildLifeArtifactSetFilesToDirectory(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            File toDirectory) throws Exception;

    public abstract InputStream getBuildLifeArtifactSetArchiveInputStream(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            ArchiveType type) throws Exception;

    /**
     * Protected, so only subclasses and classes in this package can reach the raw stream; other
     * callers use the archive stream with an explicit ArchiveType.
     */
    protected abstract InputStream getBuildLifeArtifactSetRawInputStream(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet)
        throws Exception;

    /**
     * Each add-from-directory method comes in a pair, with and without preserveTimeStamps; both
     * are abstract, so an implementation must supply both.
     */
    public abstract void addBuildLifeArtifactSetFilesFromDirectory(CodestationClientAcquirer acquirer, 
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            File fromDir, File digestFile) throws Exception;

    public abstract void addBuildLifeArtifactSetFilesFromDirectory(CodestationClientAcquirer acquirer, 
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            File fromDir, File digestFile, boolean preserveTimeStamps) throws Exception;

    public abstract void addBuildLifeArtifactSetFilesFromTempDirectory(CodestationClientAcquirer acquirer, 
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            File fromDir, File digestFile) throws Exception;

    public abstract void addBuildLifeArtifactSetFilesFromTempDirectory(CodestationClientAcquirer acquirer, 
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            File fromDir, File digestFile, boolean preserveTimeStamps) throws Exception;
            
    /**
     * Like addBuildLifeArtifactSetFile and unlike the directory variants, this takes no
     * CodestationClientAcquirer.
     */
    public abstract void addBuildLifeArtifactSetInputStream(
            CodestationCompatableBuildLife buildlife, CodestationCompatableArtifactSet artifactSet,
            String relPath, InputStream input) throws Exception;

    public abstract void addBuildLifeArtifactSetFile(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet, String path, File file)
        throws Exception;

    public abstract void deleteBuildLifeArtifactSetFile(CodestationCompatableBuildLife buildlife,
            CodestationCompatableArtifactSet artifactSet, String relPath) throws Exception;

    /**
     * Acts on a whole build life; like getPopulatedBuildLifeArtifactSetList, it takes no artifact
     * set.
     */
    public abstract void deleteBuildLifeFiles(CodestationCompatableBuildLife buildLife) throws Exception;

}
