/*
 * Reads and writes this step config in the XML import/export format, on top of the common
 * step-config element built by the superclass. Export appends text children for the fail flag, the
 * hierarchy flag, the strategy, the environment name and the workflow name, then a properties
 * element of sorted name/value pairs. Import reads the same tags back through the config's
 * setters, so every field passes through setter validation and dirty marking. When the strategy
 * tag is absent, import derives the strategy from a boolean "wait" element.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Import/Export for RunDependencyWorkflowsStepConfig.
 */
public class RunDependencyWorkflowsStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
    /**
     * doExport and doImport both use this constant, so the tag name stays the same in both
     * directions.
     */
    private static final String RUN_ON_DEP_HIERARCHY = "run-on-dep-heirarchy" ;
    private static final String EXECUTION_STRATEGY = "execution-strategy";
    private static final String ENVIRONMENT_NAME = "environment-name" ;

    public RunDependencyWorkflowsStepConfigXMLImporterExporter() {
    }
    
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        RunDependencyWorkflowsStepConfig stepConfig = (RunDependencyWorkflowsStepConfig)obj;
        // The document is needed to create the properties and property container elements, which
        // hold child elements rather than text.
        Document doc = context.getDocument();
        
        // The superclass builds the element and the common step attributes; the fields below are
        // added to that element.
        Element element = super.doExport(stepConfig, elementName, context);
        
        element.appendChild(createTextElement(context, 
                "fail-if-not-found", 
                String.valueOf(stepConfig.isFailIfNotFound())));

        element.appendChild(createTextElement(context, 
                RUN_ON_DEP_HIERARCHY, 
                String.valueOf(stepConfig.isRunOnDepHierarchy())));

        element.appendChild(createTextElement(context, 
                EXECUTION_STRATEGY, 
                String.valueOf(stepConfig.getExecutionStrategy())));
        
        element.appendChild(createTextElement(context, 
        		ENVIRONMENT_NAME, 
                stepConfig.getEnvironmentName()));

        // The workflow name is written as is, like the environment name.
        element.appendChild(createTextElement(context, 
                "workflow", 
                stepConfig.getWorkflowName()));
        
        // The properties element is appended even when there are no properties, which leaves it
        // empty.
        Element propertiesElement = doc.createElement("properties");
        String[] propNames = stepConfig.getPropertyNames();
        for (String propName : propNames) {
            Element propElement = doc.createElement("property");
            String propValue = stepConfig.getProperty(propName);
            
            propElement.appendChild(createTextElement(context, "name", propName));
            propElement.appendChild(createTextElement(context, "value", propValue));
            
            propertiesElement.appendChild(propElement);
        }
        element.appendChild(propertiesElement);
        
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        // The superclass creates the instance and fills the common attributes; the fields below
        // are then set on it.
        RunDependencyWorkflowsStepConfig stepConfig = 
            (RunDependencyWorkflowsStepConfig)super.doImport(element, context);
       
        stepConfig.setWorkflowName(DOMUtils.getFirstChildText(element, "workflow"));
        
        stepConfig.setEnvironmentName(DOMUtils.getFirstChildText(element, ENVIRONMENT_NAME));
        
        String executionStrategy = 
            DOMUtils.getFirstChildText(element, EXECUTION_STRATEGY);
        
        if (executionStrategy != null) {
            // This goes through the validating setter, so unknown strategy text throws
            // IllegalArgumentException.
            stepConfig.setExecutionStrategy(executionStrategy);
        }
        // older exports have no execution strategy, only a wait flag
        if (executionStrategy == null) {
            // Boolean.valueOf is true only for case-insensitive "true"; a missing wait element
            // reads as null and gives false. For example, <wait>TRUE</wait> selects
            // WAIT_FOR_WORKFLOW, and no wait element selects QUEUE_REQUESTS.
            boolean waitForWorkflows = 
                Boolean.valueOf(DOMUtils.getFirstChildText(element, "wait")).booleanValue();
            
            if (waitForWorkflows) {
                stepConfig.setExecutionStrategy(RunDependencyWorkflowsStepConfig.WAIT_FOR_WORKFLOW);
            } else {
                stepConfig.setExecutionStrategy(RunDependencyWorkflowsStepConfig.QUEUE_REQUESTS);
            }
        }
        String failIfNotFound = DOMUtils.getFirstChildText(element, "fail-if-not-found");
        // A missing element or any text other than "true" sets the flag to false; the next flag is
        // read the same way.
        stepConfig.setFailIfNotFound(Boolean.valueOf(failIfNotFound).booleanValue());
        
        String runOnDepHierarchy = DOMUtils.getFirstChildText(element, RUN_ON_DEP_HIERARCHY);
        stepConfig.setRunOnDepHierarchy(Boolean.valueOf(runOnDepHierarchy).booleanValue());
        
        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        Element[] propElements = DOMUtils.getChildElementArray(propsElement, "property");

        for (Element propElement : propElements) {
            String propName = DOMUtils.getFirstChildText(propElement, "name");
            String propValue = DOMUtils.getFirstChildText(propElement, "value");
            
            // If a property name appears twice, the later value replaces the earlier one.
            stepConfig.setProperty(propName, propValue);
        }
        
        return stepConfig;
    }
}
