package com.torrotix.anthill3.command.preflight;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jdom.JDOMException;

/**
 * Configured through setters only, with no checks. The defaults are a null directory and host,
 * port 0, thread count 0 and no SCM.
 */
public class PreflightBuildFileRetrieveCommand extends Command {
    
    /** Serial version UID */
    private static final long serialVersionUID = 549533966136721693L;
    
    private String rootDirectory;
    private String developerMachineHost;
    private int developerMachinePort;
    private int maxThreadCount;
    private boolean useScm;
    

    /**
     * Constructor
     */
    public PreflightBuildFileRetrieveCommand(Set<String> secureValues) {
        // Only the secure values are set here. The root directory must be set before execute(), or
        // new File() throws on null.
        super(secureValues);
    }

    /**
     * @return the rootDirectory
     */
    public String getRootDirectory() {
        return rootDirectory;
    }

    /**
     * @param rootDirectory the rootDirectory to set
     */
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * @return the developerMachineHost
     */
    public String getDeveloperMachineHost() {
        return developerMachineHost;
    }

    /**
     * @param developerMachineHost the developerMachineHost to set
     */
    public void setDeveloperMachineHost(String developerMachineHost) {
        this.developerMachineHost = developerMachineHost;
    }

    /**
     * @return the developerMachinePort
     */
    public int getDeveloperMachinePort() {
        return developerMachinePort;
    }

    /**
     * @param developerMachinePort the developerMachinePort to set
     */
    public void setDeveloperMachinePort(int developerMachinePort) {
        this.developerMachinePort = developerMachinePort;
    }

    /**
     * @return the maxThreadCount
     */
    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    /**
     * @param maxThreads the maxThreadCount to set
     */
    public void setMaxThreadCount(int maxThreads) {
        // Stored without a range check; zero or negative counts are accepted.
        this.maxThreadCount = maxThreads;
    }

    /**
     * @return the useScm
     */
    public boolean isUseScm() {
        return useScm;
    }

    /**
     * @param useScm the useScm to set
     */
    public void setUseScm(boolean useScm) {
        this.useScm = useScm;
    }

    //**********************************************************************************************
    // Command methods
    //**********************************************************************************************
    
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        
        // Every exception from retrieve(), runtime ones included, becomes a CommandException with
        // the same message and cause.
        try {
            
            retrieve();
            
        }
        catch (Exception e) {
            // Wrap exceptions in CommandExceptions.
            throw new CommandException(e.getMessage(), e);
        }
        return null;
    }
    
    protected void retrieve() 
            throws IOException, JDOMException, PreflightBuildException, PreflightBuildException {
        // A null root directory throws NullPointerException here, which execute() wraps.
        File rootDir = new File(getRootDirectory());
    }

    /**
     * Hook for handling an error result. Does nothing by default.
     *
     * @param   result  The error.
     */
    protected void throwExceptionForError(Error result) throws PreflightBuildException {
    }
    
}
