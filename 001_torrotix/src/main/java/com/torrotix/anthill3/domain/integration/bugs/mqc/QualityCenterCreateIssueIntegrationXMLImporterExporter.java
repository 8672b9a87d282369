/*
 * Writes a QualityCenterCreateIssueIntegration to an export element and reads it back. doExport
 * lets the superclass build the element, then appends one text child per field: priority,
 * severity, detected-by, status, an optional detection date, project name, domain name and
 * additional parameters. doImport lets the superclass create the integration, then copies the same
 * children back through its setters. The detection date travels as text in one SimpleDateFormat
 * pattern, so export and import must keep the same format.
 */
package com.torrotix.anthill3.domain.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

public class QualityCenterCreateIssueIntegrationXMLImporterExporter
extends CreateIssueIntegrationXMLImporterExporter {

    private final static String PRIORITY = "priority";
    private final static String SEVERITY = "severity";
    private final static String DETECTED_BY = "detected-by";
    private final static String STATUS = "status";
    private final static String DETECTION_DATE = "detection-date";
    private final static String PROJECT_NAME = "project-name";
    private final static String DOMAIN_NAME = "domain-name";
    private final static String ADDITIONAL_PARAMS = "additional-params";

    /**
     * One formatter serves both directions. The month comes before the day and hours run 0 to 23.
     * The pattern holds no time zone, so formatting and parsing both use the JVM default zone.
     */
    private SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        QualityCenterCreateIssueIntegration integration = (QualityCenterCreateIssueIntegration) obj;
        Element element = super.doExport(obj, name, context);
        element.appendChild(createTextElement(context, PRIORITY, integration.getPriority()));
        element.appendChild(createTextElement(context, SEVERITY, integration.getSeverity()));
        element.appendChild(createTextElement(context, DETECTED_BY, integration.getDetectedBy()));
        element.appendChild(createTextElement(context, STATUS, integration.getStatus()));
        // When there is no date, no detection-date child is written. Import then finds no usable
        // text and does not set the date.
        if (integration.getDetectionDate() != null) {
            element.appendChild(createTextElement(context, DETECTION_DATE, df.format(integration.getDetectionDate())));
        }
        element.appendChild(createTextElement(context, PROJECT_NAME, integration.getProjectName()));
        element.appendChild(createTextElement(context, DOMAIN_NAME, integration.getDomainName()));
        element.appendChild(createTextElement(context, ADDITIONAL_PARAMS, integration.getAdditionalParameters()));
        return element;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        // The superclass import creates the object, and the cast assumes it returned the
        // create-issue QualityCenter type.
        QualityCenterCreateIssueIntegration integration = (QualityCenterCreateIssueIntegration) super.doImport(element, context);
        try {
            integration.setPriority(DOMUtils.getFirstChildText(element, PRIORITY));
            integration.setSeverity(DOMUtils.getFirstChildText(element, SEVERITY));
            integration.setDetectedBy(DOMUtils.getFirstChildText(element, DETECTED_BY));
            integration.setStatus(DOMUtils.getFirstChildText(element, STATUS));
            integration.setProjectName(DOMUtils.getFirstChildText(element, PROJECT_NAME));
            integration.setDomainName(DOMUtils.getFirstChildText(element, DOMAIN_NAME));
            String detectionDateString = DOMUtils.getFirstChildText(element, DETECTION_DATE); 
            // Null, empty or whitespace-only text is skipped so parse is never tried on it. Any
            // other text must match MM/dd/yyyy HH:mm:ss, or parse throws.
            if (detectionDateString != null && detectionDateString.trim().length() > 0) {
                integration.setDetectionDate(df.parse(detectionDateString));
            }
            integration.setAdditionalParameters(DOMUtils.getFirstChildText(element, ADDITIONAL_PARAMS));
            return integration;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
