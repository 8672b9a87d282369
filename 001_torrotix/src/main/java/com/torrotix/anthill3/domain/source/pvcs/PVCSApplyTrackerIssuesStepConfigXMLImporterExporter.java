/*
 * Adds the PVCS tracker-issue step's project and query names to the XML that the base step-config
 * importer/exporter reads and writes. Export lets the superclass build the element, then appends
 * project-name and query-name text children. Import lets the superclass build the config, then
 * reads those two children back through the setters.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * handles XML import/export operations for PVCSApplyTrackerIssuesStepConfig
 */
public class PVCSApplyTrackerIssuesStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    /**
     * PVCSApplyTrackerIssuesStepConfigXMLMarshaller uses the same element names, so both XML forms
     * name these fields alike.
     */
    private static final String PROJECT_NAME = "project-name";
    private static final String QUERY_NAME = "query-name";

    /**
     * Current xml exporter version
     */
    private static int CURRENT_VERSION;
    
    static {
        CURRENT_VERSION = 1;
    }
    
    /**
     * PVCSApplyTrackerIssuesStepConfigXMLImporterExporter constructor.
     */
    public PVCSApplyTrackerIssuesStepConfigXMLImporterExporter() {
        super();
    }

    /**
     * A PVCSApplyTrackerIssuesStepConfig exporter.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PVCSApplyTrackerIssuesStepConfig stepConfig = (PVCSApplyTrackerIssuesStepConfig) obj;

        // The base elements are written first, so project-name and query-name follow them inside
        // the step element.
        Element element = super.doExport(stepConfig, name, context);
        
        element.appendChild(createTextElement(context, PVCSApplyTrackerIssuesStepConfigXMLImporterExporter.PROJECT_NAME, stepConfig.getProjectName()));
        element.appendChild(createTextElement(context, PVCSApplyTrackerIssuesStepConfigXMLImporterExporter.QUERY_NAME, stepConfig.getQueryName()));
        
        return element;
    }

    
    /**
     * A PVCSApplyTrackerIssuesStepConfig importer.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The superclass creates the config from the element; the cast throws ClassCastException
        // unless it yields a PVCSApplyTrackerIssuesStepConfig.
        PVCSApplyTrackerIssuesStepConfig stepConfig = (PVCSApplyTrackerIssuesStepConfig) super.doImport(element, context);

        stepConfig.setProjectName(DOMUtils.getFirstChildText(element, PVCSApplyTrackerIssuesStepConfigXMLImporterExporter.PROJECT_NAME));
        stepConfig.setQueryName(DOMUtils.getFirstChildText(element, PVCSApplyTrackerIssuesStepConfigXMLImporterExporter.QUERY_NAME));
        
        return stepConfig;
    }
}
