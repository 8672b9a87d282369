/*
 * Builds a CppUnitReport from every CppUnit XML file in the publisher's report directory that its
 * include and exclude patterns select. One DOM parser is configured first and reused for each
 * file. Each document root goes to CppUnitReportXmlUnmarshaller twice, once for its suite results
 * and once for its totals. Suites from all files are joined into one array, and the totals are
 * summed into a CppUnitTestSummary with a success ratio. Parser setup, I/O and parse errors are
 * rethrown as ReportGenerationException.
 */
package com.torrotix.anthill3.domain.report.cppunit;

import com.torrotix.anthill3.domain.publisher.artifact.report.cppunit.CppUnitReportPublisher;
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

/**
 * Takes output files from cppunit and creates a report for viewing
 */
public class CppUnitReportGenerator 
    extends AbstractIntegrationReportGenerator<CppUnitReportPublisher> { 
    
    /** 
     * Constructor 
     * 
     * @param publisher
     */
    public CppUnitReportGenerator(CppUnitReportPublisher publisher) { 
        // The publisher supplies the include and exclude patterns that generate uses to pick
        // files.
        setReportPublisher(publisher); 
    } 

    /** 
     * Generates a report from xml files 
     * that will get analyzed and parsed.
     * 
     * @return CppUnitReport 
     * @throws ReportGenerationException 
     */
    public CppUnitReport generate() 
        throws ReportGenerationException { 
        
        DocumentBuilder docBuilder = null; 
        
        CppUnitReport report = null; 
        // A parser configuration failure aborts the report before any file is read.
        try { 
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    
            docBuilder = factory.newDocumentBuilder(); 
            // external DTDs and entities resolve to an empty document
            docBuilder.setEntityResolver(new EntityResolver() {
                // Returning a source here means the parser uses it instead of opening the file or
                // URL named by a DOCTYPE.
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                }
            });

        } catch (ParserConfigurationException e) { 
            throw new ReportGenerationException("Could not build JUnit Report.",e); 
        } 
        
        // Declared outside the try so both catch blocks can name the file being parsed when the
        // error occurred.
        String filename = null; 
        try { 
            // The names are relative, which is why each one is resolved against the same directory
            // again before parsing.
            String[] fileNameArray = 
                FileUtils.getFileArray(getDirectoryContainingReportFiles(), 
                                       getReportPublisher().getIncludePatternStringArray(), 
                                       getReportPublisher().getExcludePatternStringArray()); 
            
            //go through all the files and aggregate them into suites 
            //this goes through the report file by file, deals with different number of suites etc. 
            List<CppUnitSuiteResult> suiteList = new ArrayList<CppUnitSuiteResult>();
            // Running totals across all files, filled from each file's Statistics element rather
            // than from counting test entries.
            int tests = 0;
            int errors = 0;
            int failures = 0;
            int passingTests = 0;
            
            // If no file matches, the report has no suites and an all-zero summary with a ratio of
            // 0.0.
            for (int i = 0; i < fileNameArray.length; i++) {
                filename = fileNameArray[i]; 
                Document document = docBuilder.parse(new File(getDirectoryContainingReportFiles(), filename)); 
                Element element = document.getDocumentElement();
                
                // unmarshall the suites and add the list to our list
                Collections.addAll(suiteList, CppUnitReportXmlUnmarshaller.unmarshalSuiteResults(element));
                
                // unmarshall the totals and add them to our totals
                CppUnitReportXmlUnmarshaller.CppUnitStatistics stats = CppUnitReportXmlUnmarshaller.unmarshallStatistics(element); 
                // stats is null when the root element is not TestRun; such a file adds nothing to
                // the totals and no suites.
                if (stats != null) {
                    tests += stats.tests;
                    errors += stats.errors;
                    failures += stats.failures;
                    // Passing tests are Tests minus FailuresTotal; for example, 10 tests with
                    // FailuresTotal 3 add 7.
                    passingTests += stats.tests - stats.failuresTotal;
                }
            }
            
            // Suites keep file order, and within a file they follow the unmarshaller's map order.
            CppUnitSuiteResult[] suiteArray = new CppUnitSuiteResult[suiteList.size()];
            suiteList.toArray(suiteArray);
            report = new CppUnitReport(suiteArray); 
            
            CppUnitTestSummary summary = new CppUnitTestSummary();
            summary.setErrors(errors);
            summary.setFailures(failures);
            summary.setPassingTests(passingTests);
            summary.setTests(tests);
            // This is a ratio, not a percentage: files with 10/3 and 5/0 give 12 passing of 15, so
            // 0.8. The check avoids dividing by zero.
            summary.setSuccessPercentage(tests > 0 ? (double)passingTests / tests : 0.0);
            
            report.setTestSummary(summary); 
            
        } catch (IOException ioe) { 
            // filename is still null if this fails before the first file is read.
            throw new ReportGenerationException("IO exception on xml file: "+filename,ioe); 
        } catch (SAXException saxe) { 
            throw new ReportGenerationException("Could not parse xml file: "+filename,saxe); 
        } 
        

        return report; 
    } 
}
