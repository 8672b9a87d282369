/*
 * Collects NUnit XML result files and turns them into one NUnitReport. generate first builds a DOM
 * parser and lists the files in the report directory that match the publisher's include and
 * exclude patterns. It then parses each file and unmarshals the suites under its root element into
 * one list, which it wraps in the report. Any parse or IO failure stops the whole run and is
 * rethrown as ReportGenerationException naming the file being read.
 */
package com.torrotix.anthill3.domain.report.nunit;

import com.torrotix.anthill3.domain.publisher.artifact.report.nunit.NUnitReportPublisher;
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

public class NUnitReportGenerator extends AbstractIntegrationReportGenerator<NUnitReportPublisher> {

    /**
     * The publisher must be set here because generate reads its include and exclude patterns.
     */
    public NUnitReportGenerator(NUnitReportPublisher publisher) {
        setReportPublisher(publisher);
    }

    @Override
    public NUnitReport generate()
        throws ReportGenerationException {
        
        DocumentBuilder docBuilder = null;
        NUnitReport report = null;
        
        // set up the document builder
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // avoid resolving external entities (such as DTDs) named in the report documents
            docBuilder = factory.newDocumentBuilder();
            docBuilder.setEntityResolver(
                new EntityResolver() {
                    
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Every external entity is answered with a document holding only an XML
                        // declaration, so parsing never loads an outside DTD and a DOCTYPE line
                        // does not stop the parse.
                        return new InputSource(new ByteArrayInputStream(
                                "<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                    }
                }
            );
        }
        catch (ParserConfigurationException e) {
            throw new ReportGenerationException("Could not build NUnit Report.", e);
        }

        // One unmarshaller serves every file, since it keeps no per-file state of its own.
        NUnitSuiteXMLUnmarshaller unmarshaler = new NUnitSuiteXMLUnmarshaller();

        // Declared outside the loop so the catch blocks can name the file that was being read when
        // the failure happened.
        String filename = null;
        
        try {

            // Build list of xml nunit files from published directories
            String[] fileNameArray = FileUtils.getFileArray(
                    getDirectoryContainingReportFiles(), 
                    getReportPublisher().getIncludePatternStringArray(), 
                    getReportPublisher().getExcludePatternStringArray());
    
            List<NUnitSuiteResult> suiteList = new ArrayList<NUnitSuiteResult>();
            
            // Loop through all of the xml report files found looking for nunit suites
            for (int i = 0; i < fileNameArray.length; i++) {
                filename = fileNameArray[i];
                
                // parse the report file
                Document document = docBuilder.parse(new File(getDirectoryContainingReportFiles(), filename));
    
                Element element = document.getDocumentElement();

                // unmarshal the nunit suite
                Collections.addAll(suiteList, unmarshaler.unmarshal(element));
            }
            NUnitSuiteResult[] suiteArray = new NUnitSuiteResult[suiteList.size()];
            suiteList.toArray(suiteArray);
            report = new NUnitReport(suiteArray);
        }
        catch (IOException ioe) {
            throw new ReportGenerationException(
                    "IO exception on xml file: " + filename, ioe);
        }
        catch (SAXException saxe) {
            throw new ReportGenerationException(
                    "Could not parse xml file: " + filename, saxe);
        }

        return report;
    }
}
