/*
 * Converts a FixedNotificationRecipientGenerator to and from XML. marshal writes a recipients
 * element holding one recipient element per stored recipient, in list order, and unmarshal reads
 * that shape back into a generator. Each contact value sits in its own CDATA child element, and a
 * null value is written as an absent element, which unmarshal turns back into null. A recipient
 * with only an email therefore round-trips with its other three fields still null.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FixedNotificationRecipientGeneratorXMLMarshaller
extends AbstractXMLMarshaller {
    
    /* Constants */
    private static final String RECIPIENTS = "recipients";
    /**
     * These element names are shared by marshal and unmarshal, so renaming one makes XML written
     * under the old name unreadable by unmarshal.
     */
    private static final String RECIPIENT = "recipient";
    private static final String EMAIL_ADDRESS = "email-address";
    private static final String YAHOO_ID = "yahoo-id";
    private static final String XMPP_ID = "xmpp-id";
    private static final String MSN_ID = "msn-id";
    
    public FixedNotificationRecipientGeneratorXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(
     *          java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) 
    throws MarshallingException {
        Element result = null;
        // Any other object, null included, falls through, and null is returned rather than an
        // error.
        if (o instanceof FixedNotificationRecipientGenerator) {
            FixedNotificationRecipientGenerator fnrg = (FixedNotificationRecipientGenerator) o;
            result = doc.createElement(RECIPIENTS);
            
            FixedNotificationRecipient[] recipients = fnrg.getRecipients();
            for (int r = 0; r < recipients.length; r++) {
                Element recipientElement = doc.createElement(RECIPIENT);
                
                if (recipients[r].getEmailAddress() != null) {
                    Element emailElement = doc.createElement(EMAIL_ADDRESS);
                    // CDATA keeps characters such as '<' or '&' in a value, for example a property
                    // lookup expression, from needing escaping.
                    emailElement.appendChild(doc.createCDATASection(recipients[r].getEmailAddress()));
                    recipientElement.appendChild(emailElement);
                }
                
                if (recipients[r].getYahooId() != null) {
                    Element yahooElement = doc.createElement(YAHOO_ID);
                    yahooElement.appendChild(doc.createCDATASection(recipients[r].getYahooId()));
                    recipientElement.appendChild(yahooElement);
                }
                
                if (recipients[r].getXmppId() != null) {
                    Element xmppElement = doc.createElement(XMPP_ID);
                    xmppElement.appendChild(doc.createCDATASection(recipients[r].getXmppId()));
                    recipientElement.appendChild(xmppElement);
                }
                
                if (recipients[r].getMsnId() != null) {
                    Element msnElement = doc.createElement(MSN_ID);
                    msnElement.appendChild(doc.createCDATASection(recipients[r].getMsnId()));
                    recipientElement.appendChild(msnElement);
                }
                
                result.appendChild(recipientElement);
            }
        }
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(
     *          org.w3c.dom.Element)
     */
    public Object unmarshal(Element element)
    throws MarshallingException {
        // Passing false to the package-private constructor builds the generator as an existing
        // entity rather than a new one. A null element, or one with another tag name, leaves it
        // with an empty recipient list.
        FixedNotificationRecipientGenerator result = new FixedNotificationRecipientGenerator(false);
        try {
            if (element != null && element.getTagName().equals(RECIPIENTS)) {
                Element[] recipientElements = DOMUtils.getChildElementArray(element, RECIPIENT);
                List recipients = new LinkedList();
                for (int r = 0; r < recipientElements.length; r++) {
                    // Fields start null and are set only for child elements that are present; for
                    // a repeated child, only the first one is read.
                    FixedNotificationRecipient recipient = new FixedNotificationRecipient();
                    
                    Element emailElement = DOMUtils.getFirstChild(recipientElements[r], EMAIL_ADDRESS);
                    if (emailElement != null) {
                        recipient.setEmailAddress(DOMUtils.getChildText(emailElement));
                    }
                    
                    Element yahooElement = DOMUtils.getFirstChild(recipientElements[r], YAHOO_ID);
                    if (yahooElement != null) {
                        recipient.setYahooId(DOMUtils.getChildText(yahooElement));
                    }
                    
                    Element xmppElement = DOMUtils.getFirstChild(recipientElements[r], XMPP_ID);
                    if (xmppElement != null) {
                        recipient.setXmppId(DOMUtils.getChildText(xmppElement));
                    }
                    
                    Element msnElement = DOMUtils.getFirstChild(recipientElements[r], MSN_ID);
                    if (msnElement != null) {
                        recipient.setMsnId(DOMUtils.getChildText(msnElement));
                    }
                    
                    recipients.add(recipient);
                }
                // The list is injected straight into the recipientList field through persistence
                // metadata instead of going through addRecipient, so no dirty flag is raised and
                // duplicates are kept as read. The string must match the field's name in
                // FixedNotificationRecipientGenerator.
                ClassMetaData cmd = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = cmd.getFieldMetaData("recipientList");
                fmd.injectValue(result, recipients);
            }
        }
        catch (Exception e) {
            // Any failure while reading or injecting, including a runtime exception from an
            // unexpected element, is wrapped in a MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }

}
