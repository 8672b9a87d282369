/*
 * Converts a QuickTest Pro step config to and from its export XML element. doExport extends the
 * superclass element with six text children and writes the two flags as "true" or "false".
 * doImport lets the superclass create and fill the config, then reads the children back by name
 * and applies them through the setters. The first two tags here are test-path and test-url, not
 * the base-test-path and web-app-url tags of the storage marshaller, so the export form and the
 * stored form differ for those settings.
 */
package com.torrotix.anthill3.domain.test.qtp;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RunQuickTestProStepConfigXMLImporterExporter 
    extends StepConfigXMLImporterExporter {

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
        RunQuickTestProStepConfig stepConfig = 
            (RunQuickTestProStepConfig) obj;

        // The superclass supplies the element with the common step data; the step's own children
        // follow in the order shown.
        Element stepConfigElement = super.doExport(stepConfig, entityName, exportContext);
        
        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "test-path", 
                                                        stepConfig.getBaseTestPath()));
        
        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "test-url",
                                                        stepConfig.getWebAppUrl()));

        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "result-path",
                                                        stepConfig.getResultPath()));
        
        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "browser",
                                                        stepConfig.getBrowser()));

        // String.valueOf turns the primitive flag into "true" or "false", so this value is never
        // null, unlike the string settings.
        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "fail-on-error",
                                                        String.valueOf(stepConfig.isFailOnError())));
        
        stepConfigElement.appendChild(createTextElement(exportContext,
                                                        "fail-on-warning",
                                                        String.valueOf(stepConfig.isFailOnWarning())));

        return stepConfigElement;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentVersion(element);
        // The superclass creates the instance and imports the common attributes; the cast assumes
        // the element describes a QuickTest Pro step.
        RunQuickTestProStepConfig stepConfig = 
            (RunQuickTestProStepConfig) super.doImport(element, importContext);
        
        // Children are found by tag name, so their order inside the element does not matter.
        stepConfig.setBaseTestPath(DOMUtils.getFirstChildText(element, "test-path"));
        stepConfig.setWebAppUrl(DOMUtils.getFirstChildText(element, "test-url"));
        stepConfig.setResultPath(DOMUtils.getFirstChildText(element, "result-path"));
        stepConfig.setBrowser(DOMUtils.getFirstChildText(element, "browser"));
        
        // Boolean.valueOf is true only for "true" in any letter case: "TRUE" gives true, while
        // "yes", an empty string or null give false.
        stepConfig.setFailOnError(Boolean.valueOf(DOMUtils.getFirstChildText(element, "fail-on-error")).booleanValue());
        stepConfig.setFailOnWarning(Boolean.valueOf(DOMUtils.getFirstChildText(element, "fail-on-warning")).booleanValue());
        
        return stepConfig;
    }
}
