/*
 * Writes a TfsModule to an XML element with one text child per field, and reads such an element
 * back into a new module.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TfsModuleXMLImporterExporter extends XMLImporterExporter {

    /**
     * Passed to createPersistentDependentElement on every export.
     */
    private static final int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        Element result = null;

        // Any object other than a TfsModule yields null rather than an exception.
        if (obj instanceof TfsModule) {
            TfsModule module = (TfsModule) obj;
            
            result = createPersistentDependentElement(module, context, elementName, CURRENT_VERSION);
            
            appendChildTextElement(result, context, TfsModule.SERVER_PATH, module.getServerPath());
            appendChildTextElement(result, context, TfsModule.CHANGESET, module.getChangeset());
            appendChildTextElement(result, context, TfsModule.LABEL, module.getLabel());
            appendChildTextElement(result, context, TfsModule.DIRECTORY_OFFSET, module.getDirectoryOffset());
        }

        return result;
    }


    @Override
    public Object doImport(Element objElement, XMLImportContext context) {
        // Values pass through the setters, so an imported server path such as "Proj/Main" is
        // stored as "$/Proj/Main" and the module is marked dirty for each changed field.
        TfsModule module = new TfsModule();

        String serverPath = DOMUtils.getFirstChildText(objElement, TfsModule.SERVER_PATH);
        module.setServerPath(serverPath);
        
        String changeset = DOMUtils.getFirstChildText(objElement, TfsModule.CHANGESET);
        module.setChangeset(changeset);
        
        String label = DOMUtils.getFirstChildText(objElement, TfsModule.LABEL);
        module.setLabel(label);
        
        String directoryOffset = DOMUtils.getFirstChildText(objElement, TfsModule.DIRECTORY_OFFSET);
        module.setDirectoryOffset(directoryOffset);

        return module;
    }
}
