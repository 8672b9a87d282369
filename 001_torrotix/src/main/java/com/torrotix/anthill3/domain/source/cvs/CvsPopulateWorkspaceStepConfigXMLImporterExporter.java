/*
 * Exports and imports CVS populate-workspace step configs as XML by extending the inherited
 * handler with the command options and the clean-workspace flag. Each direction delegates to the
 * parent first and then writes or reads the two extra children, command-opts and clean-workspace,
 * on the result.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Handles the XML importing and exporting of CvsPopulateWorkspaceStepConfig objects
 */
public class CvsPopulateWorkspaceStepConfigXMLImporterExporter
    extends PopulateWorkspaceStepConfigXMLImporterExporter {

    /**
     * The current version of this object
     */
    private static int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObjectXMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
	@Override
    public Element doExport(Object obj, String tagName, XMLExportContext context) {
        CvsPopulateWorkspaceStepConfig stepConfig =
        	(CvsPopulateWorkspaceStepConfig) obj;

        Element element = super.doExport(stepConfig, tagName, context);

        String commandOptions = stepConfig.getCommandOptions();
        // The options are written only when set, so a config without options exports no
        // command-opts child.
        if (commandOptions != null) {
            element.appendChild(
                createTextElement(context, "command-opts", commandOptions));
        }

        boolean cleanWorkspace = stepConfig.getCleanWorkspace();
        // The flag is always written, as true or false.
        element.appendChild(
            createTextElement(context, "clean-workspace", String.valueOf(cleanWorkspace)));
        
        return element;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentObjectXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
		getPersistentClass(element);
		getPersistentVersion(element);
		
        CvsPopulateWorkspaceStepConfig stepConfig =
        	(CvsPopulateWorkspaceStepConfig) super.doImport(element, context);

        String cleanWorkspaceText = DOMUtils.getFirstChildText(element, "clean-workspace");
        if (cleanWorkspaceText != null) {
            // Boolean.valueOf gives true only for the text true in any letter case, so yes or 1
            // import as false.
            stepConfig.setCleanWorkspace(Boolean.valueOf(cleanWorkspaceText));
        }

        String commandOptsText = DOMUtils.getFirstChildText(element, "command-opts");
        // Both an absent child and the text null leave the options unset, so an element holding
        // null is read the same as one without the child.
        if (commandOptsText != null && !commandOptsText.equals("null")) {
            stepConfig.setCommandOptions(commandOptsText);
        }
        
        return stepConfig;
    }
}
