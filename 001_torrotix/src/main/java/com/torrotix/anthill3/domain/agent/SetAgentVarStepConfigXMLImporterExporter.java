/*
 * Extends generic step-config XML handling with the two variable fields. Export appends varname
 * and varvalue text children to the element the superclass builds. Import lets the superclass
 * create the config and then sets both fields from the matching child elements.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SetAgentVarStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {    

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SetAgentVarStepConfig stepConfig = (SetAgentVarStepConfig) obj;

        // The superclass builds the base element, and the two children are appended after its
        // content.
        Element element = super.doExport(stepConfig, name, context);
        
        // <varname>
        element.appendChild(createTextElement(context, "varname", stepConfig.getVarName()));

        // <varvalue>
        element.appendChild(createTextElement(context, "varvalue", stepConfig.getVarValue()));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Read the persistent type and version.
        getPersistentClass(element);
        getPersistentVersion(element);

        // The cast assumes the superclass returned a SetAgentVarStepConfig for this element.
        SetAgentVarStepConfig stepConfig =
                (SetAgentVarStepConfig) super.doImport(element, context);
        
        try {
            stepConfig.setVarName(
                DOMUtils.getFirstChildText(element, "varname"));
            stepConfig.setVarValue(
                DOMUtils.getFirstChildText(element, "varvalue"));
        } catch (Exception e) {
            // Any exception while reading or setting the fields is rethrown unchecked, with the
            // original as cause, so doImport declares no checked exceptions.
            throw new RuntimeException(e);
        }
        
        return stepConfig;
    }
}
