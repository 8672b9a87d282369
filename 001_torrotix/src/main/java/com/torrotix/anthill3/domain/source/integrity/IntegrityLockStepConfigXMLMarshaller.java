/*
 * Writes and reads a lock step config for persistence by extending the parent step marshaller with
 * a cpid element. marshal appends the cpid as CDATA only when it is set. unmarshal lets the parent
 * build the object, then injects the cpid straight into the field through class metadata instead
 * of calling setCpid. All other fields are left to the parent.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegrityLockStepConfigXMLMarshaller <T extends IntegrityLockStepConfig> extends StepConfigXMLMarshaller<T>  {

//------------------------------------------------------------------------------------------
//  
//------------------------------------------------------------------------------------------
    private static final long serialVersionUID = 1L;

    private static final String CPID = "cpid";

//----------------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public IntegrityLockStepConfigXMLMarshaller() {
    }

//----------------------------------------------------------------------------------------------
    @Override
    public Element marshal(T stepConfig, Document doc)
            throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        // The element is always created but is appended only for a non-null cpid, so a null cpid
        // leaves no child; CDATA keeps markup characters in the value intact.
        Element cpidElement = doc.createElement(CPID);
        if (stepConfig.getCpid() != null) {
            cpidElement.appendChild(doc.createCDATASection(stepConfig.getCpid()));
            result.appendChild(cpidElement);
        }

        return result;
    }

//----------------------------------------------------------------------------------------------
    @Override
    public T unmarshal(Element element)
            throws MarshallingException {
        T result = null;
        Element childElement = null;
        // Metadata comes from IntegrityLockStepConfig, where the cpid field is declared, not from
        // the subtype T.
        ClassMetaData md = ClassMetaData.get(IntegrityLockStepConfig.class);
        FieldMetaData fmd = null;

        // A null element returns null without calling the parent.
        if (element != null) {

            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, CPID);
            // The field is written only when a cpid child exists; otherwise the parent's result is
            // returned as built.
            if (childElement != null) {
                fmd = md.getFieldMetaData("cpid");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }

        return result;
    }
}
