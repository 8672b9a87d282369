/*
 * Converts a TfsServer to and from a tfs-server XML element holding the server URL, issue URL and
 * TFS version. Values are written with the inherited text helper and read back by element name.
 * Each field is injected through persistence metadata, and a blank or missing version leaves the
 * object's default in place.
 */
package com.torrotix.anthill3.domain.singleton.bugs.tfs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TfsServerXMLMarshaller extends AbstractXMLMarshaller {
	/** Constant for the tfs server element */
    private static final String TFS_SERVER = "tfs-server";
    /** Constant for the tfs version element */
    private static final String TFS_VERSION = "tfs-version";
    /** Constant for the server url element */
    private static final String SERVER_URL = "server-url";
    /** Constant for the server issue url element */
    private static final String SERVER_ISSUE_URL = "server-issue-url";

    /**
	 * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(Object, Document)
	 */
	public Element marshal(Object o, Document doc) throws MarshallingException {
		// Stays null when the argument is not a TfsServer.
		Element result = null;
		TfsServer tfsServer = null;
		
		if (o instanceof TfsServer) {
		    tfsServer = (TfsServer) o;
		    result = doc.createElement(TFS_SERVER);
		    
		    appendChildTextElement(result, SERVER_URL, tfsServer.getServerUrl());
		    appendChildTextElement(result, SERVER_ISSUE_URL, tfsServer.getServerIssueUrl());
		    // The version is always written, because getTfsVersion starts from the default and is
		    // never null through the setter.
		    appendChildTextElement(result, TFS_VERSION, tfsServer.getTfsVersion());
		}
		
		return result;
	}


	/**
	 * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(Element)
	 */
	public Object unmarshal(Element element) throws MarshallingException {
	    TfsServer result = null;
		ClassMetaData md = ClassMetaData.get(TfsServer.class);
		FieldMetaData fmd = null;
		
		if (element != null) {
			// Created with isNew false, so tfsVersion starts at the class default "2008" before
			// any document value is applied.
			result = new TfsServer(false);
			
			try {
                injectChildElementText(element, SERVER_URL, result, md.getFieldMetaData("serverUrl"));
                injectChildElementText(element, SERVER_ISSUE_URL, result, md.getFieldMetaData("serverIssueUrl"));
                
                /*
                 * Allow this to default, or be overwritten with the value from the document.
                 */
                String tfsVersion = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, TFS_VERSION));
                if (tfsVersion != null) {
                    fmd = md.getFieldMetaData("tfsVersion");
                    // Injecting through metadata skips setTfsVersion, so the document's version is
                    // stored without being checked against the supported list.
                    fmd.injectValue(result, tfsVersion);
                }
                
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
		}
		
		return result;
	}
}
