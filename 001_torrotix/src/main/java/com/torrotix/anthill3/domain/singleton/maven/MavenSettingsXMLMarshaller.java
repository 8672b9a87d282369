/*
 * Converts MavenSettings to and from an empty "maven-settings" DOM element. No fields are read or
 * written.
 */
package com.torrotix.anthill3.domain.singleton.maven;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MavenSettingsXMLMarshaller extends AbstractXMLMarshaller {

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        Element result = null;
        // Any other object, including null, gives a null result rather than an exception.
        if (o instanceof MavenSettings) {
            
            result = doc.createElement(MAVEN_SETTINGS);
        }
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        MavenSettings result = null;

        ClassMetaData.get(MavenSettings.class);
        
        if (element != null) {
            // An element becomes an existing-object MavenSettings without its children being read;
            // a null element gives null.
            result = new MavenSettings(false);
        }
        
        return result;
    }
    
    private static final String MAVEN_SETTINGS = "maven-settings";
    
    private static final String REPO_LIST = "repo-list";
    
    private static final String IS_USED = "used";
}
