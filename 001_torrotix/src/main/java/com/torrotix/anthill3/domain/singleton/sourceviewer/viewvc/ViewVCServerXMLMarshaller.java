/*
 * Converts ViewVCServer settings to and from a viewvc-server XML element that holds one server-url
 * child. marshal writes the URL through the inherited text-element helper. unmarshal builds a new
 * ViewVCServer and puts the child's text into its field through persistence field metadata.
 */
package com.torrotix.anthill3.domain.singleton.sourceviewer.viewvc;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ViewVCServerXMLMarshaller extends AbstractXMLMarshaller {
    private static final String VIEWVC_SERVER = "viewvc-server";
    private static final String SERVER_URL = "server-url";
    
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        // get the object
        ViewVCServer server = null;
        // Any other type, null included, yields null instead of an exception.
        if (obj instanceof ViewVCServer) {
            // see our required type
            server = (ViewVCServer) obj;
        }
        else {
            // pass up the line!
            return result;
        }
        
        // build our root element
        result = doc.createElement(VIEWVC_SERVER);
        
        // add the children
        appendChildTextElement(result, SERVER_URL, server.getServerUrl());

        // finish
        return result;
    }
    
    public Object unmarshal(Element el) throws MarshallingException {
        ViewVCServer result = null;
        
        // A null element gives a null result.
        if (el != null) {
            // build the object from the element
            result = new ViewVCServer(false);
            
            // The literal "serverUrl" names the private field of ViewVCServer, so renaming that
            // field means changing this string as well.
            ClassMetaData md = ClassMetaData.get(ViewVCServer.class);
            FieldMetaData fmd = null;
        
            // add the children
            fmd = md.getFieldMetaData("serverUrl");
            injectChildElementText(el, SERVER_URL, result, fmd);            
        }
        
        // finish
        return result;
    }
}
