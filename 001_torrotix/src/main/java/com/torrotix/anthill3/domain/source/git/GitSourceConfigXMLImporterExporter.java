/*
 * Converts a GitSourceConfig to and from an XML element. Export writes a persistent element
 * stamped with CURRENT_VERSION, lets doBaseExport add the shared source config content, and then
 * appends one text child each for the URL, the name and the revision. Import lets the parent
 * importer build the config and then sets those three values from the children with the same
 * names.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * XML importer and exporter for a GitSourceConfig
 */
public class GitSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    
    /**
     * Export and import must use these same names; they are separate from the element names
     * declared on the config's fields.
     */
    private static final String REPOSITORY_URL = "repository-url";
    private static final String REPOSITORY_NAME = "repository-name";
    private static final String REVISION = "revision";
    
    
    @Override
    public Element doExport(Object entity, String tagName, XMLExportContext context) {
        GitSourceConfig sourceConfig = (GitSourceConfig) entity;
        
        Element element = createPersistentElement(sourceConfig, context,
                tagName, CURRENT_VERSION);
        
        doBaseExport(element, sourceConfig, context);

        element.appendChild(createTextElement(context, REPOSITORY_URL,
                sourceConfig.getRepositoryUrl()));

        element.appendChild(createTextElement(context, REPOSITORY_NAME,
                sourceConfig.getRepositoryName()));

        element.appendChild(createTextElement(context, REVISION,
                sourceConfig.getRevision()));

        return element;
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The cast relies on the parent importer creating a GitSourceConfig for this element.
        GitSourceConfig sourceConfig = (GitSourceConfig) super.doImport(element, context);

        sourceConfig.setRepositoryUrl(DOMUtils.getFirstChildText(element, REPOSITORY_URL));
        sourceConfig.setRepositoryName(DOMUtils.getFirstChildText(element, REPOSITORY_NAME));
        sourceConfig.setRevision(DOMUtils.getFirstChildText(element, REVISION));

        return sourceConfig;
    }
}
