/*
 * Reverses a release: a released version is set to not released and the current unit of work is
 * committed, while an unreleased one only logs a warning. Any failure, including a null version or
 * a failed commit, is logged and rethrown as CommandException wrapping the original exception. The
 * method returns null whenever it does not throw.
 */
package com.torrotix.anthill3.command.version;

import com.torrotix.anthill3.domain.version.Version;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Marks a released version as not released and commits the current unit of work.
 */
public class UnReleaseVersionCommand extends Command {
    
    private static final Logger log = Logger.getLogger(UnReleaseVersionCommand.class.getName());
    private static final long serialVersionUID = 493467730789643612L;

    Version version = null;
    
    public UnReleaseVersionCommand(Set<String> secureValues, Version version) {
        super(secureValues);
        this.version = version;
    }
    
    
    @Override
    public Object execute() throws CommandException {
        try {
            // This method does not restore the flag cleared below if the commit throws.
            if (version.isReleased()) {
                version.setReleased(false);
                UnitOfWork.getCurrent().commit();
            }
            else {
                log.warn("version " + version.getVersionStr() + " was not released yet");
            }
        } 
        catch (Exception e) {
            log.error(e.getMessage());
            throw new CommandException(e.getMessage(), e);
        } 
        return null;
    }
}
