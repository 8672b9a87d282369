/*
 * Persists an AccurevModule as an accurev-module DOM element and restores it. marshal writes each
 * non-null string setting as a CDATA child and always writes both boolean flags as text. unmarshal
 * reads whichever of those children are present, assigns the module's protected fields directly,
 * and wraps any failure in MarshallingException. Null input on either side yields null.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AccurevModuleXMLMarshaller extends SourceConfigXMLMarshaller {
//////////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////////
    private static final String ACCUREV_MODULE = "accurev-module";
    private static final String DIRECTORY_OFFSET = "directoryOffset";
    private static final String WORKSPACE_NAME = "workspace-name";
    private static final String STREAM_NAME = "stream-name";
    private static final String HISTORY_STREAM_NAME = "history-stream-name";
    private static final String DISABLE_TIME_LOCK = "disable-time-lock";
    private static final String LABEL_ON_HISTORY_STREAM = "label-on-hist-stream";
        
    
//////////////////////////////////////////////////////////////////////////////
// XML init
//////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor
     */
    public AccurevModuleXMLMarshaller() {
        super();
    }


//////////////////////////////////////////////////////////////////////////////
//  Marshalling implementation
//////////////////////////////////////////////////////////////////////////////
    /**
     * @see com.torrotix.anthill3.domain.persistent.Marshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) 
    throws MarshallingException {
        // result stays null when o is null, so marshal returns null rather than an empty element.
        Element result = null;
        AccurevModule module = null;
        if (o != null) {
            module = (AccurevModule)o;
            // Each string setting is wrapped in a CDATA section, so characters such as < or & in a
            // stream or workspace name need no escaping.
            result = doc.createElement(ACCUREV_MODULE);
            Element dirOffsetElement = doc.createElement(DIRECTORY_OFFSET);
            // A null string setting produces no child element, and unmarshal then leaves that
            // field at its initial null.
            if (module.getDirectoryOffset() != null) {
                dirOffsetElement.appendChild(
                    doc.createCDATASection(
                        module.getDirectoryOffset()));
                
                result.appendChild(dirOffsetElement);
            }
            
            Element workspaceNameElement = doc.createElement(WORKSPACE_NAME);
            if (module.getWorkspaceName() != null) {
                workspaceNameElement.appendChild(
                    doc.createCDATASection(
                        module.getWorkspaceName()));
                
                result.appendChild(workspaceNameElement);
            }
            
            Element streamNameElement = doc.createElement(STREAM_NAME);
            if (module.getStreamName() != null) {
                streamNameElement.appendChild(
                    doc.createCDATASection(
                        module.getStreamName()));
                
                result.appendChild(streamNameElement);
            }
            
            Element historyStreamNameElement = doc.createElement(HISTORY_STREAM_NAME);
            if (module.getHistoryStreamName() != null) {
                historyStreamNameElement.appendChild(
                    doc.createCDATASection(
                        module.getHistoryStreamName()));
                
                result.appendChild(historyStreamNameElement);
            }
            
            // Both flags are always written as plain text "true" or "false", because a primitive
            // boolean has no null case to skip.
            Element timeLockElement = doc.createElement(DISABLE_TIME_LOCK);
            timeLockElement.appendChild(doc.createTextNode(String.valueOf(module.isDisableTimeLock())));
            result.appendChild(timeLockElement);
            
            Element labelOnHistoryStreamElement = doc.createElement(LABEL_ON_HISTORY_STREAM);
            labelOnHistoryStreamElement.appendChild(doc.createTextNode(String.valueOf(module.isLabelOnHistoryStream())));
            result.appendChild(labelOnHistoryStreamElement);
        }
        return result;
    }
    
    
//////////////////////////////////////////////////////////////////////////////
//  Unmarshalling implementation
//////////////////////////////////////////////////////////////////////////////
    /**
     * @see com.torrotix.anthill3.domain.persistent.Marshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) 
    throws MarshallingException {
        AccurevModule result = null;
 
        try {
        	if (element != null) {
                // Fields are assigned directly rather than through the setters, so restoring
                // values does not pass through setDirty.
                result = new AccurevModule();
        		
                // Every child is optional: a missing element leaves the matching field at its
                // initial value, which is null for the strings and false for the flags.
                Element childElement = DOMUtils.getFirstChild(element, DIRECTORY_OFFSET);
                if (childElement != null) {
        		    result.dirOffset = DOMUtils.getChildText(childElement);
                }
            
                childElement = DOMUtils.getFirstChild(element, WORKSPACE_NAME);
                if (childElement != null) {
        		    result.workspaceName = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, STREAM_NAME);
                if (childElement != null) {
        		    result.streamName = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, HISTORY_STREAM_NAME);
                if (childElement != null) {
        		    result.historyStreamName = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, DISABLE_TIME_LOCK);
                if (childElement != null) {
        		    // Boolean.valueOf returns true only for "true" in any letter case; any other
        		    // text, or null, gives false.
        		    result.disableTimeLock = Boolean.valueOf(DOMUtils.getChildText(childElement));
                }
                
                childElement = DOMUtils.getFirstChild(element, LABEL_ON_HISTORY_STREAM);
                if (childElement != null) {
        		    result.labelOnHistoryStream = Boolean.valueOf(DOMUtils.getChildText(childElement));
                }
        	}
        	return result;
        } catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
