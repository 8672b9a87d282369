/*
 * Exports and imports a lock step config to and from XML. The parent handles the common step
 * fields, and this class adds or reads a cpid text child under the same element name in both
 * directions.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class IntegrityLockStepConfigXMLImporterExporter  extends
        StepConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    private static final String CPID = "cpid";

    @Override
    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        IntegrityLockStepConfig stepConfig = (IntegrityLockStepConfig) obj;

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, CPID,
                stepConfig.getCpid()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        IntegrityLockStepConfig stepConfig = (IntegrityLockStepConfig) super.doImport(element, context);

        // The first cpid child's text replaces any cpid the parent-built object held; setCpid does
        // not mark the config dirty.
        stepConfig.setCpid(DOMUtils.getFirstChildText(element,CPID));

        return stepConfig;
    }
}
