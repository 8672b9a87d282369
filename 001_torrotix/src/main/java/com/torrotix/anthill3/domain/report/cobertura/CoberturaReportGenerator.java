package com.torrotix.anthill3.domain.report.cobertura;

import com.torrotix.anthill3.domain.report.IntegrationReport;
import com.torrotix.anthill3.domain.report.IntegrationReportGenerator;
import com.torrotix.anthill3.domain.report.ReportGenerationException;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummary;
import com.torrotix.anthill3.domain.report.coverage.CoverageSummaryGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds a CoberturaReport from a Cobertura coverage XML file: the root "coverage" element gives
 * the overall line and branch rates, and each "package" element a group with its line rate,
 * branch rate and complexity. Rates are ratios from 0 to 1, as Cobertura writes them.
 */
public class CoberturaReportGenerator implements IntegrationReportGenerator {

    private File reportFile = null;

    public CoberturaReportGenerator() {
    }

    public File getReportFile() {
        return reportFile;
    }

    /**
     * @param reportFile the Cobertura coverage XML file to read
     */
    public void setReportFile(File reportFile) {
        this.reportFile = reportFile;
    }

    public IntegrationReport generate() throws ReportGenerationException {
        if (reportFile == null) {
            throw new ReportGenerationException("No Cobertura report file given");
        }
        
        Document document;
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Cobertura reports name a DTD on the web; every external entity resolves to nothing
            // so no file or URL is read.
            docBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new ByteArrayInputStream(new byte[0]));
                }
            });
            document = docBuilder.parse(reportFile);
        }
        catch (ParserConfigurationException e) {
            throw new ReportGenerationException("Could not build Cobertura report.", e);
        }
        catch (IOException e) {
            throw new ReportGenerationException("IO exception on xml file: " + reportFile, e);
        }
        catch (SAXException e) {
            throw new ReportGenerationException("Could not parse xml file: " + reportFile, e);
        }
        
        Element root = document.getDocumentElement();
        if (!"coverage".equals(root.getTagName())) {
            throw new ReportGenerationException("Not a Cobertura coverage report: " + reportFile);
        }
        
        CoverageSummary summary = new CoverageSummary();
        summary.setLinePercentage(parseDouble(root, "line-rate"));
        summary.setBranchPercentage(parseDouble(root, "branch-rate"));
        
        NodeList packages = root.getElementsByTagName("package");
        for (int i = 0; i < packages.getLength(); i++) {
            Element packageElement = (Element) packages.item(i);
            CoverageSummaryGroup group = new CoverageSummaryGroup();
            group.setGroupName(packageElement.getAttribute("name"));
            group.setLinePercentage(parseDouble(packageElement, "line-rate"));
            group.setBranchPercentage(parseDouble(packageElement, "branch-rate"));
            group.setComplexity(parseDouble(packageElement, "complexity"));
            summary.addGroup(group);
        }
        
        return new CoberturaReport(summary);
    }

    /**
     * A missing attribute reads as 0. Cobertura writes "NaN" for a complexity it could not
     * compute, which also reads as 0.
     */
    private double parseDouble(Element element, String attribute) throws ReportGenerationException {
        String value = element.getAttribute(attribute).trim();
        double result = 0.0;
        if (value.length() > 0) {
            try {
                result = Double.parseDouble(value);
            }
            catch (NumberFormatException e) {
                throw new ReportGenerationException("Invalid " + attribute + " '" + value 
                        + "' in Cobertura report " + reportFile, e);
            }
            if (Double.isNaN(result)) {
                result = 0.0;
            }
        }
        return result;
    }
}
