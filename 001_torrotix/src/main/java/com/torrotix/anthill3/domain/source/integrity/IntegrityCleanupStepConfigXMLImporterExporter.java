/*
 * Exports and imports a cleanup step config to and from XML. The parent handles the common step
 * fields, and this class adds or reads a single delete-method text child. Export and import use
 * the same element name, so a round trip keeps the delete method.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class IntegrityCleanupStepConfigXMLImporterExporter extends
        StepConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    private static final String DELETE_METHOD = "delete-method";

    @Override
    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        IntegrityCleanupStepConfig stepConfig = (IntegrityCleanupStepConfig) obj;

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, DELETE_METHOD,
                stepConfig.getDeleteMethod()));

        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        IntegrityCleanupStepConfig stepConfig = (IntegrityCleanupStepConfig) super.doImport(element, context);

        // If the element has no delete-method child, whatever getFirstChildText returns replaces
        // the "members" default, and the setter marks the config dirty.
        stepConfig.setDeleteMethod(DOMUtils
                .getFirstChildText(element, DELETE_METHOD));

        return stepConfig;
    }
}
