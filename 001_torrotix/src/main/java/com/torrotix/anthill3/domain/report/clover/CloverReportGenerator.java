/*
 * Turns the Clover XML files that the publisher selects into one CloverReport. generate lists the
 * matching file names under the report directory, parses each with a single DocumentBuilder from
 * newDocumentBuilder, and passes each root element to unmarshal. unmarshal checks for a coverage
 * root with a project child and reads the project and package counts through Metrics.unmarshal.
 * Results keep the order of the file list, and any read, parse or number error ends the whole run
 * with a ReportGenerationException naming the current file.
 */
package com.torrotix.anthill3.domain.report.clover;

import com.torrotix.anthill3.domain.publisher.artifact.report.clover.CloverReportPublisher;
import com.torrotix.anthill3.domain.report.AbstractIntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.xml.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds one CloverReport from every Clover XML file in the report directory that matches the
 * publisher's include patterns and none of its exclude patterns. Each file gives one result: the
 * project of its "coverage" root with the project metrics and the metrics of each package.
 */
public class CloverReportGenerator extends AbstractIntegrationReportGenerator<CloverReportPublisher> {

    /**
     * Stores the publisher whose include and exclude patterns generate reads each time it runs.
     */
    public CloverReportGenerator(CloverReportPublisher publisher) {
        setReportPublisher(publisher);
    }

    public CloverReport generate() throws ReportGenerationException {
        // Declared outside the try so the catch blocks can name the file being read; it stays null
        // if a failure comes before the first file is taken.
        String filename = null;
        try {
            String[] fileNameArray = FileUtils.getFileArray(
                getDirectoryContainingReportFiles(),
                getReportPublisher().getIncludePatternStringArray(),
                getReportPublisher().getExcludePatternStringArray());
            
            // Built once and reused for each file in turn.
            DocumentBuilder docBuilder = newDocumentBuilder();
            List<CloverResult> results = new ArrayList<CloverResult>();
            for (int i = 0; i < fileNameArray.length; i++) {
                filename = fileNameArray[i];
                // The listed names are relative to the report directory, so each one is resolved
                // against it again here.
                Document document = docBuilder.parse(new File(getDirectoryContainingReportFiles(), filename));
                // A ReportGenerationException from unmarshal is not caught below and passes out
                // unchanged, stopping the run at the first bad file.
                results.add(unmarshal(filename, document.getDocumentElement()));
            }
            return new CloverReport(results.toArray(new CloverResult[results.size()]));
        }
        catch (IOException e) {
            throw new ReportGenerationException("IO exception on xml file: " + filename, e);
        }
        catch (SAXException e) {
            throw new ReportGenerationException("Could not parse xml file: " + filename, e);
        }
        catch (NumberFormatException e) {
            throw new ReportGenerationException("Invalid metrics in xml file: " + filename, e);
        }
    }

    /**
     * @return a parser that reads no external entity, so no DTD is fetched
     */
    static DocumentBuilder newDocumentBuilder() throws ReportGenerationException {
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every DTD or external entity that a file names resolves to an empty input,
                    // so parsing opens no file or URL for it.
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            return docBuilder;
        }
        catch (ParserConfigurationException e) {
            // A parser that cannot be configured is reported in the same checked exception type
            // that generate throws.
            throw new ReportGenerationException("Could not build Clover report.", e);
        }
    }

    /**
     * Reads the result of one report from its "coverage" root element.
     */
    static CloverResult unmarshal(String filename, Element coverageElement) 
    throws ReportGenerationException {
        // The tag check is exact and case-sensitive, so a root named "Coverage", or a file from
        // another tool, is refused before any metrics are read.
        if (!"coverage".equals(coverageElement.getTagName())) {
            throw new ReportGenerationException("Not a Clover coverage report: " + filename);
        }
        Element projectElement = DOMUtils.getFirstChild(coverageElement, "project");
        if (projectElement == null) {
            throw new ReportGenerationException("No project in Clover coverage report: " + filename);
        }
        
        List<CloverPackage> packages = new ArrayList<CloverPackage>();
        // Packages keep document order; if getFirstChild yields null for a package without a
        // metrics element, Metrics.unmarshal returns all-zero counts and null ratios.
        for (Element packageElement : DOMUtils.getChildElementArray(projectElement, "package")) {
            packages.add(new CloverPackage(packageElement.getAttribute("name"),
                    Metrics.unmarshal(DOMUtils.getFirstChild(packageElement, "metrics"))));
        }
        
        // DOM getAttribute returns an empty string for an absent name, so a nameless project gets
        // "" rather than null.
        Project project = new Project(projectElement.getAttribute("name"),
                Metrics.unmarshal(DOMUtils.getFirstChild(projectElement, "metrics")),
                packages.toArray(new CloverPackage[packages.size()]));
        // Coverage wraps just this project, so each file gives exactly one project.
        return new CloverResult(filename, new Coverage(project));
    }
}
