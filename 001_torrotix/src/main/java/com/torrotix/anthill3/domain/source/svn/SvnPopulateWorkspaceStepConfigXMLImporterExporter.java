/*
 * Exports an SVN populate-workspace config as XML and imports it back. The parent handles the
 * shared workspace fields, and this class adds the clean-workspace, use-export and depth text
 * children.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Implement XML import and export for SvnPopulateWorkspaceStepConfig objects.
 */
public class SvnPopulateWorkspaceStepConfigXMLImporterExporter extends PopulateWorkspaceStepConfigXMLImporterExporter {

    public Element doExport(Object obj, String name, XMLExportContext context) {

        SvnPopulateWorkspaceStepConfig stepConfig = (SvnPopulateWorkspaceStepConfig)obj;

        Element element = super.doExport(stepConfig, name, context);

        // Booleans are written as "true" or "false" by String.valueOf, which is the form
        // Boolean.valueOf parses on import.
        element.appendChild(createTextElement(context, "clean-workspace", String.valueOf(stepConfig.getCleanWorkspace())));
        element.appendChild(createTextElement(context, "use-export", String.valueOf(stepConfig.getUseExport())));
        element.appendChild(createTextElement(context, "depth", stepConfig.getDepth()));

        return element;
    }


    public Object doImport( Element xmlElement, XMLImportContext context ) {

        getPersistentClass( xmlElement );
        getPersistentVersion( xmlElement );

        SvnPopulateWorkspaceStepConfig stepConfig = (SvnPopulateWorkspaceStepConfig)super.doImport( xmlElement, context );
        // Boolean.valueOf(String) returns false for null or for any text other than "true" in any
        // case, so a missing or malformed child turns the flag off.
        stepConfig.setCleanWorkspace( Boolean.valueOf( DOMUtils.getFirstChildText( xmlElement, "clean-workspace" )) );
        stepConfig.setUseExport( Boolean.valueOf( DOMUtils.getFirstChildText( xmlElement, "use-export" )) );
        // The text read here replaces the constructor's infinity default.
        stepConfig.setDepth( DOMUtils.getFirstChildText( xmlElement, "depth" ) );

        return stepConfig;
    }

}
