/*
 * Persists a VersionOne resolve-issue integration as XML for storage. marshal adds text children
 * for status, resolution details and resolution reason to the parent's root element, plus a
 * boolean child for the closing-defect flag. unmarshal lets the parent build the object, then
 * injects each child's value into the matching field through the class's field metadata.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionOneResolveIssueIntegrationXMLMarshaller
    extends ResolveIssueIntegrationXMLMarshaller {
    
    /*--------- Constants  -----------*/

    private static final String STATUS = "status";
    private static final String RESOLUTION_REASON = "resolution-reason";
    private static final String RESOLUTION_DETAILS = "resolution-details";
    private static final String CLOSING_DEFECT = "closing-defect";
    /*--------- Public Methods ------------*/

    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        Element result = null;

        VersionOneResolveIssueIntegration publisher = (VersionOneResolveIssueIntegration)obj;
        Element rootElement = super.marshal(obj, doc);

        appendChildTextElement(rootElement, STATUS, publisher.getStatus());
        // Children are written with details before reason, whereas the constants and the
        // importer-exporter list reason first.
        appendChildTextElement(rootElement, RESOLUTION_DETAILS, publisher.getResolutionDetails());
        appendChildTextElement(rootElement, RESOLUTION_REASON, publisher.getResolutionReason());
        appendChildBooleanElement(rootElement, CLOSING_DEFECT, publisher.isClosingDefect());
        result = rootElement;

        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
        VersionOneResolveIssueIntegration result = null;
        // A null element yields null without calling the parent.
        if (element != null) {
            result = (VersionOneResolveIssueIntegration) super.unmarshal(element);

            // The metadata names match the private field names declared in
            // VersionOneResolveIssueIntegration, including the is prefix of isClosingDefect,
            // rather than the XML element names.
            ClassMetaData md = ClassMetaData.get(VersionOneResolveIssueIntegration.class);
            FieldMetaData fmd = null;

            fmd = md.getFieldMetaData("status");
            injectChildElementText(element, STATUS, result, fmd);

            fmd = md.getFieldMetaData("resolutionReason");
            injectChildElementText(element, RESOLUTION_REASON, result, fmd);

            fmd = md.getFieldMetaData("resolutionDetails");
            injectChildElementText(element, RESOLUTION_DETAILS, result, fmd);
    
            fmd = md.getFieldMetaData("isClosingDefect");
            // The closing-defect child is injected as a boolean rather than as text, matching
            // appendChildBooleanElement in marshal.
            injectChildElementBoolean(element, CLOSING_DEFECT, result, fmd);

        }
        return result;
    }
    
}
