/*
 * Exports a WorkflowProperty as a versioned persistent-dependent element (version 1) and records
 * it as exported in the context. Name, description, label, value and the required flag are written
 * as child text elements, and the value is stored under the defaultValue tag. Import does not read
 * these children here; it hands the element to the importer-exporter registered for
 * WorkflowProperty.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class PropertySpecXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    public PropertySpecXMLImporterExporter() {
    }

    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        WorkflowProperty propertySpec = (WorkflowProperty) obj;
        
        Element element = createPersistentDependentElement(propertySpec, context, elementName, CURRENT_VERSION);
        context.markAsExported(propertySpec);

        element.appendChild(createTextElement(context, "name", propertySpec.getName()));
        element.appendChild(createTextElement(context, "description", propertySpec.getDescription()));
        element.appendChild(createTextElement(context, "label", propertySpec.getLabel()));
        element.appendChild(createTextElement(context, "defaultValue", propertySpec.getValue()));
        element.appendChild(createTextElement(context, "required", String.valueOf(propertySpec.isRequired())));
        
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        return getImporterExporter(WorkflowProperty.class).doImport(element, context);
    }
}
