/*
 * Persists a TeamTrack transition integration as XML, extending the resolve-issue marshaller with
 * the transition name and the option list. marshal appends a "transition-name" text child, and an
 * "options" element with "option" children, to the element built by the superclass. unmarshal
 * reads them back and injects them into the fields named "transitionName" and "options", looked up
 * through ClassMetaData. Those strings must match the field names in
 * TeamTrackTransitionIssueIntegration, and the element names must match the constants used when
 * marshalling.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
public class TeamTrackTransitionIssueIntegrationXMLMarshaller extends ResolveIssueIntegrationXMLMarshaller {
    private static final String TRANSITION_NAME = "transition-name";
    private static final String OPTIONS = "options";
    private static final String OPTION = "option";

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(java.lang.Object,
     *      org.w3c.dom.Document)
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        TeamTrackTransitionIssueIntegration publisher = (TeamTrackTransitionIssueIntegration) obj;
        
        Element rootElement = super.marshal(obj, doc);

        appendChildTextElement(rootElement, TRANSITION_NAME, publisher.getTransitionName());
        
        List<String> options = publisher.getOptions();
        // The array is sized exactly to the list, so toArray fills this array instead of
        // allocating another one.
        String[] optionsArray = new String[options.size()];
        options.toArray(optionsArray);
        appendChildTextArrayElement(rootElement, OPTIONS, OPTION, optionsArray);
        
        result = rootElement;
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        TeamTrackTransitionIssueIntegration result = null;
        // A null element yields null without calling the superclass.
        if (element != null) {
            result = (TeamTrackTransitionIssueIntegration) super.unmarshal(element);
            ClassMetaData md = ClassMetaData.get(TeamTrackTransitionIssueIntegration.class);

            injectChildElementText(element, TRANSITION_NAME, result, md.getFieldMetaData("transitionName"));
            injectChildElementTextList(element, OPTIONS, OPTION, result, md.getFieldMetaData("options"));
        }
        return result;
    }
}
