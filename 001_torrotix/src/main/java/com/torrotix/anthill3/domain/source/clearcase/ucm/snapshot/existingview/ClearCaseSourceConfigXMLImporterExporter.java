/*
 * Writes a source config to an XML element for export and reads it back on import. doExport builds
 * a versioned persistent element, lets doBaseExport add the inherited fields, then appends one
 * text child per field of this class, with load rules nested in a wrapper. doImport lets the
 * superclass create the object, then fills it through its setters. Its element names
 * ("project-name", "stream", "view-dir", "load-rules") differ from those the marshaller in this
 * package uses, so the two XML forms can't stand in for each other.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ClearCaseSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    /**
     * Passed to createPersistentElement as the format version of exported elements.
     */
    private static int CURRENT_VERSION = 1;
    private static final String VIEW_STRATEGY = "view-statregy"; // misspelled key, kept as stored
    private static final String VIEW_STORAGE_DIRECTORY = "view-storage-directory";
    private static final String USE_TAGS = "use-tags";

    
    @Override
    public Element doExport(Object obj, String rootElementName, XMLExportContext context) { 
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) obj; 

        Element element = createPersistentElement(sourceConfig, context, rootElementName, ClearCaseSourceConfigXMLImporterExporter.CURRENT_VERSION);

        doBaseExport(element, sourceConfig, context); 

        // Booleans and the strategy are written with String.valueOf, so doImport reads them back
        // from text.
        element.appendChild(createTextElement(context, "build-from-child", String.valueOf(sourceConfig.getBuildingFromChildStream())));
        element.appendChild(createTextElement(context, "project-name", sourceConfig.getProjectVobName())); 
        element.appendChild(createTextElement(context, "stream", sourceConfig.getStreamName())); 
        element.appendChild(createTextElement(context, "view-dir", sourceConfig.getViewDirectory())); 
        element.appendChild(createTextElement(context, "view-name", sourceConfig.getViewName())); 
        element.appendChild(createTextArrayElement(sourceConfig.getLoadRuleArray(),
                                                   context, "load-rules", "load-rule"));
        element.appendChild(createTextElement(context, "network-storage-host-name", sourceConfig.getNetworkStorageHostName()));
        element.appendChild(createTextElement(context, "network-storage-host-path", sourceConfig.getNetworkStorageHostPath()));
        element.appendChild(createTextElement(context, "network-storage-global-path", sourceConfig.getNetworkStorageGlobalPath()));
        element.appendChild(createTextElement(context, VIEW_STRATEGY, String.valueOf(sourceConfig.getViewStrategy())));
        element.appendChild(createTextElement(context, VIEW_STORAGE_DIRECTORY, sourceConfig.getViewStorageDirectory()));
        element.appendChild(createTextElement(context, USE_TAGS, String.valueOf(sourceConfig.isUseTags())));
        
        return(element); 
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) { 
        getPersistentId(element); 
        getPersistentVersion(element); 
        
        // The superclass creates the object; the cast requires it to be this package's
        // ClearCaseSourceConfig.
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) super.doImport(element, context);
                                                            
        // Boolean.valueOf gives true only for "true" in any case, so a missing element yields
        // false.
        sourceConfig.setBuildingFromChildStream(Boolean.valueOf(DOMUtils.getFirstChildText(element, "build-from-child")));
        // Unlike the last three fields, these are set without a null check, so a missing element
        // sets the field to null.
        sourceConfig.setProjectVobName(DOMUtils.getFirstChildText(element, "project-name")); 
        sourceConfig.setStreamName(DOMUtils.getFirstChildText(element, "stream"));
        sourceConfig.setViewDirectory(DOMUtils.getFirstChildText(element, "view-dir")); 
        sourceConfig.setViewName(DOMUtils.getFirstChildText(element, "view-name"));
        sourceConfig.setNetworkStorageHostName(DOMUtils.getFirstChildText(element, "network-storage-host-name"));
        sourceConfig.setNetworkStorageHostPath(DOMUtils.getFirstChildText(element, "network-storage-host-path"));
        sourceConfig.setNetworkStorageGlobalPath(DOMUtils.getFirstChildText(element, "network-storage-global-path"));

        Element loadRulesElement = DOMUtils.getFirstChild(element, "load-rules");

        // Each rule passes through addLoadRule, so it is trimmed and blanks are dropped, and rules
        // are appended to any list the object already holds.
        Element[] loadRuleElements = DOMUtils.getChildElementArray(loadRulesElement, "load-rule");
        for (Element loadRuleElement : loadRuleElements) {
            sourceConfig.addLoadRule(DOMUtils.getChildText(loadRuleElement));
        }
        
        String viewStratName = DOMUtils.getFirstChildText(element, VIEW_STRATEGY);
        // A missing element keeps the default USE_EXISTING; an unknown name makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        if (viewStratName != null) {
            sourceConfig.setViewStrategy(CCUCMSnapshotStrategyEnum.valueOf(viewStratName));
        }
        
        String viewStorageDir = DOMUtils.getFirstChildText(element, VIEW_STORAGE_DIRECTORY);
        if (viewStorageDir != null) {
            sourceConfig.setViewStorageDirectory(viewStorageDir); 
        }
        
        String useTags = DOMUtils.getFirstChildText(element, USE_TAGS);
        // A missing element keeps tag use at its default of false.
        if (useTags != null) {
            sourceConfig.setUseTags(Boolean.valueOf(useTags));
        }
        
        return sourceConfig; 
    }
}
