/*
 * A serializable pair that waitForCompletion returns. It joins the receipt handed out at start
 * with the result built when the command's thread finished. Both fields are fixed at construction.
 */
package com.torrotix.devilfish.services.command;

import java.io.Serializable;

/**
 * The receipt of a finished command together with its result.
 */
public class CommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CommandReceipt receipt;

    private final CommandResult result;

    public CommandInfo(CommandReceipt receipt, CommandResult result) {
        this.receipt = receipt;
        this.result = result;
    }

    public CommandReceipt getReceipt() {
        return receipt;
    }

    public CommandResult getResult() {
        return result;
    }
}
