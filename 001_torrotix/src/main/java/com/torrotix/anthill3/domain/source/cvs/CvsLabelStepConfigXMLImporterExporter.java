/*
 * Exports and imports CVS label step configs as XML, adding the command options to what the
 * inherited label handler writes and reads. The parent produces the element or the config first,
 * and this class then appends or restores the command-opts child on it.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * XMLImporterExporter for CvsLabelStepConfig
 */
public class CvsLabelStepConfigXMLImporterExporter
	extends LabelStepConfigXMLImporterExporter {

    /**
     * The current version of this object
     */
    private static int CURRENT_VERSION = 1;

    /**
	 * @see com.torrotix.anthill3.domain.persistent.PersistentObjectXMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
	 */
	@Override
	public Element doExport(Object obj, String tagName, XMLExportContext context) {
		CvsLabelStepConfig stepConfig = (CvsLabelStepConfig) obj;

        Element element = super.doExport(stepConfig, tagName, context);
        // The child is appended every time, and String.valueOf turns a missing options value into
        // the text null, so an unset config exports command-opts with the content null.
        element.appendChild(createTextElement(context, "command-opts", String.valueOf(stepConfig.getCommandOptions())));

        return element;
	}
	
	/**
	 * @see com.torrotix.anthill3.domain.persistent.PersistentObjectXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
	 */
	@Override
	public Object doImport(Element element, XMLImportContext context) {
		getPersistentClass(element);
		getPersistentVersion(element);
		
        CvsLabelStepConfig stepConfig;
        // The parent runs first, so the returned object already holds the label and common
        // settings before the options are set on it.
        stepConfig = (CvsLabelStepConfig) super.doImport(element, context);

        // export writes "null" for missing options
        String commandOptsText = DOMUtils.getFirstChildText(element, "command-opts");
        stepConfig.setCommandOptions("null".equals(commandOptsText) ? null : commandOptsText);
        
		return stepConfig;
	}
}
