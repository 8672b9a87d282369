/*
 * Registers the SCTM run step config with the step-config XML import/export machinery, but both
 * export and import throw UnsupportedOperationException, so any call through this class fails at
 * once.
 */
package com.torrotix.anthill3.domain.test.sctm;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class RunSCTMStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    public Element doExport(Object obj, String name, XMLExportContext context) {
        throw new UnsupportedOperationException("Not yet supported");
    }
    
    public Object doImport(Element element, XMLImportContext context) {
        throw new UnsupportedOperationException("Not yet supported");
    }
}
