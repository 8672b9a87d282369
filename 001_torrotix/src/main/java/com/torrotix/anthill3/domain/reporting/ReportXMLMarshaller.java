/*
 * Converts a Report to and from a DOM element that holds only its two scripts. marshal builds a
 * report element with meta-data-script and report-script children, each wrapping its script in a
 * CDATA section. unmarshal reads those children back into a new Report. Name, description,
 * languages and the public flag are neither written nor read here.
 */
package com.torrotix.anthill3.domain.reporting;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshaller for Reports
 */
public class ReportXMLMarshaller extends AbstractXMLMarshaller {

    //**************************************************************************
    // Constants
    //**************************************************************************
    private static final String REPORT = "report";
    private static final String META_DATA_SCRIPT = "meta-data-script";
    private static final String REPORT_SCRIPT = "report-script";


    //**************************************************************************
    // Instance Methods
    //**************************************************************************
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        Report report = null;

        // Any object that is not a Report, including null, yields a null result rather than an
        // exception.
        if (o != null && o instanceof Report) {
            report = (Report) o;

            Element rootElement = doc.createElement(REPORT);

            Element metaDataElement = doc.createElement(META_DATA_SCRIPT);
            // The child element is added even when the script is null, just left empty, so the
            // output always has both children.
            if (report.getMetaDataScript() != null) {
                metaDataElement.appendChild(
                    doc.createCDATASection(report.getMetaDataScript()));
            }
            rootElement.appendChild(metaDataElement);

            Element reportElement = doc.createElement(REPORT_SCRIPT);
            if (report.getReportScript() != null) {
                reportElement.appendChild(
                    doc.createCDATASection(report.getReportScript()));
            }
            rootElement.appendChild(reportElement);

            result = rootElement;
        }

        return result;
    }


    //**************************************************************************
    // Demarshalling Methods
    //**************************************************************************
    /**
     * Unmarshal an XML element
     *
     * @param element the XML element to unmarshal to an object
     * @throws MarshallingException
     */
    public Object unmarshal(Element element) throws MarshallingException {
        Report result = null;
        ClassMetaData cmd = ClassMetaData.get(Report.class);
        FieldMetaData fmd = null;

        try {
            if (element != null) {
                // Built with isNew set to false, the same flag the Report(boolean) constructor
                // hands to its superclass.
                result = new Report(false);

                Element metaDataElement = DOMUtils.getFirstChild(element, META_DATA_SCRIPT);
                // A missing child is skipped, which leaves that script null on the result; a null
                // element returns null.
                if (metaDataElement != null) {
                    String metaDataScript = DOMUtils.getChildText(metaDataElement);
                    fmd = cmd.getFieldMetaData("metaDataScript");
                    // The value goes into the metaDataScript field by name through the persistence
                    // metadata, not through setMetaDataScript, so the string must match the Report
                    // field name exactly.
                    fmd.injectValue(result, metaDataScript);
                }

                Element reportElement = DOMUtils.getFirstChild(element, REPORT_SCRIPT);
                if (reportElement != null) {
                    String reportScript = DOMUtils.getChildText(reportElement);
                    fmd = cmd.getFieldMetaData("reportScript");
                    fmd.injectValue(result, reportScript);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a lookup or injection error, is wrapped so callers only ever
            // see MarshallingException.
            throw new MarshallingException(e);
        }
        

        return result;
    }


}
