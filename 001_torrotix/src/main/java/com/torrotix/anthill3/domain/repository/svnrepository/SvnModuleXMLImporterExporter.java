/*
 * Writes an SvnModule to an XML element and reads it back, for the import/export framework of the
 * base class. Export builds a versioned element, records the module as exported in the context and
 * adds one text child per setting; import builds a new module from those same children. The child
 * names used by both methods must stay identical, and the owner is neither written nor read.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SvnModuleXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SvnModule module = (SvnModule) obj;

        Element element = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        context.markAsExported(module);

        // Children go out in alphabetical order of name; import looks each one up by name, so the
        // order need not match.
        element.appendChild(createTextElement(context, "branch", module.getBranch()));
        element.appendChild(createTextElement(context, "branches-url", module.getBranchesUrl()));
        element.appendChild(createTextElement(context, "dir-offset", module.getDirectoryOffset()));
        element.appendChild(createTextElement(context, "rev", module.getRevision()));
        element.appendChild(createTextElement(context, "tag", module.getTag()));
        element.appendChild(createTextElement(context, "tags-url", module.getTagsUrl()));
        element.appendChild(createTextElement(context, "url", module.getUrl()));

        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, XMLImportContext context)
     */
    public Object doImport(Element element, XMLImportContext context) {
        // The stored version is read but not acted on; with CURRENT_VERSION at 1 there is only one
        // layout to read.
        getPersistentVersion(element);
        SvnModule module = new SvnModule();

        module.setBranch(DOMUtils.getFirstChildText(element, "branch"));
        module.setBranchesUrl(DOMUtils.getFirstChildText(element, "branches-url"));
        module.setDirectoryOffset(DOMUtils.getFirstChildText(element, "dir-offset"));
        module.setRevision(DOMUtils.getFirstChildText(element, "rev"));
        module.setTag(DOMUtils.getFirstChildText(element, "tag"));
        module.setTagsUrl(DOMUtils.getFirstChildText(element, "tags-url"));
        module.setUrl(DOMUtils.getFirstChildText(element, "url"));

        return module;
    }
}
