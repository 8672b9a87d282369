/*
 * Moves one baseline to a lifecycle status with a single dmcli ABL command, then prints what dmcli
 * reported and returns null.
 */
package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Actions the baseline to the status (lifecycle state).
 */
public class DimensionsActionBaselineCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    private String baseline;
    private String status;

    public DimensionsActionBaselineCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // Both values are required before dmcli starts; a null and an empty string fail alike.
        if (baseline == null || baseline.length() == 0 || status == null || status.length() == 0) {
            throw new CommandException("A baseline and a status are required");
        }
        // Adds the product prefix unless no product is set or the baseline already names one:
        // product "P" with baseline "BL1" gives "P:BL1", while "Q:BL1" stays as given.
        String spec = productId == null || productId.length() == 0 || baseline.contains(":")
            ? baseline : productId + ":" + baseline;
        println(runDmcli("ABL \"" + spec + "\" /STATUS=\"" + status + "\"", getWorkDirFile()));
        return null;
    }

    public void setBaseline(String baseline) {
        this.baseline = baseline;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
