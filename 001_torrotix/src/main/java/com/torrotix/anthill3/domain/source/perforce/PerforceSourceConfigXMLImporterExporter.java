/*
 * Converts a PerforceSourceConfig to and from an XML element for export and import. doExport
 * writes a versioned persistent element, lets the base class add the common fields, then appends
 * one text child per Perforce setting; doImport lets the base class build the config and reads the
 * same child names back through the setters. The logging flag is written twice, as logging-in and
 * as log-in, and import applies log-in last, so its value is the one kept.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PerforceSourceConfigXMLImporterExporter
    extends SourceConfigXMLImporterExporter {

    /**
     * Version stamped on each exported element through createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    public PerforceSourceConfigXMLImporterExporter() {
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String type, XMLExportContext ctx) {
        // The cast means any object other than a PerforceSourceConfig throws ClassCastException.
        PerforceSourceConfig sourceConfig = (PerforceSourceConfig) obj;

        Element element =
                createPersistentElement(sourceConfig, ctx, type, CURRENT_VERSION);

        // Common fields go in before the Perforce-specific children.
        doBaseExport(element, sourceConfig, ctx);
        
        element.appendChild(createTextElement(ctx, "cleanup", String.valueOf(sourceConfig.getCleanupWorkspace())));
        // Client, client-spec and label text come straight from getters that may return null.
        element.appendChild(createTextElement(ctx, "client", sourceConfig.getClient()));
        element.appendChild(createTextElement(ctx, "client-spec", sourceConfig.getClientspecTemplateName()));
        element.appendChild(createTextElement(ctx, "label-multi-projects", String.valueOf(sourceConfig.getIsLabelingMultipleProjects())));
        element.appendChild(createTextElement(ctx, "using-template", String.valueOf(sourceConfig.getIsUsingTemplate())));
        element.appendChild(createTextElement(ctx, "logging-in", String.valueOf(sourceConfig.getIsLoggingIn())));
        
        element.appendChild(createTextElement(ctx, "label", sourceConfig.getLabelScript()));
        element.appendChild(createTextElement(ctx, "preserve-w-o-label", String.valueOf(sourceConfig.getPreserveFilesWithoutLabel())));
        
        element.appendChild(createTextElement(ctx, "log-in", String.valueOf(sourceConfig.getIsLoggingIn())));
        
        element.appendChild(createTextElement(ctx, "do-not-update-have-list", String.valueOf(sourceConfig.getDoNotUpdateHaveList())));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(Element,
     *      XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext ctx) {
        getPersistentId(element);
        getPersistentVersion(element);
    
        // The base importer creates the config and fills the common fields; this cast requires
        // that it produced a PerforceSourceConfig.
        PerforceSourceConfig sourceConfig = (PerforceSourceConfig) super.doImport(element, ctx);
        
        // Boolean.valueOf yields true only for the text true in any letter case, so yes, 1 or an
        // empty value all become false.
        sourceConfig.setCleanupWorkspace(Boolean.valueOf(DOMUtils.getFirstChildText(element, "cleanup")));
        sourceConfig.setClient(DOMUtils.getFirstChildText(element, "client"));
        sourceConfig.setClientspecTemplateName(DOMUtils.getFirstChildText(element, "client-spec"));
        sourceConfig.setLabelingMultipleProjects(Boolean.valueOf(DOMUtils.getFirstChildText(element, "label-multi-projects")));
        // Read after client-spec, so this exported flag overrides the true that
        // setClientspecTemplateName forces for a non-null name.
        sourceConfig.setUsingTemplate(Boolean.valueOf(DOMUtils.getFirstChildText(element, "using-template")));
        sourceConfig.setLoggingIn(Boolean.valueOf(DOMUtils.getFirstChildText(element, "logging-in")));
        
        sourceConfig.setLabelScript(DOMUtils.getFirstChildText(element, "label"));
        sourceConfig.setPreserveFilesWithoutLabel(Boolean.valueOf(DOMUtils.getFirstChildText(element, "preserve-w-o-label")));
        
        // Overwrites the value set from logging-in above; on export both children come from the
        // same getter.
        sourceConfig.setLoggingIn(Boolean.valueOf(DOMUtils.getFirstChildText(element, "log-in")));
        
        sourceConfig.setDoNotUpdateHaveList(DOMUtils.getFirstChildTextAsBoolean(element, "do-not-update-have-list"));
        
        return sourceConfig;
    }

}
