/*
 * Reads the client's form with p4 client -o and stores its Root as workspacePath and the depot
 * side of each View mapping as depotPathArray. It then reads the Server date from p4 info and
 * stores the server's UTC offset minus the JVM's as timezoneDifference, in hours. The command
 * returns itself so a later step can read all three values; timezoneDifference keeps its earlier
 * value when no offset is found.
 */
package com.torrotix.vcsdriver3.perforce;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the client spec's root and view, and the difference of the server's clock to the local
 * one.
 *
 * The result is the command itself, whose workspace path, depot paths and time zone difference
 * the step reads.
 */
public class PerforceGetClientInfoCommand extends PerforceCommand {
    private static final long serialVersionUID = 1L;

    private String[] depotPathArray;
    private double timezoneDifference;

    public PerforceGetClientInfoCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine output = newP4CommandLine("client");
        output.addArgument("-o");
        output.addArgument(client);
        String spec = run(output);
        setWorkspacePath(new VString(getFormField(spec, "Root")));

        List<String> depotPaths = new ArrayList<String>();
        boolean inView = false;
        for (String line : spec.split("\r?\n")) {
            // The View field opens on its own line and its mappings follow as tab-indented lines;
            // the next non-blank line without a tab ends the section.
            if (line.startsWith("View:")) {
                inView = true;
            }
            else if (inView && line.startsWith("\t")) {
                String mapping = line.trim();
                // A quoted mapping such as "//depot/my dir/..." "//ws/my dir/..." is cut at the
                // closing quote so its spaces survive; otherwise the first token before whitespace
                // is the depot side.
                String depotPath = mapping.startsWith("\"")
                    ? mapping.substring(1, mapping.indexOf('"', 1))
                    : mapping.split("\\s+")[0];
                // Exclusion mappings (leading -) are dropped, and overlay mappings (leading +)
                // keep their path without the sign.
                if (!depotPath.startsWith("-")) {
                    depotPaths.add(depotPath.startsWith("+") ? depotPath.substring(1) : depotPath);
                }
            }
            else if (inView && line.trim().length() > 0) {
                inView = false;
            }
        }
        setDepotPathArray(depotPaths.toArray(new String[depotPaths.size()]));

        // "Server date: 2010/01/31 12:00:00 -0800 PST"
        String serverDate = getFormField(run(newP4CommandLine("info")), "Server date");
        if (serverDate != null) {
            Matcher m = Pattern.compile("([+-])(\\d\\d)(\\d\\d)").matcher(serverDate);
            if (m.find()) {
                // Example: -0800 gives 8 + 0/60 = 8, then -8. With a local offset of +1 the
                // difference is -9 hours, which toP4Date adds to local times.
                double serverOffset = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0;
                if ("-".equals(m.group(1))) {
                    serverOffset = -serverOffset;
                }
                // The local offset is taken for the current moment, daylight saving included, so
                // the difference can change between runs across a switch.
                double localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
                setTimezoneDifference(serverOffset - localOffset);
            }
        }
        println("Root: " + workspacePath + ", view: " + depotPaths + ", server clock offset: " + timezoneDifference + "h");
        return this;
    }

    public String[] getDepotPathArray() {
        return depotPathArray;
    }

    public void setDepotPathArray(String[] depotPathArray) {
        this.depotPathArray = depotPathArray;
    }

    public double getTimezoneDifference() {
        return timezoneDifference;
    }

    public void setTimezoneDifference(double timezoneDifference) {
        this.timezoneDifference = timezoneDifference;
    }
}
