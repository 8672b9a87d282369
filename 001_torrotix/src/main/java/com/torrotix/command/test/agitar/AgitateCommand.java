/*
 * Builds the agitator "agitate" invocation: each setter writes one option or flag into the option
 * map that AgitarCommand turns into the command line after the action.
 */
package com.torrotix.command.test.agitar;

import java.util.Set;

/**
 * Agitates the classes of an Agitar project (action "agitate").
 */
public class AgitateCommand extends AgitarCommand {

    private static final long serialVersionUID = -6940376526510290458L;

    public AgitateCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getAction() {
        return "agitate";
    }

    public void setBaseCheckpoint(String baseCheckpoint) {
        setOption("baseCheckpoint", baseCheckpoint);
    }

    public void setMergeCovInfo(boolean mergeCovInfo) {
        setFlag("mergeCovInfo", mergeCovInfo);
    }

    public void setReachTimeLimit(boolean reachTimeLimit) {
        setFlag("reachTimeLimit", reachTimeLimit);
    }

    /**
     * A null level clears the option; otherwise its text is used, so 3 gives "-solvingLevel 3".
     */
    public void setSolvingLevel(Integer solvingLevel) {
        setOption("solvingLevel", solvingLevel);
    }

    /**
     * @param timeout the agitation time limit; 0 or less for none
     */
    public void setTimeout(int timeout) {
        // 300 gives "-timeout 300", while 0 or -5 clears any timeout set before.
        setOption("timeout", timeout > 0 ? Integer.valueOf(timeout) : null);
    }
}
