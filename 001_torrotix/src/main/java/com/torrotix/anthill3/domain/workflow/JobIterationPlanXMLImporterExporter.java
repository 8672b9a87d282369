/*
 * Converts a JobIterationPlan to and from an XML element at format version 1. Export writes the
 * count, the parallel and unique-agent flags and the parallel limit as text children. It then adds
 * an iteration-names element and a properties element with one entry per iteration slot. Import
 * rebuilds a new plan from the same element names, applying the scalar settings through the plan's
 * setters and then each iteration's name and properties by its iteration attribute.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML importer/exporter for a job iteration plan. 
 */
public class JobIterationPlanXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number stamped on exported elements by createClassElement.
     */
    private static int CURRENT_VERSION = 1;
    
    public JobIterationPlanXMLImporterExporter() {
    }

    /**
     * @see XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        JobIterationPlan iterationPlan = (JobIterationPlan) obj;
        Document doc = context.getDocument();
        
        Element element = createClassElement(iterationPlan, context, name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "iterations", iterationPlan.getIterations()));
        element.appendChild(createTextElement(context, "is-parallel", String.valueOf(iterationPlan.isParallelIteration())));
        element.appendChild(createTextElement(context, "max-parallel", String.valueOf(iterationPlan.getMaxParallelJobs())));
        element.appendChild(createTextElement(context, "unique-agents", String.valueOf(iterationPlan.isRunningOnUniqueAgents())));
        
        // Create iteration names elements
        Element iterationNamesElement = doc.createElement("iteration-names");
        
        // Create iteration properties elements
        Element propertiesElement = doc.createElement("properties");
        
        // Loops over every slot from 1, so trailing slots without data still get an empty
        // iteration-properties element; that keeps the slot count the same after import.
        int iterations = iterationPlan.getMaxIterationWithNameOrProperties();
        
        for (int i = 1; i <= iterations; i++) {
            String iterationName = iterationPlan.getNameForIteration(i);
            // Names are only written when present, and as CDATA so markup characters in them need
            // no escaping.
            if (iterationName != null) {
                Element iterationNameElement = doc.createElement("iteration-name");
                iterationNameElement.setAttribute("iteration", String.valueOf(i));
                iterationNameElement.appendChild(doc.createCDATASection(iterationName));
                
                iterationNamesElement.appendChild(iterationNameElement);
            }
            
            // getPropertiesForIteration hands back a copy, so reading it here leaves the plan
            // unchanged, and an empty slot gives no property children.
            Properties props = iterationPlan.getPropertiesForIteration(i);
            Element iterationPropsElement = doc.createElement("iteration-properties");
            iterationPropsElement.setAttribute("iteration", String.valueOf(i));

            Enumeration propNames = props.propertyNames();
            while (propNames.hasMoreElements()) {
                String propName = (String) propNames.nextElement();
                String propValue = props.getProperty(propName);
                
                Element iterationPropElement = doc.createElement("property");
                iterationPropElement.appendChild(createTextElement(context, "name", propName));
                iterationPropElement.appendChild(createTextElement(context, "value", propValue));
                
                iterationPropsElement.appendChild(iterationPropElement);
            }
            
            propertiesElement.appendChild(iterationPropsElement);
        }
        element.appendChild(iterationNamesElement);
        element.appendChild(propertiesElement);
        
        return element;
    }
    
    /**
     * @see XMLImporterExporter#doImport(Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        JobIterationPlan iterationPlan = new JobIterationPlan();
        
        // The count is set before the unique-agent flag: importing "-1" switches the flag on, and
        // an exported "-1" plan always has unique-agents true, so the later setter does not reject
        // it. An invalid literal count fails the import with the setter's exception.
        iterationPlan.setIterations(DOMUtils.getFirstChildText(element, "iterations"));
        iterationPlan.setParallelIteration(Boolean.valueOf(DOMUtils.getFirstChildText(element, "is-parallel")));
        // max-parallel must hold an integer, since Integer.parseInt rejects anything else with
        // NumberFormatException.
        iterationPlan.setMaxParallelJobs(Integer.parseInt(DOMUtils.getFirstChildText(element, "max-parallel")));
        iterationPlan.setRunningOnUniqueAgents(Boolean.valueOf(DOMUtils.getFirstChildText(element, "unique-agents")));
        
        // Import iteration names
        Element iterationNamesElement = DOMUtils.getFirstChild(element, "iteration-names");
        if (iterationNamesElement != null) {
            // Each name goes to the slot given by its iteration attribute, growing the names array
            // as needed, so names may appear in any order.
            for (Element iterationNameElement : DOMUtils.getChildElementArray(iterationNamesElement, "iteration-name")) {
                String iterationStr = DOMUtils.getAttribute(iterationNameElement, "iteration");
                int iterationNum = Integer.parseInt(iterationStr);
                String iterationName = DOMUtils.getChildText(iterationNameElement);
                
                iterationPlan.setNameForIteration(iterationNum, iterationName);
            }
        }
        
        // Import iteration properties
        Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
        if (propertiesElement != null) {
            Element[] iterationPropsElements = DOMUtils.getChildElementArray(propertiesElement, "iteration-properties");
            
            for (int i = 0; i < iterationPropsElements.length; i++) {
                // A fresh Properties is built for each iteration-properties element and then
                // copied into the plan, so an element without property children still creates that
                // slot.
                Properties iterationProps = new Properties();

                String iterationStr = DOMUtils.getAttribute(iterationPropsElements[i], "iteration");
                int iterationNum = Integer.parseInt(iterationStr);

                Element[] iterationPropElements = DOMUtils.getChildElementArray(iterationPropsElements[i], "property");
                
                for (int p = 0; p < iterationPropElements.length; p++) {
                    String propName = DOMUtils.getFirstChildText(iterationPropElements[p], "name");
                    String propValue = DOMUtils.getFirstChildText(iterationPropElements[p], "value");
                    
                    // A repeated name within one iteration keeps the last value read.
                    iterationProps.setProperty(propName, propValue);
                }
                
                iterationPlan.setPropertiesForIteration(iterationNum, iterationProps);
            }
        }
        
        return iterationPlan;
    }
}
