package com.torrotix.devilfish.services.command;

import com.torrotix.command.Command;

import java.io.Serializable;
import java.util.UUID;

/**
 * A command to run through the command service, with how its output is kept.
 */
public class CommandRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    private final Command command;

    private boolean combineStdOutAndErr = false;

    public CommandRequest(Command command) {
        if (command == null) {
            throw new NullPointerException("command");
        }
        this.command = command;
    }

    /**
     * @return the id of this request, which the handle of its execution carries
     */
    public String getId() {
        return id;
    }

    public Command getCommand() {
        return command;
    }

    public boolean isCombineStdOutAndErr() {
        return combineStdOutAndErr;
    }

    /**
     * @param combineStdOutAndErr whether the standard error goes to the log of the standard out
     */
    public void setCombineStdOutAndErr(boolean combineStdOutAndErr) {
        this.combineStdOutAndErr = combineStdOutAndErr;
    }
}
