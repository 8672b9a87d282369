/*
 * Writes a custom remote label step config to an XML element and reads one back. The parent
 * handles the shared label fields, and this class adds or reads five text children: date-script,
 * label-script, rev-script, source-url and tags-url. Export and import must use the same child
 * names for values to survive a round trip.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * XML importer/exporter for SvnCustomRemoteLabelStepConfig objects.
 */
public class SvnCustomRemoteLabelStepConfigXMLImporterExporter extends LabelStepConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    /**
     * Convert a SvnCustomRemoteLabelStepConfig to XML.
     *
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext exportContext) {
        // The cast throws ClassCastException if any other type is passed in.
        SvnCustomRemoteLabelStepConfig stepConfig = (SvnCustomRemoteLabelStepConfig) obj;

        // The parent builds the element and fills the common label fields first, and the SVN
        // children are appended after them.
        Element element = super.doExport(stepConfig, name, exportContext);

        element.appendChild(createTextElement(exportContext, "date-script", stepConfig.getReplaceDateScript()));
        element.appendChild(createTextElement(exportContext, "label-script", stepConfig.getReplaceLabelScript()));
        element.appendChild(createTextElement(exportContext, "rev-script", stepConfig.getReplaceRevisionScript()));
        element.appendChild(createTextElement(exportContext, "source-url", stepConfig.getSourceUrl()));
        element.appendChild(createTextElement(exportContext, "tags-url", stepConfig.getTagsUrl()));

        return element;
    }

    /**
     * Import an XML representation of a SvnCustomRemoteLabelStepConfig.
     *
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, XMLImportContext)
     */

    public Object doImport(Element xmlElement, XMLImportContext importContext) {
        getPersistentClass(xmlElement);
        getPersistentVersion(xmlElement);

        // The parent creates the config and fills its shared fields; the cast assumes it returned
        // this subtype.
        SvnCustomRemoteLabelStepConfig stepConfig = (SvnCustomRemoteLabelStepConfig) super.doImport(xmlElement, importContext);

        // Values go through the public setters, so each call marks the config dirty.
        stepConfig.setReplaceDateScript(DOMUtils.getFirstChildText(xmlElement, "date-script"));
        stepConfig.setReplaceLabelScript(DOMUtils.getFirstChildText(xmlElement, "label-script"));
        stepConfig.setReplaceRevisionScript(DOMUtils.getFirstChildText(xmlElement, "rev-script"));
        stepConfig.setSourceUrl(DOMUtils.getFirstChildText(xmlElement, "source-url"));
        stepConfig.setTagsUrl(DOMUtils.getFirstChildText(xmlElement, "tags-url"));

        return stepConfig;
    }
}
