/*
 * Reads and writes a StarTeam remote label step config as XML, adding two script fields to the
 * element the parent label-step importer/exporter handles. Export lets the parent build the
 * element, then appends date-script and label-script text children. Import lets the parent build
 * the config object, then reads the same two children back into it.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StarTeamRemoteLabelStepConfigXMLImporterExporter extends LabelStepConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.
     * Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext exContext) {
        StarTeamRemoteLabelStepConfig stepConfig = (StarTeamRemoteLabelStepConfig) obj;

        // The parent builds the element and its shared fields first, so the two script children
        // below follow them.
        Element element = super.doExport(stepConfig, name, exContext);
        
        element.appendChild(createTextElement(exContext, "date-script", stepConfig.getReplaceDateScript()));
        element.appendChild(createTextElement(exContext, "label-script", stepConfig.getReplaceLabelScript()));

        return element;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     * com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The parent creates the object, so this cast succeeds only when the element describes a
        // StarTeamRemoteLabelStepConfig.
        StarTeamRemoteLabelStepConfig stepConfig = (StarTeamRemoteLabelStepConfig) super.doImport(element, context);
        stepConfig.setReplaceDateScript(DOMUtils.getFirstChildText(element, "date-script"));
        stepConfig.setReplaceLabelScript(DOMUtils.getFirstChildText(element, "label-script"));

        return stepConfig;
    }
}
