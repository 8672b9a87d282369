/*
 * Reads a client form with p4 client -o, seeded from a template when one is named, points its Root
 * at the workspace path, and writes it back with p4 client -i, so the same run creates or updates
 * the spec. When no workspace path was set, the Root of the form is read into workspacePath, so
 * the caller can take it from the returned command.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.Set;
import java.util.regex.Matcher;

/**
 * Creates (or updates) the client spec of the given name from the template, rooted at the
 * workspace path.
 *
 * The result is the command itself, whose workspace path the step reads.
 */
public class PerforceCreateClientspecCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private String clientspecNameScript;
    private String templateName;

    public PerforceCreateClientspecCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The name set through setClientspecNameScript wins when it is not empty; the client
        // setting is the fallback.
        String name = clientspecNameScript != null && clientspecNameScript.length() > 0 ? clientspecNameScript : client;
        if (name == null || name.length() == 0) {
            throw new CommandException("No client spec name given");
        }
        CommandLine output = newP4CommandLine("client");
        output.addArgument("-o");
        if (templateName != null && templateName.length() > 0) {
            output.addArgument("-t", templateName);
        }
        output.addArgument(name);
        String spec = run(output);
        if (workspacePath != null && !workspacePath.isEmpty()) {
            // Only the first Root line is replaced. quoteReplacement stops backslashes and dollar
            // signs in a path from being read as group references by replaceFirst.
            spec = spec.replaceFirst("(?m)^Root:.*$", Matcher.quoteReplacement("Root:\t" + workspacePath.getResolvedStr()));
        }
        CommandLine input = newP4CommandLine("client");
        input.addArgument("-i");
        // The edited form is passed to run along with the work directory, for p4 client -i to
        // read.
        println(run(input, getWorkDirFile(), spec, true));
        if (workspacePath == null || workspacePath.isEmpty()) {
            setWorkspacePath(new VString(getFormField(spec, "Root")));
        }
        return this;
    }

    public void setClientspecNameScript(String clientspecNameScript) {
        this.clientspecNameScript = clientspecNameScript;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
