/*
 * Extends the populate-workspace XML import/export with the two Perforce flags. On export the
 * parent builds the element, and force-sync and do-not-update-have-list are then appended as text
 * children. On import the parent builds the config, and those two children are then read back into
 * it.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PerforcePopulateWorkspaceStepConfigXMLImporterExporter extends
        PopulateWorkspaceStepConfigXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String nodeName, XMLExportContext exportContext) {
        PerforcePopulateWorkspaceStepConfig stepConfig = (PerforcePopulateWorkspaceStepConfig) obj;

        Element topElement = super.doExport(stepConfig, nodeName, exportContext);

        topElement.appendChild(createTextElement(exportContext, "force-sync", String.valueOf(stepConfig
                .getForceSync())));
        
        topElement.appendChild(createTextElement(exportContext, "do-not-update-have-list", String.valueOf(stepConfig
                .getDoNotUpdateHaveList())));

        return topElement;
    }

    @Override
    public Object doImport(Element topElement, XMLImportContext importContext) {
        getPersistentClass(topElement);
        getPersistentVersion(topElement);

        // The parent import must yield a PerforcePopulateWorkspaceStepConfig; otherwise this cast
        // throws ClassCastException.
        PerforcePopulateWorkspaceStepConfig stepConfig =
            (PerforcePopulateWorkspaceStepConfig) super
                .doImport(topElement, importContext);

        // Boolean.valueOf gives false for null or for any text other than a case-insensitive
        // "true". A missing force-sync element therefore turns the default true into false.
        stepConfig.setForceSync(Boolean.valueOf(DOMUtils.getFirstChildText(topElement,
                "force-sync")));
        
        stepConfig.setDoNotUpdateHaveList(Boolean.valueOf(DOMUtils.getFirstChildText(topElement,
                "do-not-update-have-list")));

        return stepConfig;
    }

}
