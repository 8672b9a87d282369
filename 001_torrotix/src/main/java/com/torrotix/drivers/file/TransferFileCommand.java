package com.torrotix.drivers.file;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

/**
 * Sends one file from where the command runs (an agent) to the server: the file at the source
 * path (whose variables are resolved there) is posted to the file submission URL, to be stored as
 * the destination name in the server's destination directory.
 */
public class TransferFileCommand extends Command {

    private static final long serialVersionUID = -8049412398836570129L;

    private URL fileSubmissionUrl = null;
    private String sourcePath = null;
    private String destinationDirectory = null;
    private String destinationName = null;
    private boolean verbose = false;

    public TransferFileCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the sent file, as known where the command ran
     */
    @Override
    public Object execute() throws CommandException {
        if (fileSubmissionUrl == null) {
            throw new CommandException("No file submission URL");
        }
        if (sourcePath == null || destinationDirectory == null) {
            throw new CommandException("Both the source path and the destination directory are required");
        }
        File source = new File(VString.resolve(sourcePath));
        if (!source.isFile()) {
            throw new CommandException("File " + source.getAbsolutePath() + " does not exist");
        }
        String name = destinationName != null ? destinationName : source.getName();
        if (verbose) {
            println("Sending " + source.getAbsolutePath() + " to " + destinationDirectory
                + File.separator + name);
        }
        try {
            FileUpload.post(getHttpClientFactory().newHttpClient(), fileSubmissionUrl,
                getAuthTokenHeaderName(), getAuthToken(),
                destinationDirectory, Collections.singletonMap(name, source));
        }
        catch (IOException e) {
            throw new CommandException("Unable to send " + source + ": " + e.getMessage(), e);
        }
        return source;
    }

    public void setFileSubmissionUrl(URL fileSubmissionUrl) {
        this.fileSubmissionUrl = fileSubmissionUrl;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setDestinationDirectory(String destinationDirectory) {
        this.destinationDirectory = destinationDirectory;
    }

    /**
     * @param destinationName the name to store the file as; null keeps the source's name
     */
    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
