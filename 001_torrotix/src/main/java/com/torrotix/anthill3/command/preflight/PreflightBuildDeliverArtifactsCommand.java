package com.torrotix.anthill3.command.preflight;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.Check;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lists the files matched by each artifact delivery pattern, relative to the agent work directory.
 */
public class PreflightBuildDeliverArtifactsCommand extends Command {

    /** Serial version UID */
    private static final long serialVersionUID = -7096115999674193957L;

    private List<ArtifactDeliveryPattern> artifactPatterns;
    
    private String agentWorkDirPath;
    private String developerHost;
    private int developerPort;

    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    /**
     * Constructor
     *
     * @param   developerHost       The host name of the developer machine.  Required.
     * @param   developerPort       The port of the developer machine.  Between 0 and 65535.
     * @param   agentWorkDirPath    The work directory for the build agent.  Required.
     */
    public PreflightBuildDeliverArtifactsCommand(
            String developerHost,
            int developerPort,
            String agentWorkDirPath,
            Set<String> secureValues) {
        super(secureValues);

        // Host must not be blank, the port must be 0 to 65535 inclusive, and the work directory
        // must not be null. An empty work directory path is accepted.
        Check.nonBlank(developerHost, "developerHost");
        if (developerPort < 0 || developerPort > 65535) {
            throw new IllegalArgumentException("Invalid port " + developerPort);
        }
        Check.nonNull(agentWorkDirPath, "agentWorkDirPath");

        // Starts empty, so delivery with no patterns lists no files.
        artifactPatterns = new ArrayList<ArtifactDeliveryPattern>();

        this.developerHost = developerHost;
        this.developerPort = developerPort;
        this.agentWorkDirPath = agentWorkDirPath;
    }

    /**
     * @return The artifact delivery patterns
     */
    public List<ArtifactDeliveryPattern> getArtifactDeliveryPatterns() {
        // Returns the live list, so additions by the caller change what deliver() enumerates.
        return artifactPatterns;
    }

    /**
     * @param patterns The artifact delivery patterns.
     */
    public void setArtifactDeliveryPatterns(List<ArtifactDeliveryPattern> patterns) {
        // The list is kept as given. A null list makes deliver() throw, and execute() wraps that.
        artifactPatterns = patterns;
    }

    //**********************************************************************************************
    // COMMAND METHODS
    //**********************************************************************************************

    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        try {
            // Checked and runtime exceptions alike, interruption included, become a
            // CommandException with the same message and cause.
            deliver();
        } catch (Exception e) {
            // Wrap exceptions in CommandExceptions.
            throw new CommandException(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Perform the delivery.
     *
     * @throws  PreflightBuildException
     *          If there was an error delivering artifacts.
     * @throws  IOException
     *          If there was an I/O error delivering artifacts. 
     * @throws  InterruptedException
     *          If the delivery thread was interrupted by another thread. 
     *
     */
    protected void deliver() throws PreflightBuildException, IOException, InterruptedException { 
        List<File> artifacts = new ArrayList<File>();
        File agentWorkDir = new File(agentWorkDirPath);
        
        // Enumerate local artifact files.
        for (ArtifactDeliveryPattern artifactPattern : artifactPatterns) {
            String resolvedBaseDir = artifactPattern.getResolvedBaseDir();
            // With no base directory the patterns match from the work directory itself; otherwise
            // the base is resolved under it.
            File artifactBase = agentWorkDir;
            if (resolvedBaseDir != null) {
                artifactBase = new File(agentWorkDir, resolvedBaseDir);
            }
            
            FileListerBuilder builder = new FileListerBuilder(artifactBase);
            builder.include(artifactPattern.getResolvedIncludePatterns());
            builder.exclude(artifactPattern.getResolvedExcludePatterns());
            // Only files are listed, following symlinks, with permissions set to NONE.
            builder.permissions(FileListerBuilder.Permissions.NONE);
            builder.symlinks(FileListerBuilder.Symlinks.FOLLOW);
            builder.directories(FileListerBuilder.Directories.EXCLUDE);

            FileLister lister = builder.build();

            // Enumerate all local artifact files.
            for (TypedFile file : lister.list()) { 
                // Each entry is translated against the same base it was listed from.
                File artifact = file.translate(artifactBase);
                artifacts.add(artifact);
            }
        }
    }
    
    /**
     * Hook for handling an error result. Does nothing by default.
     *
     * @param   result  The error.
     */
    protected void throwExceptionForError(Error result) throws PreflightBuildException {
    }
}
