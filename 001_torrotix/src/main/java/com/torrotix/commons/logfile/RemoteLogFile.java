/*
 * Reads the log of a command that is still running on a remote agent, addressed by the agent, the
 * command's receipt and a path relative to it. Each line-count or line-range request builds a new
 * AgentRemoteControl for the agent and forwards the receipt and the relative path. Remote-service
 * and class-loading failures are logged and rethrown as IOExceptions. This class offers no streams
 * and no post-processing lines of interest, and close has nothing to release.
 */
package com.torrotix.commons.logfile;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.services.agent.AgentRemoteControl;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.command.CommandReceipt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RemoteLogFile extends AbstractLogFile {
    
    /*
     * Members
     */
    
    public static final Logger log = Logger.getLogger(RemoteLogFile.class);
    
    private Agent agent;
    private CommandReceipt receipt;
    private File relFile;
    
    /*
     * Methods
     */
    
    public RemoteLogFile(Agent agent, CommandReceipt receipt, String relPath) {
        this(agent, receipt, new File(relPath));
    }
    
    /**
     * All three arguments are required, and the file must be relative because it is sent to the
     * agent together with the receipt. Any violation throws IllegalArgumentException before a
     * field is set.
     */
    public RemoteLogFile(Agent agent, CommandReceipt receipt, File relFile) {
        super();
        
        if (agent == null) {
            throw new IllegalArgumentException("The parameter agent must be non-null.");
        }
        if (receipt == null) {
            throw new IllegalArgumentException("The parameter receipt must be non-null.");
        }
        if (relFile == null) {
            throw new IllegalArgumentException("The parameter relFile must be non-null.");
        }
        if (relFile.isAbsolute()) {
            throw new IllegalArgumentException("The parameter relFile must be a relative file.");
        }
        
        this.agent = agent;
        this.receipt = receipt;
        this.relFile = relFile;
    }
    
    public void close() throws IOException {
        return;
    }

    public long getLineCount() throws IOException {
        // A new AgentRemoteControl is built on every call, so this class reuses nothing from
        // earlier requests.
        AgentRemoteControl remote = new AgentRemoteControl(this.agent);
        try {
            return remote.getILogFileLineCount(this.receipt, this.relFile);
        }
        catch (InternalServiceException e) {
            log.error(e.getMessage(), e);
            // The IOException carries only the cause's message; the full stack trace survives only
            // in the error log.
            throw new IOException("Unable to get line count from remote log file: " + e.getMessage());
        }
        catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new IOException("Unable to get line count from remote log file: " + e.getMessage());
        }
    }

    public boolean isEmpty() throws IOException {
        // The line count is requested only when the readable flag is set, so an unreadable file
        // costs no remote call.
        return (!isReadable() || this.getLineCount() <= 0);
    }

    public List<Integer> getPostProcessingLinesOfInterest() throws IOException {
        // A new empty list is returned on each call, so a caller may change it without affecting
        // later calls.
        return new ArrayList<Integer>();
    }
    
    public String getLines(long lineStart, long lineEnd) throws IOException  {
        AgentRemoteControl remote = new AgentRemoteControl(this.agent);
        try {
            return remote.getILogFileLines(this.receipt, this.relFile, lineStart, lineEnd);
        }
        catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new IOException("Unable to get lines  from remote log file: " 
                    + e.getMessage());
        }
        catch (InternalServiceException e) {
            log.error(e.getMessage(), e);
            throw new IOException("Unable to get lines from remote log file: " 
                    + e.getMessage());
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    public InputStream getInputStream() throws IOException {
        // Both streams are null: remote content is read only through getLineCount and getLines.
        return null;
    }
}
