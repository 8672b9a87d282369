/*
 * Exports and imports TfsRemoteLabelStepConfig as XML on top of the label step importer/exporter.
 * Export lets the base write its element and then appends the three target values as text
 * children. Import lets the base build the config and then reads the same three children back
 * through the setters.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TfsRemoteLabelStepConfigXMLImporterExporter 
    extends LabelStepConfigXMLImporterExporter
{
    private static final int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        TfsRemoteLabelStepConfig config = (TfsRemoteLabelStepConfig)obj;
        // The base call writes the inherited label content first; the target elements follow it.
        Element element = super.doExport(config, name, context);
        
        // Target date
        String targetDateScript = config.getTargetDateScript();
        // The three target elements are written in the order date script, label, changeset, using
        // the same names as the config's constants.
        Element targetDateScriptElem = createTextElement(context, "targetDateScript", targetDateScript);
        element.appendChild(targetDateScriptElem);
        
        // Target label
        String targetLabel = config.getTargetLabel();
        Element targetLabelElem = createTextElement(context, "targetLabel", targetLabel);
        element.appendChild(targetLabelElem);
        
        // Target changeset
        String targetChangeset = config.getTargetChangeset();
        Element targetChangesetElem = createTextElement(context, "targetChangeset", targetChangeset);
        element.appendChild(targetChangesetElem);
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The base must produce a TfsRemoteLabelStepConfig, or this cast fails with a
        // ClassCastException.
        TfsRemoteLabelStepConfig config =
            (TfsRemoteLabelStepConfig)super.doImport(element, context);
        
        // Target date
        String targetDateScript = DOMUtils.getFirstChildText(element, "targetDateScript");
        // Values are applied through the setters, so each one that differs from the base-built
        // object marks it dirty.
        config.setTargetDateScript(targetDateScript);
        
        // Target label
        String targetLabel = DOMUtils.getFirstChildText(element, "targetLabel");
        config.setTargetLabel(targetLabel);
        
        // The changeset is read last, mirroring the export order, although lookup is by element
        // name.
        String targetChangeset = DOMUtils.getFirstChildText(element, "targetChangeset");
        config.setTargetChangeset(targetChangeset);
        
        return config; 
    }
}
