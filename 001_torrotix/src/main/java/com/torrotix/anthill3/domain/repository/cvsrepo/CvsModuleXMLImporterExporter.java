/*
 * Converts a CvsModule to a DOM element and back. Export writes the six settings as text children
 * under names that differ from the field annotations ("dir-offset", "only-local-folder",
 * "prune-empty-dirs"), and import reads the same names. The two boolean flags are written as
 * "true" or "false".
 */
package com.torrotix.anthill3.domain.repository.cvsrepo;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CvsModuleXMLImporterExporter extends XMLImporterExporter {
    /**
     * This version number is stamped on each exported element by createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CvsModule module = (CvsModule) obj;
        Element element = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        // The module is registered with the export context as soon as its element exists, before
        // the children are appended.
        context.markAsExported(module);
        
        element.appendChild(
                createTextElement(context, "branch", module.getBranch()));
        element.appendChild(
                createTextElement(context, "module", module.getModule()));
        element.appendChild(
                createTextElement(context, "tag", module.getTag()));
        element.appendChild(
                createTextElement(context, "dir-offset", module.getDirectoryOffset()));
        element.appendChild(
                createTextElement(context, "only-local-folder", String.valueOf(module.isLocalFolderOnly())));
        element.appendChild(
                createTextElement(context, "prune-empty-dirs", String.valueOf(module.isPruneEmptyDirectories())));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // verify version
        getPersistentVersion(element);
        
        // A fresh module is always built here; the string setters receive whatever
        // getFirstChildText returns, even when a child element is absent.
        CvsModule dependency = new CvsModule();
        dependency.setBranch(
                DOMUtils.getFirstChildText(element, "branch"));
        dependency.setModule(
                DOMUtils.getFirstChildText(element, "module"));
        dependency.setTag(
                DOMUtils.getFirstChildText(element, "tag"));
        dependency.setDirectoryOffset(
                DOMUtils.getFirstChildText(element, "dir-offset"));
        String localFolderOnly = DOMUtils.getFirstChildText(element, "only-local-folder");
        // The flag is applied only when the child exists, so a missing element keeps the default
        // (local folder only false, prune true). Boolean.valueOf returns true only for "true",
        // ignoring case, so text such as "yes" becomes false.
        if (localFolderOnly != null) {
            dependency.setLocalFolderOnly(Boolean.valueOf(localFolderOnly));
        }
        String pruneEmptyDirs = DOMUtils.getFirstChildText(element, "prune-empty-dirs");
        if (pruneEmptyDirs != null) {
            dependency.setPruneEmptyDirectories(Boolean.valueOf(pruneEmptyDirs));
        }

        return dependency;
    }
}
