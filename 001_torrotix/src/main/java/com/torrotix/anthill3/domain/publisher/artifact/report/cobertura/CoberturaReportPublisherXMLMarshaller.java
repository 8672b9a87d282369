/*
 * Converts a CoberturaReportPublisher to and from an XML element. Marshal and unmarshal first let
 * the parent marshaller handle the shared publisher fields, then add or read the base data
 * directory and publish-data flag as child elements.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.cobertura;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisherXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoberturaReportPublisherXMLMarshaller extends ReportPublisherXMLMarshaller {
	
	private static final String BASE_DATA_DIRECTORY = "base-data-directory";
	private static final String IS_PUBLISHING_DATA = "is-publishing-data";

    /**
     * Returns null for any object that is not an CoberturaReportPublisher.
     */
    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        Element result = null;
        
        if (obj instanceof CoberturaReportPublisher) {
            CoberturaReportPublisher publisher = (CoberturaReportPublisher) obj;
            // The two child elements below are appended to the element the parent marshaller
            // builds.
            result = super.marshal(obj, doc);
            
            appendChildTextElement(result, BASE_DATA_DIRECTORY, publisher.getBaseDataDirectory());
            appendChildBooleanElement(result, IS_PUBLISHING_DATA, publisher.isPublishData());
        }
        
        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
    	CoberturaReportPublisher result = (CoberturaReportPublisher) super.unmarshal(element);

        if (element != null) {
            // The fields are assigned directly, bypassing the setters, so restoring a publisher
            // does not call setDirty.
            result.baseDataDirectory = DOMUtils.getFirstChildText(element, BASE_DATA_DIRECTORY);
            String publishData = DOMUtils.getFirstChildText(element, IS_PUBLISHING_DATA);
            // Only text equal to "true", ignoring case, gives true; any other text, or null, gives
            // false.
            result.publishData = Boolean.valueOf(publishData);
        }
        return result;
    }
}
