/*
 * Runs accurev show with -a for workspaces and parses the XML. It returns an
 * AccurevWorkspaceHolder with one AccurevWorkspace per element named "Element", in document order.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the workspaces of all users, the removed (hidden) ones too.
 *
 * The result is an AccurevWorkspaceHolder.
 */
public class AccurevShowWorkspacesCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    public AccurevShowWorkspacesCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("show");
        commandLine.addArgument("-fix");
        commandLine.addArgument("-a");
        commandLine.addArgument("wspaces");
        Document doc = parseXml(run(commandLine));
        AccurevWorkspaceHolder result = new AccurevWorkspaceHolder();
        NodeList elements = doc.getElementsByTagName("Element");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // Each workspace keeps its name, user and hidden flag. hidden is true only for the
            // text "true" in any letter case. A missing attribute reads as "", so it gives false,
            // and a missing Name or user_name gives an empty string.
            result.addWorkspace(new AccurevWorkspace(element.getAttribute("Name"), element.getAttribute("user_name"),
                "true".equalsIgnoreCase(element.getAttribute("hidden"))));
        }
        return result;
    }
}
