/*
 * Runs accurev show -fx streams and parses the XML. It collects one AccurevStream per stream
 * element into an AccurevStreamHolder, in document order, and execute returns that holder.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the streams of the depot.
 *
 * The result is an AccurevStreamHolder.
 */
public class AccurevShowStreamsCommand extends AccurevCommand {
    private static final long serialVersionUID = 1L;

    public AccurevShowStreamsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newAccurevCommandLine("show");
        commandLine.addArgument("-fx");
        commandLine.addArgument("streams");
        Document doc = parseXml(run(commandLine));
        AccurevStreamHolder result = new AccurevStreamHolder();
        NodeList streams = doc.getElementsByTagName("stream");
        for (int i = 0; i < streams.getLength(); i++) {
            // Only the name attribute is kept. A stream element without one gives a stream named
            // "", and output with no stream elements gives an empty holder.
            result.addStream(new AccurevStream(((Element) streams.item(i)).getAttribute("name")));
        }
        return result;
    }
}
