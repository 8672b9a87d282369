/*
 * Collects JUnit XML result files from a directory and merges their suites into one JUnitReport.
 * The publisher given to the constructor supplies include and exclude patterns, and the inherited
 * getDirectoryContainingReportFiles supplies the base directory. generate makes one DOM builder
 * and reuses it for every matched file. It passes each root element to JUnitSuiteXMLUnmarshaller
 * and appends the returned suites in file order. Parser setup, I/O and parse errors become
 * ReportGenerationException.
 */
package com.torrotix.anthill3.domain.report.junit;

import com.torrotix.anthill3.domain.publisher.artifact.report.JUnitReportPublisher;
import com.torrotix.anthill3.domain.report.AbstractIntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JUnitReportGenerator extends AbstractIntegrationReportGenerator<JUnitReportPublisher> {
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    /**
     * Constructor 
     */
    public JUnitReportGenerator(JUnitReportPublisher publisher) {
        setReportPublisher(publisher);
    }
    
    public JUnitReport generate() throws ReportGenerationException {
        DocumentBuilder docBuilder = null; 
        JUnitReport report = null;
        String[] fileNameArray = null;
        // Tracks the file now being parsed so error messages can name it; it is still null if the
        // failure comes before the first file.
        String filename = null;
        
        try {
            // Finds all the JUnit XML files in the report directory.
            // Then run through each of them, and transform the XML into the JUnit
            // report object
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            docBuilder = factory.newDocumentBuilder();
        
            // Override behavior of parsing the XML to ignores any DTDs.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every DTD or external entity reference resolves to a bare XML declaration,
                    // so referenced resources are never fetched.
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });
        }
        catch (ParserConfigurationException pce) {
            throw new ReportGenerationException("Could not build JUnit Report.", pce);
        }
        
        try {
            
            // The names returned here are joined to the report directory again when parsed, so
            // they are treated as relative to it.
            fileNameArray = FileUtils.getFileArray (
                getDirectoryContainingReportFiles(), 
                getReportPublisher().getIncludePatternStringArray(), 
                getReportPublisher().getExcludePatternStringArray());
            
            List<JUnitSuiteResult> suiteList = new ArrayList<JUnitSuiteResult>();
            
            for (int i = 0; i < fileNameArray.length; i++) {
                filename = fileNameArray[i];
                // The one builder is reused file after file; it is local to this call.
                Document document = docBuilder.parse(new File(getDirectoryContainingReportFiles(), filename));
                Element element = document.getDocumentElement();
                
                // A testsuites root can add several suites, while any other root adds exactly one.
                // A malformed time attribute makes the unmarshaller throw a RuntimeException,
                // which passes through the catch blocks below uncaught.
                Collections.addAll(suiteList, JUnitSuiteXMLUnmarshaller.unmarshal(element));
            }

            // With no matching files the array is empty, and the summary then reports zero tests
            // and a success value of 0.
            JUnitSuiteResult[] suiteArray = new JUnitSuiteResult[suiteList.size()];
            suiteList.toArray(suiteArray);

            report = new JUnitReport(suiteArray);
        }
        catch (IOException ioe) {
            throw new ReportGenerationException("IO exception on xml file: " + filename, ioe);
        }
        catch (SAXException saxe) {
            throw new ReportGenerationException("Could not parse xml file: " + filename, saxe);
        }
        
        return report;
    }
}
