/*
 * Writes an AgitateStepConfig to an XML element and reads one back, building on the common
 * step-config import and export. Export lets the base class build the element, then appends one
 * text child per Agitate setting, named by the shared constants. Import lets the base class create
 * and fill the config, then copies each child's text into it through the setters. Number and flag
 * settings are stored as their String.valueOf text and parsed back on import.
 */
package com.torrotix.anthill3.domain.test.agitar;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AgitateStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter implements AgitateConstants {

    private static int CURRENT_VERSION = 1;

    public AgitateStepConfigXMLImporterExporter() {
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.xml.DOMExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AgitateStepConfig stepConfig = (AgitateStepConfig) obj;
        
        // The base class creates the element and its common content; the Agitate children are
        // appended after it.
        Element result = super.doExport(stepConfig, name, context);
        
        result.appendChild(createTextElement(context, BASE_CHECKPOINT, stepConfig.getBaseCheckpoint()));
        
        result.appendChild(createTextElement(context, CLASS_LIST, stepConfig.getClassList()));

        result.appendChild(createTextElement(context, CLASS_REGEX, stepConfig.getClassRegex()));

        result.appendChild(createTextElement(context, COMMAND_PATH, stepConfig.getCommandPath()));
        
        result.appendChild(createTextElement(context, ECLIPSE_HOME, stepConfig.getEclipseHomeEnvVar()));
        
        result.appendChild(createTextElement(context, LOG_LEVEL, stepConfig.getLogLevel()));
        
        result.appendChild(createTextElement(context, PROJECT, stepConfig.getProject()));
 
        // A null solving level becomes the text "null" here, which doImport turns back into null.
        result.appendChild(createTextElement(context, SOLVING_LEVEL, 
                                     String.valueOf(stepConfig.getSolvingLevel())));
        
        result.appendChild(createTextElement(context, AGITATE_TIMEOUT,
            String.valueOf(stepConfig.getAgitateTimeout())));
        
        result.appendChild(createTextElement(context, HAS_CONFIG, 
               String.valueOf(stepConfig.isHasConfig())));
        
        result.appendChild(createTextElement(context, MERGE_COV_INFO,
               String.valueOf(stepConfig.isMergeCovInfo())));
        
        result.appendChild(createTextElement(context, REACH_TIME_LIMIT,
                String.valueOf(stepConfig.isReachTimeLimit())));
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.persistence.xml.DOMImporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
                    
        // The base import builds the config object, and the cast assumes it is an
        // AgitateStepConfig for this element. Each setter below also calls setDirty on it.
        AgitateStepConfig stepConfig = (AgitateStepConfig) super.doImport(element, context);
        
        stepConfig.setBaseCheckpoint(DOMUtils.getFirstChildText(element, BASE_CHECKPOINT));
        
        stepConfig.setClassList(DOMUtils.getFirstChildText(element, CLASS_LIST));
        
        stepConfig.setClassRegex(DOMUtils.getFirstChildText(element, CLASS_REGEX));
        
        stepConfig.setCommandPath(DOMUtils.getFirstChildText(element, COMMAND_PATH));
        
        stepConfig.setEclipseHomeEnvVar(DOMUtils.getFirstChildText(element, ECLIPSE_HOME));
        
        stepConfig.setLogLevel(DOMUtils.getFirstChildText(element, LOG_LEVEL));
        
        stepConfig.setProject(DOMUtils.getFirstChildText(element, PROJECT));
        
        // an unset solving level is exported as the text "null"
        String solvingStr = DOMUtils.getFirstChildText(element, SOLVING_LEVEL);        
        // For example "5" gives 5, while a missing element or "null" gives null; any other
        // non-numeric text throws NumberFormatException.
        stepConfig.setSolvingLevel(solvingStr != null && !"null".equals(solvingStr) ? Integer.valueOf(solvingStr) : null);

        String agitateTimeout = DOMUtils.getFirstChildText(element, AGITATE_TIMEOUT);
        // A missing element leaves the timeout at 0. Text that is not a whole number makes
        // Integer.valueOf throw NumberFormatException: "30" gives 30, but "30s" fails.
        stepConfig.setAgitateTimeout(agitateTimeout != null ? Integer.valueOf(agitateTimeout).intValue() : 0);
        
        // Boolean.valueOf gives true only for "true" in any letter case; a missing element (null)
        // or any other text gives false, which is then unboxed for the setter.
        stepConfig.setHasConfig(Boolean.valueOf(DOMUtils.getFirstChildText(element, HAS_CONFIG)));
        
        stepConfig.setMergeCovInfo(Boolean.valueOf(DOMUtils.getFirstChildText(element, MERGE_COV_INFO)));
        
        stepConfig.setReachTimeLimit(Boolean.valueOf(DOMUtils.getFirstChildText(element, REACH_TIME_LIMIT)));
        
        return stepConfig;
    }
}
