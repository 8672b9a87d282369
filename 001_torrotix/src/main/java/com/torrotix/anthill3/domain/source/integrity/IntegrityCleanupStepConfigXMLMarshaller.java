/*
 * Writes and reads a cleanup step config for persistence by extending the parent step marshaller
 * with a delete-method element. marshal stores the value in a CDATA section so markup characters
 * in it survive. unmarshal lets the parent build the object, then injects the value straight into
 * the deleteMethod field through class metadata instead of calling setDeleteMethod. Every other
 * field is left to the parent.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegrityCleanupStepConfigXMLMarshaller<T extends IntegrityCleanupStepConfig> extends StepConfigXMLMarshaller<T> {

//------------------------------------------------------------------------------------------
//  
//------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;

    private static final String DELETE_METHOD = "delete-method";

// ----------------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public IntegrityCleanupStepConfigXMLMarshaller() {
    }

// ----------------------------------------------------------------------------------------------
    @Override
    public Element marshal(T stepConfig, Document doc)
            throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        // The element is always created but is appended only when the value is non-null, so a null
        // delete method leaves no child in the output.
        Element deleteMethodElement = doc.createElement(DELETE_METHOD);
        if (stepConfig.getDeleteMethod() != null) {
            deleteMethodElement.appendChild(doc.createCDATASection(stepConfig
                    .getDeleteMethod()));

            result.appendChild(deleteMethodElement);
        }

        return result;
    }

// ----------------------------------------------------------------------------------------------
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        Element childElement = null;
        // Metadata is looked up for IntegrityCleanupStepConfig, where deleteMethod is declared,
        // not for the subtype T.
        ClassMetaData md = ClassMetaData
                .get(IntegrityCleanupStepConfig.class);
        FieldMetaData fmd = null;

        // A null element returns null without calling the parent.
        if (element != null) {

            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, DELETE_METHOD);
            // Without a delete-method child the field is not touched, so the parent-built object
            // keeps whatever value it already holds.
            if (childElement != null) {
                fmd = md.getFieldMetaData("deleteMethod");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }

        return result;
    }
}
