/*
 * Reads and writes Mercurial label step configs as XML. Export lets
 * LabelStepConfigXMLImporterExporter build the element, then appends a "force-push" child holding
 * the force flag. Import first has the parent create the config from the element, then sets force
 * from that same child. The two methods must agree on FORCE_OPTION to round-trip the flag.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class MercurialLabelStepConfigXMLImporterExporter
    extends LabelStepConfigXMLImporterExporter {

    /**
     * This element name differs from the "force" name on the field's XMLBasicElement annotation.
     * It is the one this importer/exporter writes and reads.
     */
    private static final String FORCE_OPTION = "force-push";

    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        MercurialLabelStepConfig stepConfig = (MercurialLabelStepConfig) obj;
        
        // The parent builds the element with the label settings first, so the force child is
        // appended after them.
        Element result = super.doExport(stepConfig, elementName, context);

        // String.valueOf turns the flag into "true" or "false", which Boolean.valueOf on import
        // maps back to the same value.
        result.appendChild(createTextElement(context, FORCE_OPTION, String.valueOf(stepConfig.isForce())));
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element data, XMLImportContext context) {
        getPersistentClass(data);
        getPersistentVersion(data);
        
        // The cast assumes the parent's import creates a MercurialLabelStepConfig for this
        // element.
        MercurialLabelStepConfig stepConfig = (MercurialLabelStepConfig) super.doImport(data, context);
        
        // Boolean.valueOf yields true only for "true" in any letter case. A missing element or any
        // other text, such as "yes", imports as false.
        stepConfig.setForce(Boolean.valueOf(DOMUtils.getFirstChildText(data, FORCE_OPTION)));

        return stepConfig;
    }
}
