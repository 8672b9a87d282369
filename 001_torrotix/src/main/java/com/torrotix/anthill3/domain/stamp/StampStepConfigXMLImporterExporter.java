/*
 * Writes a stamp step config to XML and reads it back, on top of the common step-config format
 * that the parent handles. Export appends a "style" handle element and a "style-script" text
 * element. Import reads them back and swaps the exported style handle for the one the import
 * context maps it to.
 */
package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StampStepConfigXMLImporterExporter 
    extends StepConfigXMLImporterExporter {

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StampStepConfig stepConfig = (StampStepConfig) obj;
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createHandleElement(context, "style", stepConfig.getStampStyle()));
        element.appendChild(createTextElement(context, "style-script", stepConfig.getStyleSelectionScript()));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        StampStepConfig stepConfig = (StampStepConfig) super.doImport(element, context);
        try {
            stepConfig.setStyleSelectionScript(DOMUtils.getFirstChildText(element, "style-script"));
    
            Element styleElement = DOMUtils.getFirstChild(element, "style");
            Handle oldStyleHandle = readHandle(styleElement);
            // Translates the handle recorded at export into the one for the matching style in this
            // import, so the config points at the imported style.
            Handle newStyleHandle = context.lookupHandle(oldStyleHandle);
            stepConfig.setStampStyleHandle(newStyleHandle);
        }
        catch (Exception e) {
            // Any failure while reading the children is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return stepConfig;
    }
}
