/*
 * Converts an AgitateStepConfig to and from XML for persistence, building on the common
 * step-config marshalling. marshal lets the base class build the element, then appends a child per
 * Agitate setting, leaving out any text setting or solving level that is null. unmarshal lets the
 * base class create the object. Then, for each child it finds, it parses the text and writes it
 * straight into the matching private field by name through ClassMetaData, so an absent child
 * leaves its field at its initial value.
 */
package com.torrotix.anthill3.domain.test.agitar;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AgitateStepConfigXMLMarshaller.java
 * 
 * Marshalls AgitateStepConfig objects to XML
 * 
 */
public class AgitateStepConfigXMLMarshaller<T extends AgitateStepConfig>
    extends StepConfigXMLMarshaller<T>
    implements AgitateConstants {
    
    private static final long serialVersionUID = 1L;

    /**
     * Creates an XML representation of a AgitateStepConfig
     * @param stepConfig          the AgitateStepConfig to marshall
     * @param doc                 the owner document
     * @return                    Element the XML representation of the step config
     * @throws MarshallingException
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        // childElement is reused for each setting, and every block reassigns it before use.
        Element childElement = null;
        // The base marshal returns the element with the common step content; the Agitate children
        // are added after it, in the order below.
        Element result = super.marshal(stepConfig, doc);
        
        // Create the project element
        childElement = doc.createElement(PROJECT);
        String project = stepConfig.getProject();
        // An element is created even for a null project, but it is appended only when the value is
        // present, so a null field leaves no tag and unmarshal then skips it. The other text
        // settings follow the same pattern.
        if (project != null) {
            childElement.appendChild(doc.createTextNode(project));
            result.appendChild(childElement);
        }

        // Create the class list element
        childElement = doc.createElement(CLASS_LIST);
        String classList = stepConfig.getClassList();
        if (classList != null) {
            childElement.appendChild(doc.createTextNode(classList));
            result.appendChild(childElement);
        }
        
        // Create the command path element
        childElement = doc.createElement(COMMAND_PATH);
        String commandPath = stepConfig.getCommandPath();
        if (commandPath != null) {
            childElement.appendChild(doc.createTextNode(commandPath));
            result.appendChild(childElement);
        }
        
        // Create the eclipse home environment variable element
        childElement = doc.createElement(ECLIPSE_HOME);
        String eclipseHome = stepConfig.getEclipseHomeEnvVar();
        if (eclipseHome != null) {
            childElement.appendChild(doc.createTextNode(eclipseHome));
            result.appendChild(childElement);
        }
        
        // Create the class regex element
        childElement = doc.createElement(CLASS_REGEX);
        String classRegex = stepConfig.getClassRegex();
        if (classRegex != null) {
            childElement.appendChild(doc.createTextNode(classRegex));
            result.appendChild(childElement);
        }
        
        // Create the log level element
        childElement = doc.createElement(LOG_LEVEL);
        String logLevel = stepConfig.getLogLevel();
        if (logLevel != null) {
            childElement.appendChild(doc.createTextNode(logLevel));
            result.appendChild(childElement);
        }
        
        // Create the base checkpoint element
        childElement = doc.createElement(BASE_CHECKPOINT);
        String baseCheckpoint = stepConfig.getBaseCheckpoint();
        if (baseCheckpoint != null) {
            childElement.appendChild(doc.createTextNode(baseCheckpoint));
            result.appendChild(childElement);
        }
        
        // The timeout is a primitive int and is always written; for example, 0 becomes the text
        // "0".
        childElement = doc.createElement(AGITATE_TIMEOUT);
        int agitateTimeout = stepConfig.getAgitateTimeout();
        childElement.appendChild(doc.createTextNode(String.valueOf(agitateTimeout)));
        result.appendChild(childElement);
        
        // Unlike the importer-exporter, which writes the text "null", a null solving level here
        // produces no element, so unmarshal never sees "null" from this marshaller.
        childElement = doc.createElement(SOLVING_LEVEL);
        Integer solvingLevel = stepConfig.getSolvingLevel();
        if (solvingLevel != null) {
            childElement.appendChild(doc.createTextNode(String.valueOf(solvingLevel)));
            result.appendChild(childElement);
        }
        
        // The three flags are always written, as "true" or "false" from String.valueOf.
        childElement = doc.createElement(HAS_CONFIG);
        childElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isHasConfig())));
        result.appendChild(childElement);
        
        childElement = doc.createElement(MERGE_COV_INFO);
        childElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isMergeCovInfo())));
        result.appendChild(childElement);
        
        childElement = doc.createElement(REACH_TIME_LIMIT);
        childElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isReachTimeLimit())));
        result.appendChild(childElement);
        
        return result;
    }
    

    /**
     * Creates a AgitateStepConfig instance and restores the data from the provided XML
     * @param element     the container element
     * @return            the unmarshalled AgitateStepConfig
     * @throws MarshallingException
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        // Stays null when element is null, so a null input returns null instead of throwing.
        T result = null;
        Element childElement = null;
        // Metadata used to inject the private field values
        ClassMetaData md = ClassMetaData.get(AgitateStepConfig.class);
        // Reassigned for each field found. The names passed to getFieldMetaData must match the
        // private field names of AgitateStepConfig exactly.
        FieldMetaData fmd = null;
                     
        // If the provided element is null, then there is no AgitateStepConfig
        if (element != null) {
            // The base unmarshal creates the instance of T and restores the common attributes. The
            // fields below are then injected into that object rather than set by calling its setX
            // methods.
            result = super.unmarshal(element);
            
            // Children are looked up by name, so their order in the XML does not matter. A child
            // that is absent leaves its field at the value the instance was created with.
            childElement = DOMUtils.getFirstChild(element, PROJECT);
            if (childElement != null) {
                String project = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("project");
                fmd.injectValue(result, project);
            }
            
            childElement = DOMUtils.getFirstChild(element, BASE_CHECKPOINT);
            if (childElement != null) {
                String baseCheckpoint = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("baseCheckpoint");
                fmd.injectValue(result, baseCheckpoint); 
            }
            
            childElement = DOMUtils.getFirstChild(element, CLASS_LIST);
            if (childElement != null) {
                String classList = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("classList");
                fmd.injectValue(result, classList); 
            }
            
            childElement = DOMUtils.getFirstChild(element, CLASS_REGEX);
            if (childElement != null) {
                String classRegex = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("classRegex");
                fmd.injectValue(result, classRegex); 
            }
            
            childElement = DOMUtils.getFirstChild(element, COMMAND_PATH);
            if (childElement != null) {
                String commandPath = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("commandPath");
                fmd.injectValue(result, commandPath); 
            }
            
            childElement = DOMUtils.getFirstChild(element, ECLIPSE_HOME);
            if (childElement != null) {
                String eclipseHome = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("eclipseHomeEnvVar");
                fmd.injectValue(result, eclipseHome); 
            }
            
            childElement = DOMUtils.getFirstChild(element, LOG_LEVEL);
            if (childElement != null) {
                String logLevel = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("logLevel");
                fmd.injectValue(result, logLevel); 
            }
            
            childElement = DOMUtils.getFirstChild(element, AGITATE_TIMEOUT);
            if (childElement != null) {
                // Integer.valueOf parses the text, so "120" gives 120; non-numeric or empty text
                // throws NumberFormatException, which is not a MarshallingException. The boxed
                // Integer is injected into the primitive int field.
                Integer agitateTimeout = Integer.valueOf(DOMUtils
                       .getChildText(childElement));
                fmd = md.getFieldMetaData("agitateTimeout");
                fmd.injectValue(result, agitateTimeout);
            }
            
            childElement = DOMUtils.getFirstChild(element, SOLVING_LEVEL);
            if (childElement != null) {
                // Same parsing as the timeout. Since marshal omits this element for a null level,
                // an absent element is how null is carried, while text such as "null" throws
                // NumberFormatException here.
                Integer solvingLevel = Integer.valueOf(DOMUtils
                       .getChildText(childElement));
                fmd = md.getFieldMetaData("solvingLevel");
                fmd.injectValue(result, solvingLevel);
            }
            
            childElement = DOMUtils.getFirstChild(element, HAS_CONFIG);
            if (childElement != null) {
                // Boolean.valueOf gives true only for "true" in any letter case, and any other
                // text gives false. The Boolean is injected into a primitive boolean field.
                Boolean hasConfig = Boolean.valueOf(DOMUtils
                      .getChildText(childElement));
                fmd = md.getFieldMetaData("hasConfig");
                fmd.injectValue(result, hasConfig);
            }
            
            childElement = DOMUtils.getFirstChild(element, MERGE_COV_INFO);
            if (childElement != null) {
                Boolean mergeCovInfo = Boolean.valueOf(DOMUtils
                      .getChildText(childElement));
                fmd = md.getFieldMetaData("mergeCovInfo");
                fmd.injectValue(result, mergeCovInfo);
            }
            
            childElement = DOMUtils.getFirstChild(element, REACH_TIME_LIMIT);
            if (childElement != null) {
                Boolean reachTimeLimit = Boolean.valueOf(DOMUtils
                      .getChildText(childElement));
                fmd = md.getFieldMetaData("reachTimeLimit");
                fmd.injectValue(result, reachTimeLimit);
            }
        }
        // Returns null only when element was null; otherwise it returns the base-created object
        // with every present Agitate child applied.
        return result;
    }
}
