/*
 * Marshals a CVS remote label step configuration to a DOM element and back, extending the generic
 * step marshaller with label, replacement script, date, flag and command option children. marshal
 * writes text values as CDATA sections, so script content needs no escaping. unmarshal writes
 * values straight into fields through persistence metadata rather than through setters. Both
 * directions share the child names in the constants, except the command option element, whose name
 * is written inline in each method.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The type parameter lets subclasses of the config reuse this marshaller and keep their own type
 * on unmarshal.
 */
public class CvsRemoteLabelStepConfigXMLMarshaller<T extends CvsRemoteLabelStepConfig> 
extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
    
    protected static final String LABEL = "label";
    protected static final String REPLACE_LABEL = "replace-label";
    protected static final String DATE = "date";
    protected static final String USE_HEAD_IF_NO_MATCH = "use-head-if-no-match";
    protected static final String CREATE_BRANCH = "create-branch";
    
    
    @Override
    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
        Element result = null;
        result = super.marshal(stepConfig, doc);
        
        // The label, replacement label and date elements are always appended. Each is left empty
        // when its value is null, so a reader finds all three even when unset.
        Element labelElement = doc.createElement(LABEL);
        if (stepConfig.getLabelString() != null) {
            labelElement.appendChild(doc.createCDATASection(stepConfig.getLabelString()));
        }
        result.appendChild(labelElement);
        
        Element replaceLabelElement = doc.createElement(REPLACE_LABEL);
        if(stepConfig.getReplaceLabelScript() != null){
            replaceLabelElement.appendChild(doc.createCDATASection(stepConfig.getReplaceLabelScript()));
        }
        result.appendChild(replaceLabelElement);
        
        Element dateElement = doc.createElement(DATE);
        if(stepConfig.getReplaceDateScript() != null){
            dateElement.appendChild(doc.createCDATASection(stepConfig.getReplaceDateScript()));    
        }
        result.appendChild(dateElement);
        
        Element useHeadElement = doc.createElement(USE_HEAD_IF_NO_MATCH);
        useHeadElement.appendChild(doc.createCDATASection(Boolean.toString(stepConfig.isUseHeadIfNoMatch())));
        result.appendChild(useHeadElement);
        
        Element createBranchElement = doc.createElement(CREATE_BRANCH);
        createBranchElement.appendChild(doc.createCDATASection(Boolean.toString(stepConfig.isCreateBranch())));
        result.appendChild(createBranchElement);
        
        // Unlike the other children, the command option element is left out entirely when no
        // options are set.
        if(stepConfig.getCommandOptions() != null){
            Element commandOptsElement = doc.createElement("commandOpts");   
            commandOptsElement.appendChild(doc.createCDATASection(stepConfig.getCommandOptions()));      
            result.appendChild(commandOptsElement);
        }
        
        return result;
    }
    
    
    @Override
    public T unmarshal(Element element) 
    throws MarshallingException {
        T result = null;
        Element childElement = null;
                
        // Metadata comes from CvsRemoteLabelStepConfig whatever T is, so every field name used
        // below must exist on that class.
        ClassMetaData md = ClassMetaData.get(CvsRemoteLabelStepConfig.class);
        FieldMetaData fmd = null;
        
        // A null element yields null without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);
            
            injectChildElementText(element, LABEL, result, md.getFieldMetaData("labelStr"));
            injectChildElementText(element, REPLACE_LABEL, result, md.getFieldMetaData("replaceLabelStr"));
            injectChildElementText(element, DATE, result, md.getFieldMetaData("dateStr"));
            
            childElement = DOMUtils.getFirstChild(element, USE_HEAD_IF_NO_MATCH);
            // A missing flag element leaves the field as the base unmarshal left it. A present one
            // becomes true only for the text "true", ignoring case.
            if (childElement != null) {
                fmd = md.getFieldMetaData("useHeadIfNoMatch");
                fmd.injectValue(result, Boolean.valueOf(DOMUtils.getChildText(childElement)));
            }

            childElement = DOMUtils.getFirstChild(element, CREATE_BRANCH);
            
            if (childElement != null) {
                fmd = md.getFieldMetaData("createBranch");
                fmd.injectValue(result, Boolean.valueOf(DOMUtils.getChildText(childElement)));
            }
            
            // The options field is injected even when no element exists, so whatever
            // getFirstChildText gives for a missing child becomes the stored value.
            fmd = md.getFieldMetaData("commandOptions");
            String commandOpts = DOMUtils.getFirstChildText(element, "commandOpts");
            fmd.injectValue(result, commandOpts);
        }
        
        return result;
    }

}
