/*
 * Converts a Jira resolve-issue integration to and from a DOM element by adding two text children,
 * action-name and comment-body, to what the parent marshaller writes and reads. marshal lets the
 * superclass build the element and then appends both values. unmarshal lets the superclass rebuild
 * the object and then injects both values into its fields through class metadata.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JiraResolveIssueIntegrationXMLMarshaller extends ResolveIssueIntegrationXMLMarshaller {

    private static final String ACTION_NAME = "action-name";
    private static final String COMMENT_BODY = "comment-body";

    @Override
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = super.marshal(obj, doc);
        JiraResolveIssueIntegration publisher = (JiraResolveIssueIntegration) obj;

        appendChildTextElement(result, ACTION_NAME, publisher.getActionName());
        appendChildTextElement(result, COMMENT_BODY, publisher.getCommentBody());
        
        return result;
    }

    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        JiraResolveIssueIntegration result = null;
        
        // A null element skips all work, and null is returned without calling the superclass.
        if (element != null) {
            result = (JiraResolveIssueIntegration) super.unmarshal(element);
            
            // The strings "actionName" and "commentBody" must match fields declared on
            // JiraResolveIssueIntegration for the metadata lookup to find them.
            ClassMetaData md = ClassMetaData.get(JiraResolveIssueIntegration.class);
            
            injectChildElementText(element, ACTION_NAME, result, 
                                   md.getFieldMetaData("actionName"));
            
            injectChildElementText(element, COMMENT_BODY, result, 
                                   md.getFieldMetaData("commentBody"));
        }
        
        return result;
    }
}
