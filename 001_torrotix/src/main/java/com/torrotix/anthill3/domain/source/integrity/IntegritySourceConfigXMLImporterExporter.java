/*
 * Exports and imports an Integrity source config to and from XML. Export creates the element
 * itself with createPersistentElement at CURRENT_VERSION, lets doBaseExport add the common fields,
 * then appends four text children. Import lets the parent build and fill the object, then sets the
 * same four fields through their setters.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class IntegritySourceConfigXMLImporterExporter extends
        SourceConfigXMLImporterExporter {

    private static int CURRENT_VERSION = 1;

    private static final String PROJECT_FILE_NAME = "project-file-name";
    private static final String PROJECT_DIR = "project-dir";
    private static final String TAG_NAME = "tag-name";
    private static final String BRANCH_NAME = "branch-name";

    @Override
    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        IntegritySourceConfig sourceConfig = (IntegritySourceConfig) obj;

        // Unlike the step exporters, the element is created here rather than by super.doExport,
        // and it is stamped with CURRENT_VERSION, which is 1.
        Element element = createPersistentElement(sourceConfig, context, name,
                CURRENT_VERSION);

        doBaseExport(element, sourceConfig, context);

        element.appendChild(createTextElement(context, PROJECT_FILE_NAME,
                sourceConfig.getProjectFileName()));
        element.appendChild(createTextElement(context, PROJECT_DIR,
                sourceConfig.getProjectDir()));
        element.appendChild(createTextElement(context, TAG_NAME,
                sourceConfig.getTag()));
        element.appendChild(createTextElement(context, BRANCH_NAME,
                sourceConfig.getBranch()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        IntegritySourceConfig sourceConfig = (IntegritySourceConfig) super.doImport(element, context);

        // Each value goes through its setter, so only a value that differs from the parent-built
        // object marks the config dirty. The child names read here match those written by
        // doExport.
        sourceConfig.setProjectFileName(DOMUtils.getFirstChildText(element, PROJECT_FILE_NAME));
        sourceConfig.setProjectDir(DOMUtils.getFirstChildText(element, PROJECT_DIR));
        sourceConfig.setTag(DOMUtils.getFirstChildText(element, TAG_NAME));
        sourceConfig.setBranch(DOMUtils.getFirstChildText(element, BRANCH_NAME));

        return sourceConfig;
    }
}
