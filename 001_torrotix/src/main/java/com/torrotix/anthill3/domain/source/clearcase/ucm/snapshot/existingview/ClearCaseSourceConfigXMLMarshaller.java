/*
 * Converts a source config to and from a "source-config" DOM element for persistence. marshal
 * records the runtime class name, lets appendCommonElements write the inherited fields, adds one
 * child per field and writes each load rule as its own CDATA element. unmarshal builds an instance
 * with the non-new constructor, lets injectCommonElements fill the inherited fields using class
 * metadata, then assigns the package-visible fields directly, so setDirty is never called. A field
 * whose element is missing keeps its initializer default, and any exception comes out wrapped in
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearCaseSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller<ClearCaseSourceConfig> {
    
    private static final long serialVersionUID = 1L;
    
    private static final String VIEW_NAME = "view-name";
    private static final String STREAM_NAME = "stream-name";
    private static final String BUILD_FROM_CHILD_STREAM = "build-from-child-stream";
    /**
     * Stored data uses exactly this key text, so changing its spelling would leave saved VOB names
     * unread.
     */
    private static final String PROJECT_VOB_NAME = "prject-vob-name";
    private static final String VIEW_DIRECTORY = "view-directory";
    private static final String VIEW_STRATEGY = "view-statregy"; // misspelled key, kept as stored
    private static final String VIEW_STORAGE_DIRECTORY = "view-storage-directory";
    private static final String USE_TAGS = "use-tags";
    private static final String LOAD_RULE = "load-rule";
    private static final String NETWORK_STORAGE_HOSTNAME = "network-storage-host-name";
    private static final String NETWORK_STORAGE_HOSTPATH = "network-storage-host-path";
    private static final String NETWORK_STORAGE_GLOBALPATH = "network-storage-global-path";

    
    public Element marshal(ClearCaseSourceConfig source, Document doc) throws MarshallingException {
        Element result;
        
        // A null config marshals to null instead of an empty element.
        if (source == null) {
            result = null;
        }
        else {
            result = doc.createElement("source-config");
                        
            // Records the runtime class name on the element.
            result.setAttribute("class", source.getClass().getName());
            
            appendCommonElements(result, source);
            
            appendChildTextElement(result, VIEW_DIRECTORY, source.getViewDirectory());
            appendChildTextElement(result, VIEW_NAME, source.getViewName());
            appendChildTextElement(result, PROJECT_VOB_NAME, source.getProjectVobName());
            appendChildTextElement(result, STREAM_NAME, source.getStreamName());
            appendChildBooleanElement(result, BUILD_FROM_CHILD_STREAM, source.getBuildingFromChildStream());
            appendChildTextElement(result, VIEW_STRATEGY, source.getViewStrategy());
            appendChildTextElement(result, VIEW_STORAGE_DIRECTORY, source.getViewStorageDirectory());
            appendChildBooleanElement(result, USE_TAGS, source.isUseTags());
            appendChildTextElement(result, NETWORK_STORAGE_HOSTNAME, source.getNetworkStorageHostName());
            appendChildTextElement(result, NETWORK_STORAGE_HOSTPATH, source.getNetworkStorageHostPath());
            appendChildTextElement(result, NETWORK_STORAGE_GLOBALPATH, source.getNetworkStorageGlobalPath());

            String[] loadRuleArray = source.getLoadRuleArray();
            // Load rules are written as repeated siblings with no wrapper; a null entry creates an
            // element but never attaches it.
            for (String element : loadRuleArray) {
                // Construct the load-rule element
                Element loadRuleElement = doc.createElement(LOAD_RULE);
                if (element != null) {
                    loadRuleElement.appendChild(doc.createCDATASection(element));
                    result.appendChild(loadRuleElement);
                }
            }
        }        
        return result;
    }


    public ClearCaseSourceConfig unmarshal(Element element) throws MarshallingException {
        ClearCaseSourceConfig result = null;

        try { 
            if (element != null) {
                ClassMetaData md;
                // The assignment inside the call sets result before the metadata lookup uses it.
                md = ClassMetaData.getFor(result = new ClearCaseSourceConfig(false));
    
                injectCommonElements(element, result, md);
                
                String viewDirectory = DOMUtils.getFirstChildText(element, VIEW_DIRECTORY);
                // Each guard keeps the field default (null, false or USE_EXISTING) when its
                // element is missing.
                if (viewDirectory != null) {
                    result.viewDirectory = viewDirectory;
                }

                String viewName = DOMUtils.getFirstChildText(element, VIEW_NAME);
                if (viewName != null) {
                    result.viewName = viewName;
                }
                
                String vobName = DOMUtils.getFirstChildText(element, PROJECT_VOB_NAME);
                if (vobName != null) {
                    result.projectVobName = vobName;
                }
                
                String streamName = DOMUtils.getFirstChildText(element, STREAM_NAME);
                if (streamName != null) {
                    result.streamName = streamName;
                }
                
                String childStream = DOMUtils.getFirstChildText(element, BUILD_FROM_CHILD_STREAM);
                if (childStream != null) {
                    // Gives true only for "true" in any case, e.g. "TRUE" gives true and "yes"
                    // gives false.
                    result.buildingFromChildStream = Boolean.valueOf(childStream);
                }

                String viewStrategy = DOMUtils.getFirstChildText(element, VIEW_STRATEGY);
                if (viewStrategy != null) {
                    // An unknown name throws IllegalArgumentException. The catch below rethrows it,
                    // so no partly read config is returned.
                    result.viewStrategy = CCUCMSnapshotStrategyEnum.valueOf(viewStrategy);
                } 
                
                String viewStorageDirectory = DOMUtils.getFirstChildText(element, VIEW_STORAGE_DIRECTORY);
                if (viewStorageDirectory != null) {
                    result.viewStorageDirectory = viewStorageDirectory;
                }
                
                String useTags = DOMUtils.getFirstChildText(element, USE_TAGS);
                if (useTags != null) {
                    result.isUseTags = Boolean.valueOf(useTags);
                }
                
                String networkStorageHostName = DOMUtils.getFirstChildText(element, NETWORK_STORAGE_HOSTNAME);
                if (networkStorageHostName != null) {
                    result.networkStorageHostName = networkStorageHostName;
                }
                
                String networkStorageHostPath = DOMUtils.getFirstChildText(element, NETWORK_STORAGE_HOSTPATH);
                if (networkStorageHostPath != null) {
                    result.networkStorageHostPath = networkStorageHostPath;
                }
                
                String networkStorageGlobalPath = DOMUtils.getFirstChildText(element, NETWORK_STORAGE_GLOBALPATH);
                if (networkStorageGlobalPath != null) {
                    result.networkStorageGlobalPath = networkStorageGlobalPath;
                }
                
                // Rules are not trimmed or filtered here, unlike addLoadRule, and the new list
                // replaces the one from construction.
                List<String> loadRuleList = new ArrayList<String>();
                loadRuleList.addAll(DOMUtils.getChildElementValues(element, LOAD_RULE));
                result.loadRuleList = loadRuleList;
                
            }
        }
        catch (Exception e) {
            // Wraps every failure, including the IllegalArgumentException from an unknown strategy
            // name, and drops the partly filled config.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
