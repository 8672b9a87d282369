/*
 * Turns every result XML file selected by the publisher's include and exclude patterns into a
 * QuickTestProReport. generate first builds one DocumentBuilder whose entity resolver stops
 * external entities from loading. It then lists the matching files in the report directory, parses
 * each into a DOM and hands the root element to QuickTestProXMLUnmarshaller, collecting results in
 * the order the file names were returned. One unreadable or malformed file stops the whole run
 * with a ReportGenerationException.
 */
package com.torrotix.anthill3.domain.report.qtp;

import com.torrotix.anthill3.domain.publisher.artifact.report.qtp.QuickTestProReportPublisher;
import com.torrotix.anthill3.domain.report.AbstractIntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The QuickTestProReportGenerator builds a QuickTestProReport by parsing the
 * QuickTest Pro result XML files matched by the publisher's include and exclude patterns.
 */
public class QuickTestProReportGenerator extends AbstractIntegrationReportGenerator<QuickTestProReportPublisher> {
    // **********************************************************************
    // Constants
    // **********************************************************************

    private static final Logger log = Logger.getLogger(QuickTestProReportGenerator.class);
    
    
    /**
     * generate later reads the include and exclude patterns from the publisher stored here.
     */
    public QuickTestProReportGenerator(QuickTestProReportPublisher publisher) {
        setReportPublisher(publisher);
    }
    
    public QuickTestProReport generate() throws ReportGenerationException {
        DocumentBuilder docBuilder = null;
        QuickTestProReport report = null;
        // Kept across the loop so the exception messages name the file being read; it stays null
        // if the failure comes before the first file.
        String filename = null;
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            docBuilder = factory.newDocumentBuilder();
            // resolve every external entity to an empty document instead of loading it
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning a bare XML declaration gives the parser an empty entity, so
                    // documents that reference a DTD still parse without reading the DTD file.
                    return new InputSource(new ByteArrayInputStream(
                        "<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });

        }
        catch (ParserConfigurationException e) {
            // A configuration failure is wrapped so that callers only have to handle
            // ReportGenerationException.
            throw new ReportGenerationException("Could not build QTP Report.", e);
        }

        try {
            // find the files which match the patterns
            String[] fileNameArray = FileUtils.getFileArray(getDirectoryContainingReportFiles(), 
                getReportPublisher().getIncludePatternStringArray(), getReportPublisher().getExcludePatternStringArray());
            
            
            // process each file with the parser
            List reportXMLList = new ArrayList();
            // With no matching files the loop is skipped and the report holds an empty array,
            // whose summary has every count at zero.
            for (int i = 0; i < fileNameArray.length; i++) {
                
                log.debug("processing file: " + fileNameArray[i]);
                
                filename = fileNameArray[i];
                // One builder is reused for every file; each name is resolved relative to the
                // report directory.
                Document document = docBuilder.parse(new File(getDirectoryContainingReportFiles(), filename));
                Element element = document.getDocumentElement();
                
                reportXMLList.add(QuickTestProXMLUnmarshaller.unmarshal(element));
                log.debug("added new report result");
            }
            
            QuickTestProResult[] results = new QuickTestProResult[reportXMLList.size()];
            reportXMLList.toArray(results);
            report = new QuickTestProReport(results);
        }
        catch (IOException ioe) {
            // Any exception ends generation: results parsed from earlier files are dropped and no
            // partial report is returned.
            throw new ReportGenerationException("IO exception on xml file: " + filename, ioe);
        }
        catch (SAXException saxe) {
            throw new ReportGenerationException("Could not parse xml file: " + filename, saxe);
        }
        
        return report;
    }
}
