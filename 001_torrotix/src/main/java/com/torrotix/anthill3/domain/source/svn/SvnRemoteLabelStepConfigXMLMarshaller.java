package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 *  Class for converting a SvnRemoteLabelStepConfig to and from an XML Element.
 */
public class SvnRemoteLabelStepConfigXMLMarshaller<T extends SvnRemoteLabelStepConfig> 
    extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * These tag names are shared by marshal and unmarshal. They differ from the
     * importer/exporter's date-script, label-script and rev-script, so the two XML forms are not
     * interchangeable.
     */
    private static final String LABEL = "label";
    private static final String REPLACE_LABEL = "replace-label";
    private static final String REPLACE_REVISION = "replace-revision";    
    private static final String DATE = "date";
    private static final String MESSAGE = "message";
    
    /**
     *  Constructor
     */
    public SvnRemoteLabelStepConfigXMLMarshaller() {
        super();
    }

    /**
     *  Marshal the SvnRemoteLabelStepConfig into an Element.
     *  @param stepConfig The SvnRemoteLabelStepConfig to turn into XML
     *  @param doc The document to attach the XML to
     *  @return The XML, as an Element
     *  @throws MarshallingException
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        //Create the base Element
        Element result = super.marshal(stepConfig, doc);
        
        // Set the label element
        Element labelElement = doc.createElement(LABEL);
        // If the labelString is not null, append a cdata section and add it to the result
        if (stepConfig.getLabelString() != null) {
            // An element is appended only for a non-null value. A missing element therefore stands
            // for null, and unmarshal then leaves that field untouched.
            labelElement.appendChild(doc.createCDATASection(stepConfig.getLabelString()));
            result.appendChild(labelElement);
        }        
        
        // Set the replaceLabel element
        Element replaceLabelElement = doc.createElement(REPLACE_LABEL);
        // If replaceLabelStr is not null, append a cdata section and add it to the result
        if (stepConfig.getReplaceLabelScript() != null) {
            replaceLabelElement.appendChild(doc.createCDATASection(stepConfig.getReplaceLabelScript()));
            result.appendChild(replaceLabelElement);
        }

        // Set the replaceRevision element
        Element replaceRevisionElement = doc.createElement(REPLACE_REVISION);
        // If replaceRevisionStr is not null, append a cdata section and add it to the result
        if (stepConfig.getReplaceRevisionScript() != null) {
            replaceRevisionElement.appendChild(doc.createCDATASection(stepConfig.getReplaceRevisionScript()));
            result.appendChild(replaceRevisionElement);
        }
 
        // Set the date element
        Element dateElement = doc.createElement(DATE);
        // If the dateStr is not null, append a cdata section and add it to the result
        if (stepConfig.getReplaceDateScript() != null) {
            dateElement.appendChild(doc.createCDATASection(stepConfig.getReplaceDateScript()));
            result.appendChild(dateElement);
        }
        
        // Set the message element
        Element messageElement = doc.createElement(MESSAGE);
        // If the message is not null, append a cdata section and add it to the result
        if (stepConfig.getMessage() != null) {
            messageElement.appendChild(doc.createCDATASection(stepConfig.getMessage()));
            result.appendChild(messageElement);
        }
        
        // Children are written in the order label, replace-label, replace-revision, date, message.
        // Unmarshal looks each one up by name, so the order does not matter when reading.
        return result;
    }
    
    /**
     *  Unmarshal an Element into a SvnRemoteLabelStepConfig.
     *  @param element The element to turn into a SvnRemoteLabelStepConfig
     *  @return The SvnRemoteLabelStepConfig object
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        Element childElement = null;
        // Metadata always comes from SvnRemoteLabelStepConfig, even when T is a subclass. The
        // field names passed below must match the declared field names exactly, not the getter
        // names.
        ClassMetaData md = ClassMetaData.get(SvnRemoteLabelStepConfig.class);
        FieldMetaData fmd = null;
    
        // A null element yields a null result.
        if (element != null) {
            // Run the base unmarshal
            result = super.unmarshal(element);
            
            // Get the label
            childElement = DOMUtils.getFirstChild(element, LABEL);
            if (childElement != null) {
                // "labelStr" is not declared in SvnRemoteLabelStepConfig itself. It must match the
                // name of the inherited field behind getLabelString().
                fmd = md.getFieldMetaData("labelStr");
                // The value is written into the field by name, not through a setter, so setDirty
                // is not called during unmarshalling.
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
            
            // Get the replaceLabel
            childElement = DOMUtils.getFirstChild(element, REPLACE_LABEL);
            if (childElement != null) {
                fmd = md.getFieldMetaData("replaceLabelStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            // Get the replaceRevisionStr
            childElement = DOMUtils.getFirstChild(element, REPLACE_REVISION);
            if (childElement != null) {
                fmd = md.getFieldMetaData("replaceRevisionStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
             
            // Get the date string
            childElement = DOMUtils.getFirstChild(element, DATE);
            if (childElement != null) {
                fmd = md.getFieldMetaData("dateStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            // Get the message
            childElement = DOMUtils.getFirstChild(element, MESSAGE);
            if (childElement != null) {
                // Like "labelStr", "message" is an inherited field name and must match that field
                // exactly.
                fmd = md.getFieldMetaData("message");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }
        
        return result;
    }
}
