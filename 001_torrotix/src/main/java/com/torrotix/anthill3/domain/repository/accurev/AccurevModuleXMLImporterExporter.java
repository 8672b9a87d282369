/*
 * Converts an AccurevModule to and from an export/import XML element whose child names (workspace,
 * stream, history-stream, disable-time-lock, label-on-history-stream) differ from those used by
 * the persistence marshaller. Export writes the versioned header from
 * createPersistentDependentElement, records the module as exported in the context, then appends
 * one text child per setting. Import reads the version and rebuilds a new module from the same
 * children.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AccurevModuleXMLImporterExporter extends SourceConfigXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String parentTag, XMLExportContext context) {
        AccurevModule module = (AccurevModule) obj;

        Element element = createPersistentDependentElement(module, context, parentTag,
            CURRENT_VERSION);
        
        context.markAsExported(module);
        
        element.appendChild(createTextElement(context, "workspace", module.getWorkspaceName()));
        element.appendChild(createTextElement(context, "stream", module.getStreamName()));
        element.appendChild(createTextElement(context, "history-stream", module.getHistoryStreamName()));
        // String.valueOf writes the flags as "true" or "false", which is the form Boolean.valueOf
        // reads back on import.
        element.appendChild(createTextElement(context, "disable-time-lock", String.valueOf(module.isDisableTimeLock())));
        element.appendChild(createTextElement(context, "label-on-history-stream", String.valueOf(module.isLabelOnHistoryStream())));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentVersion(element);
        
        AccurevModule module = new AccurevModule();
        module.setWorkspaceName(DOMUtils.getFirstChildText(element, "workspace"));
        module.setStreamName(DOMUtils.getFirstChildText(element, "stream"));
        module.setHistoryStreamName(DOMUtils.getFirstChildText(element, "history-stream"));
        // Boolean.valueOf returns true only for the text "true" in any letter case, so null or any
        // other text sets the flag to false.
        module.setDisableTimeLock(Boolean.valueOf(DOMUtils.getFirstChildText(element, "disable-time-lock")));
        module.setLabelOnHistoryStream(Boolean.valueOf(DOMUtils.getFirstChildText(element, "label-on-history-stream")));
        
        return module;
    }
}
