/*
 * Reads and writes Mercurial source configs as XML. Export creates a persistent element stamped
 * with CURRENT_VERSION, writes the base source config content, then appends the repository URL,
 * repository name and revision as text children. Import has SourceConfigXMLImporterExporter create
 * the config from the element, then sets those three values from the same-named children. Export
 * and import must use the same element-name constants for the values to round-trip.
 */
package com.torrotix.anthill3.domain.source.mercurial;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class MercurialSourceConfigXMLImporterExporter
    extends SourceConfigXMLImporterExporter {

    /**
     * The version number written onto each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    /**
     * These names differ from the "repo-url" and "repo-name" annotation names on the config's
     * fields. They apply only to this importer/exporter's format.
     */
    private static final String REPOSITORY_URL = "repository-url";
    private static final String REPOSITORY_NAME = "repository-name";
    private static final String REVISION = "revision";
    
    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        MercurialSourceConfig sourceConfig = (MercurialSourceConfig) obj;

        // The element is built here rather than by a parent doExport call. doBaseExport then adds
        // the shared source config content before the Mercurial children.
        Element result = createPersistentElement(sourceConfig, context, elementName, CURRENT_VERSION);
        doBaseExport(result, sourceConfig, context);

        // The children are appended in the order URL, name, revision. Import looks each one up by
        // name, so their order does not matter there.
        result.appendChild(createTextElement(context, REPOSITORY_URL, sourceConfig.getRepositoryUrl()));
        result.appendChild(createTextElement(context, REPOSITORY_NAME, sourceConfig.getRepositoryName()));
        result.appendChild(createTextElement(context, REVISION, sourceConfig.getRevision()));
        
        return result;
    }

    @Override
    public Object doImport(Element data, XMLImportContext context) {
        getPersistentId(data);
        getPersistentVersion(data);
        
        // The parent import creates the config and fills the shared settings, and the cast assumes
        // it yields a MercurialSourceConfig.
        MercurialSourceConfig sourceConfig = (MercurialSourceConfig) super.doImport(data, context);
        
        // Each setter marks the imported config dirty.
        sourceConfig.setRepositoryUrl(DOMUtils.getFirstChildText(data, REPOSITORY_URL));
        sourceConfig.setRepositoryName(DOMUtils.getFirstChildText(data, REPOSITORY_NAME));
        sourceConfig.setRevision(DOMUtils.getFirstChildText(data, REVISION));

        return sourceConfig;
    }
}
