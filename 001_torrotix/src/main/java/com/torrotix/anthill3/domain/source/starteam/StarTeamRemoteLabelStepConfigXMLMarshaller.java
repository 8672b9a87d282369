/*
 * Converts a StarTeam remote label step config to and from an XML element for persistence. marshal
 * starts from the element the parent step-config marshaller builds and appends label,
 * replace-label, date and message children. Each child wraps its value in a CDATA section, or is
 * left empty when the value is null. unmarshal lets the parent rebuild the object, then writes
 * each child's text straight into a named field through the persistence metadata, bypassing
 * setters, and skips any child that is absent.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  StarTeam remote label step config marshaller
 *
 */
public class StarTeamRemoteLabelStepConfigXMLMarshaller<T extends StarTeamRemoteLabelStepConfig> extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    /**
     * Child element names; marshal and unmarshal share these constants, so renaming one changes
     * both sides of the format.
     */
    private static final String LABEL = "label";
    private static final String REPLACE_LABEL = "replace-label";
    private static final String DATE = "date";
    private static final String MESSAGE = "message";

    /**
    *
    * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
    */
   @Override
   public Element marshal(T stepConfig, Document doc) throws MarshallingException {
       Element result = super.marshal(stepConfig, doc);
       
       Element labelElement = doc.createElement(LABEL);
       // A null value still produces the element, just without a CDATA child; each of the four
       // elements is always appended.
       if (stepConfig.getLabelString() != null) {
           labelElement.appendChild(doc.createCDATASection(stepConfig.getLabelString()));
       }
       result.appendChild(labelElement);

       Element replaceLabelElement = doc.createElement(REPLACE_LABEL);
       if (stepConfig.getReplaceLabelScript()!= null) {
           replaceLabelElement.appendChild(doc.createCDATASection(stepConfig.getReplaceLabelScript()));
       }
       result.appendChild(replaceLabelElement);

       Element dateElement = doc.createElement(DATE);
       if (stepConfig.getReplaceDateScript()!= null) {
           dateElement.appendChild(doc.createCDATASection(stepConfig.getReplaceDateScript()));
       }
       result.appendChild(dateElement);

       Element messageElement = doc.createElement(MESSAGE);
       if (stepConfig.getMessage() != null) {
           messageElement.appendChild(doc.createCDATASection(stepConfig.getMessage()));
       }
       result.appendChild(messageElement);
       
       return result;
   }

    /**
    *
    * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
    */
   @Override
   public T unmarshal(Element element) throws MarshallingException {
       T result = null;
       Element childElement = null;
       // Field metadata is looked up on StarTeamRemoteLabelStepConfig, so the names below must
       // match its declared fields; the replace-label child feeds replaceLabelStr and the date
       // child feeds dateStr.
       ClassMetaData md = ClassMetaData.get(StarTeamRemoteLabelStepConfig.class);
       FieldMetaData fmd = null;

       // A null element returns null without calling the parent.
       if (element != null) {
           result = super.unmarshal(element);
           
           childElement = DOMUtils.getFirstChild(element, LABEL);
           // A missing child leaves the field at whatever value the parent's unmarshal left,
           // rather than clearing it.
           if (childElement != null) {
               fmd = md.getFieldMetaData("labelStr");
               fmd.injectValue(result, DOMUtils.getChildText(childElement));
           }
           childElement = DOMUtils.getFirstChild(element, REPLACE_LABEL);
           if (childElement != null) {
               fmd = md.getFieldMetaData("replaceLabelStr");
               fmd.injectValue(result, DOMUtils.getChildText(childElement));
           }
           childElement = DOMUtils.getFirstChild(element, DATE);
           if (childElement != null) {
               fmd = md.getFieldMetaData("dateStr");
               fmd.injectValue(result, DOMUtils.getChildText(childElement));
           }
           childElement = DOMUtils.getFirstChild(element, MESSAGE);
           if (childElement != null) {
               fmd = md.getFieldMetaData("message");
               fmd.injectValue(result, DOMUtils.getChildText(childElement));
           }

       }
       return result;
   }
}
