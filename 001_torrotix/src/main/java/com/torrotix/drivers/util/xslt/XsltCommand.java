/*
 * Writes an HTML page next to the XML file in three steps: it parses the XML into a DOM, compiles
 * the change log stylesheet loaded from the class path, and runs the transform into the derived
 * .html file. The returned FileInfo pairs the written file with a path built from the original,
 * unresolved path string.
 */
package com.torrotix.drivers.util.xslt;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.devilfish.services.file.FileInfo;

import java.io.File;
import java.io.InputStream;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Transforms a change log XML file, where the command runs, into an HTML page beside it (same
 * name, extension .html) with the built-in change log stylesheet.
 */
public class XsltCommand extends Command {

    private static final long serialVersionUID = -1426690584290311734L;

    /**
     * Loaded with Class.getResourceAsStream, so with no leading slash it is looked up in this
     * class's package.
     */
    static final String STYLESHEET = "changelog.xsl";

    private final Path xmlPath;

    /**
     * @param xmlPath the XML file to transform
     */
    public XsltCommand(Set<String> secureValues, Path xmlPath) {
        super(secureValues);
        if (xmlPath == null) {
            throw new IllegalArgumentException("The XML path must be non-null");
        }
        this.xmlPath = xmlPath;
    }

    /**
     * @return the FileInfo of the HTML file written
     */
    @Override
    public Object execute() throws CommandException {
        File xmlFile = xmlPath.getPathFile();
        if (!xmlFile.isFile()) {
            throw new CommandException("File " + xmlFile.getAbsolutePath() + " does not exist");
        }
        String name = xmlFile.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is replaced: log.xml gives log.html and a.b.xml gives a.b.html.
        // A name with no dot, or only a leading dot such as .changes, is kept whole, giving
        // .changes.html.
        String htmlName = (dot > 0 ? name.substring(0, dot) : name) + ".html";
        File htmlFile = new File(xmlFile.getAbsoluteFile().getParentFile(), htmlName);

        println("Transforming " + xmlFile.getAbsolutePath() + " to " + htmlFile.getAbsolutePath());
        InputStream xsl = XsltCommand.class.getResourceAsStream(STYLESHEET);
        if (xsl == null) {
            throw new CommandException("Stylesheet " + STYLESHEET + " not found");
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Parsing fails, and is reported as a CommandException below, if the XML has a DOCTYPE
            // declaration.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            Document document = dbf.newDocumentBuilder().parse(xmlFile);

            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Templates templates = factory.newTemplates(new StreamSource(xsl));
            Transformer transformer = templates.newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(htmlFile));
        }
        catch (Exception e) {
            throw new CommandException("Unable to transform " + xmlFile + ": " + e.getMessage(), e);
        }
        finally {
            try {
                // The stream is closed whether the transform succeeds or fails; a failure to close
                // is ignored.
                xsl.close();
            }
            catch (java.io.IOException e) {
                // nothing more to read
            }
        }

        // The returned path keeps the directory prefix of the unresolved path string, up to its
        // last slash or backslash: out/log.xml gives out/log.html, and a bare log.xml gives
        // log.html.
        String unresolved = xmlPath.getPathStr();
        int slash = Math.max(unresolved.lastIndexOf('/'), unresolved.lastIndexOf('\\'));
        String unresolvedHtml = slash >= 0 ? unresolved.substring(0, slash + 1) + htmlName : htmlName;
        return new FileInfo(htmlFile, unresolvedHtml, false);
    }
}
