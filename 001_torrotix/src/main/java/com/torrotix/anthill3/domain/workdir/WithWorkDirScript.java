package com.torrotix.anthill3.domain.workdir;

/**
 * Common accessor for step configurations that hold a WorkDirScript, whatever their concrete
 * class.
 */
public interface WithWorkDirScript {

    /**
     * Set the WorkDirScript.
     * 
     * @param workDirConfig The WorkDirScript to set.
     */
    public abstract void setWorkDirScript(WorkDirScript workDirConfig);

    /**
     * Get the WorkDirScript attached to this step configuration.
     * 
     * @return The WorkDirScript for this step configuration, <code>null</code> 
     * if no WorkDirScript is attached.
     */
    public abstract WorkDirScript getWorkDirScript();

}
