/*
 * Writes a Subversion remote label step config to XML and reads it back. The date, label and
 * revision scripts are added as child elements after the superclass has handled the common label
 * step content.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SvnRemoteLabelStepConfigXMLImporterExporter 
    extends LabelStepConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SvnRemoteLabelStepConfig stepConfig = (SvnRemoteLabelStepConfig) obj;
        
        // The superclass builds the element with the shared label step content. The three script
        // elements are appended after it, under names that doImport must look up unchanged.
        Element xmlStepConfig = super.doExport(stepConfig, name, context);
        xmlStepConfig.appendChild(createTextElement(context, "date-script", stepConfig.getReplaceDateScript()));
        xmlStepConfig.appendChild(createTextElement(context, "label-script", stepConfig.getReplaceLabelScript()));
        xmlStepConfig.appendChild(createTextElement(context, "rev-script", stepConfig.getReplaceRevisionScript()));
        
        return xmlStepConfig;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates and populates the config object. Only the three scripts are set
        // here, each read from the first child element of the matching name.
        SvnRemoteLabelStepConfig stepConfig = (SvnRemoteLabelStepConfig) super.doImport(element, context);

        stepConfig.setReplaceDateScript(DOMUtils.getFirstChildText(element, "date-script"));
        stepConfig.setReplaceLabelScript(DOMUtils.getFirstChildText(element, "label-script"));
        stepConfig.setReplaceRevisionScript(DOMUtils.getFirstChildText(element, "rev-script"));
        
        return stepConfig;
    }
}
