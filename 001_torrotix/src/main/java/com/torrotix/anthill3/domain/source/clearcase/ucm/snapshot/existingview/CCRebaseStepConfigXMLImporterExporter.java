/*
 * Converts a ClearCase rebase step config to XML and back. Export appends a baseline text element
 * to the superclass output. Import lets the superclass build the config and then sets the baseline
 * from the text of the first baseline child.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CCRebaseStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(
            Object obj, String name, XMLExportContext context) {
        CCRebaseStepConfig rebaseStepConfig = (CCRebaseStepConfig) obj;

        Element element = super.doExport(rebaseStepConfig, name, context);
        
        element.appendChild(createTextElement(context, "baseline", rebaseStepConfig.getRebaseBaselineStr()));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The cast requires the superclass to have built a CCRebaseStepConfig from this element.
        CCRebaseStepConfig rebaseStepConfig = (CCRebaseStepConfig) super.doImport(element, context);
        
        // Going through the setter marks the imported config dirty whenever the baseline text
        // differs from the current value.
        rebaseStepConfig.setRebaseBaselineStr(DOMUtils.getFirstChildText(element, "baseline"));

        return rebaseStepConfig;
    }

}
