/*
 * Writes an assign-label step config to XML and reads it back, extending the generic step config
 * importer/exporter. Export adds the config's label name, the referenced Label's name as
 * handleName, and the cascade mode's constant name. Import reads the same elements back, resolving
 * handleName to a stored Label by name and creating and storing a new Label when none matches.
 */
package com.torrotix.anthill3.domain.label;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.axis.utils.StringUtils;
import org.w3c.dom.Element;

public class AssignLabelStepConfigXMLImporterExporter
    extends StepConfigXMLImporterExporter {
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AssignLabelStepConfig stepConfig = (AssignLabelStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);
        
        // label name of stepconfig
        if (stepConfig.getLabelName() != null) {
        	element.appendChild(createTextElement(context, "name", stepConfig.getLabelName())) ;
        }
        
        // name of the referenced label
        if (stepConfig.getLabel() != null) {
        	// Only the referenced label's name is written, not its handle, and import resolves it
        	// back by name.
        	element.appendChild(createTextElement(context, "handleName", stepConfig.getLabel().getName())) ;
        }
        
        // name() yields the constant, for example DEPENDENCIES_CASCADE, which import turns back
        // into the enum with valueOf.
        appendChildTextElement(element, context, "cascadeMode", stepConfig.getCascadeMode().name());

        return element;
    }
    
    
    
    
    @Override
    public AssignLabelStepConfig doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        AssignLabelStepConfig stepConfig = (AssignLabelStepConfig) super.doImport(element, context);
        
        try {
            // label name of stepconfig
            Element nameElement = DOMUtils.getFirstChild(element, "name");
            if (nameElement != null) {
                String labelName = DOMUtils.getChildText(nameElement);
                stepConfig.setLabelName(labelName);
            }
            
            // referenced label, restored by name or created if missing
            Element handleNameElement = DOMUtils.getFirstChild(element, "handleName");
            if (handleNameElement != null) {
            	String handleName = DOMUtils.getChildText(handleNameElement);
                Label label = LabelFactory.getInstance().restoreForName(handleName);
                // An unknown name creates and stores a Label with that name, so importing can add
                // labels to the store.
                if (label == null) {
                    label = new Label(handleName);
                    label.store();
                }
                stepConfig.setLabel(label);
            }
            
            String cascadeModeName = DOMUtils.getFirstChildText(element, "cascadeMode");
            // Missing or empty text keeps the config's current mode, NONE by default, while an
            // unrecognised name makes valueOf throw IllegalArgumentException, which is wrapped
            // below.
            if (!StringUtils.isEmpty(cascadeModeName)) {
            	stepConfig.setCascadeMode(AssignLabelCascadeMode.valueOf(cascadeModeName));
            }

        }
        catch (Exception e) {
            // Lookup, store and valueOf failures all surface as an unchecked RuntimeException that
            // wraps the cause.
            throw new RuntimeException(e);
        }
        
        return stepConfig;
    }
}
