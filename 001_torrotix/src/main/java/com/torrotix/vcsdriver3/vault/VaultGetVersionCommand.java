/*
 * Runs VERSIONHISTORY on the repository path, up to the end date when one is set and with a row
 * limit of 1. It returns, as text, the largest all-digit version attribute among the XML items, or
 * null when no item has one.
 */
package com.torrotix.vcsdriver3.vault;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the version the repository path had at the end date.
 *
 * The result is the version number, or null when the path had none then.
 */
public class VaultGetVersionCommand extends VaultCommand {
    private static final long serialVersionUID = 1L;

    public VaultGetVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newVaultCommandLine("VERSIONHISTORY");
        if (getEndDate() != null) {
            commandLine.addArgument("-enddate", toVaultDate(getEndDate()));
        }
        commandLine.addArgument("-rowlimit", "1");
        commandLine.addArgument(getPath());
        NodeList items = parseXml(run(commandLine), "item");
        String result = null;
        long newest = -1;
        for (int i = 0; i < items.getLength(); i++) {
            String version = ((Element) items.item(i)).getAttribute("version");
            // Non-numeric versions are skipped, and newest starts at -1 so that version 0 can
            // still win; for example, items 3, x and 7 yield 7.
            if (version.matches("\\d+") && Long.parseLong(version) > newest) {
                newest = Long.parseLong(version);
                result = version;
            }
        }
        println("version: " + result);
        return result;
    }
}
