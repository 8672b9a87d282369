/*
 * Converts AgentManagerSettings to and from a DOM element named settings with two children, one
 * holding the heartbeat interval and one the missed-heartbeat count, each as decimal text.
 * Marshalling reads through the getters. Unmarshalling builds an instance with isNew false and
 * writes the parsed numbers into its fields through class field metadata rather than the setters,
 * which would call setDirty.
 */
package com.torrotix.anthill3.domain.singleton.agentmanager;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgentManagerSettingsXMLMarshaller extends AbstractXMLMarshaller {
    private static final String SETTINGS = "settings";
    private static final String HEARTBEAT_INTERVAL = "heartbean-interval-milis";
    private static final String MAX_MISSED_HEARTBEAT_COUNT = "max-missed-heartbeat-count";
    
    
    public Element marshal(Object o, Document doc) {
        Element result = null;
        AgentManagerSettings settings = null;
        Element intervalElement = null;
        Element countElement = null;
        
        // Any other object, including null, yields a null element rather than an exception.
        if (o instanceof AgentManagerSettings) {
            settings = (AgentManagerSettings) o;
            
            result = doc.createElement(SETTINGS);
            
            intervalElement = doc.createElement(HEARTBEAT_INTERVAL);
            // For example an interval of 30000 and a count of 3 produce text nodes 30000 and 3.
            intervalElement.appendChild(doc.createTextNode(String.valueOf(settings.getHeartbeatIntervalInMilis())));
            result.appendChild(intervalElement);
                    
            countElement = doc.createElement(MAX_MISSED_HEARTBEAT_COUNT);
            countElement.appendChild(doc.createTextNode(String.valueOf(settings.getMaxMissedHeartbeatCount())));
            result.appendChild(countElement);
        }
        
        return result;
    }
    
    public Object unmarshal(Element element) throws MarshallingException {
        AgentManagerSettings result = null;
        long interval = 0;
        int count = 0;
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(AgentManagerSettings.class);
        FieldMetaData fmd = null;
        
        // A null element yields null.
        if (element != null) {
            result = new AgentManagerSettings(false);
            
            childElement = DOMUtils.getFirstChild(element, HEARTBEAT_INTERVAL);
            // Text that is not a valid long makes parseLong throw NumberFormatException, which is
            // not wrapped in MarshallingException.
            interval = Long.parseLong(DOMUtils.getChildText(childElement));
            // These names must match the private fields of AgentManagerSettings; renaming either
            // side breaks loading.
            fmd = md.getFieldMetaData("heartbeatIntervalInMilis");
            fmd.injectValue(result, interval);
            
            childElement = DOMUtils.getFirstChild(element, MAX_MISSED_HEARTBEAT_COUNT);
            count = Integer.parseInt(DOMUtils.getChildText(childElement));
            fmd = md.getFieldMetaData("maxMissedHeartbeatCount");
            fmd.injectValue(result, count);
        }
        
        return result;
    }
}
