/*
 * Converts a Quality Center test-set step config to and from an export XML element. doExport lets
 * the superclass build the base element, then appends one text child per setting. doImport lets
 * the superclass create and fill the config, then reads the same five children back by name and
 * applies them through the setters. Both directions use the tag names from QualityCenterConstants,
 * which the storage marshaller also uses.
 */
package com.torrotix.anthill3.domain.test.mqc;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RunQualityCenterTestSetStepConfigXMLImporterExporter 
    extends StepConfigXMLImporterExporter
    implements QualityCenterConstants {

    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, 
                            String entityName,
                            XMLExportContext exportContext) {
        RunQualityCenterTestSetStepConfig stepConfig = 
            (RunQualityCenterTestSetStepConfig) obj;

        // The superclass produces the element holding the common step data; the five settings
        // follow it as children in the order test-set, folder, remote-agent, domain-name,
        // project-name.
        Element stepConfigElement = super.doExport(stepConfig, entityName, exportContext);
        
        // The value goes straight to createTextElement, null included when the setting is unset.
        stepConfigElement.appendChild(createTextElement(exportContext, 
                                                        TEST_SET, 
                                                        stepConfig.getTestSet())); 

        stepConfigElement.appendChild(createTextElement(exportContext, 
                                                        FOLDER, 
                                                        stepConfig.getFolder())); 

        stepConfigElement.appendChild(createTextElement(exportContext, 
                                                        REMOTE_AGENT, 
                                                        stepConfig.getRemoteAgent())); 
        
        stepConfigElement.appendChild(createTextElement(exportContext, 
                                                        DOMAIN_NAME, 
                                                        stepConfig.getDomainName())); 

        stepConfigElement.appendChild(createTextElement(exportContext, 
                                                        PROJECT_NAME, 
                                                        stepConfig.getProjectName()));

        return stepConfigElement;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentVersion(element);
        // The superclass creates the config instance and fills the common attributes; the cast
        // assumes the element describes this step type.
        RunQualityCenterTestSetStepConfig stepConfig = 
            (RunQualityCenterTestSetStepConfig) super.doImport(element, importContext);
        
        // Children are looked up by name, so their order inside the element does not matter; each
        // setter marks the config dirty.
        stepConfig.setTestSet(DOMUtils.getFirstChildText(element, TEST_SET));
        stepConfig.setFolder(DOMUtils.getFirstChildText(element, FOLDER));
        stepConfig.setRemoteAgent(DOMUtils.getFirstChildText(element, REMOTE_AGENT));
        stepConfig.setDomainName(DOMUtils.getFirstChildText(element, DOMAIN_NAME));
        stepConfig.setProjectName(DOMUtils.getFirstChildText(element, PROJECT_NAME));
        return stepConfig;
    }
}
