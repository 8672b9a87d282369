/*
 * Builds a coverage report from a single Emma XML file. The caller first sets the file with
 * setReportFile, then calls generate. That method parses the file with a fresh DOM builder and
 * passes the root element to EmmaSummaryXMLUnmarshaller. It then wraps the resulting summary in an
 * EmmaReport. Parser setup, I/O and parse failures all come back as ReportGenerationException.
 */
package com.torrotix.anthill3.domain.report.emma;

import com.torrotix.anthill3.domain.report.IntegrationReport;
import com.torrotix.anthill3.domain.report.IntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.anthill3.domain.report.coverage.CoverageReport;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EmmaReportGenerator implements IntegrationReportGenerator {

    /**
     * Package-private and null until setReportFile is called, so generate cannot run before then.
     */
    File reportFile = null;
   
    public void setReportFile(File file) {
        reportFile = file;
    }
    
    public File getReportFile() {
        return reportFile;
    }
    
    public IntegrationReport generate() throws ReportGenerationException {
        // A missing or unset file raises the unchecked IllegalStateException, not
        // ReportGenerationException, so callers catching only the checked type will not see it;
        // when unset, the message shows null.
        if (reportFile == null || !reportFile.exists()) {
            throw new IllegalStateException("Emma Report file does not exist: " + reportFile);
        }
        
        DocumentBuilder docBuilder = null; 
        CoverageReport report = null;
        CoverageSummary summary = null;
        
        try {
            // Get document builder, creates a new instance
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A new factory and builder are made on every call, so nothing parsed by one generate
            // call carries into the next.
            docBuilder = factory.newDocumentBuilder();

            // Override behavior of parsing the XML to ignores any DTDs.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Each DTD or external entity reference resolves to a stream holding only an
                    // XML declaration, so the parser never opens the referenced resource.
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });
        }
        catch (ParserConfigurationException e) {
            throw new ReportGenerationException("Could not build Emma Report.", e);
        }
        
        try {
            // parse the xml report file
            Document document = docBuilder.parse(reportFile);
            Element element = document.getDocumentElement();
            
            // transform document into java object.
            EmmaSummaryXMLUnmarshaller unmarshaller = new EmmaSummaryXMLUnmarshaller();
            // The unmarshaller returns null when the root tag is not report (case ignored), so a
            // file with another root still yields a report, but one whose summary is null.
            summary = unmarshaller.unmarshal(element);
            
            // create emma report object
            report = new EmmaReport(summary);
        }
        catch (IOException ioe) {
            // The file appears in the message so the caller can tell which report failed.
            throw new ReportGenerationException("IO exception on report file: " + reportFile, ioe);
        }
        catch (SAXException saxe) {
            throw new ReportGenerationException("Could not parse report file: " + reportFile, saxe);
        }
        
        return report;
    }
    
}
