/*
 * Marshals a plugin step config to and from XML on top of the base step marshaller. It adds the
 * work-directory offset and an env-var-list holding one env-var element per variable, each written
 * in the variable's toString form. Unmarshalling parses each entry back with NameValuePair's
 * single-string constructor. It then sets workDirOffset and envVarList directly through class
 * metadata field names rather than through the setters.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A marshaller class for Step Type Step Configs
 *
 */
public class StepTypeStepConfigXMLMarshaller
    extends StepConfigXMLMarshaller<StepTypeStepConfig> {
    /**
     * Keep the Java serializer happy
     */
    private static final long serialVersionUID = 1L;

    /**
     * The element for work dir offset
     */
    private static final String WORK_DIR_OFFSET = "work-dir-offset";

    /**
     * The element for env vars
     */
    private static final String ENV_VAR_LIST = "env-var-list";

    /**
     * The element for env var
     */
    private static final String ENV_VAR = "env-var";


    @Override
    public Element marshal(StepTypeStepConfig stepConfig, Document doc)
        throws MarshallingException {

        Element result = super.marshal(stepConfig, doc);

        appendChildTextElement(result, WORK_DIR_OFFSET, stepConfig.getWorkDirOffset());
        
        // getEnvironmentVariableArray always builds an array, so this check always passes and an
        // empty env-var-list is written when there are no variables.
        if (stepConfig.getEnvironmentVariableArray() != null) {
            Element envVarListElement = doc.createElement(ENV_VAR_LIST);

            for (NameValuePair nvp : stepConfig.getEnvironmentVariableArray()) {
                // The round trip depends on NameValuePair's single-string constructor accepting
                // what toString produces.
                appendChildTextElement(envVarListElement, ENV_VAR, nvp.toString());
            }

            result.appendChild(envVarListElement);
        }

        return result;
    }

    @Override
    public StepTypeStepConfig unmarshal(Element element) throws MarshallingException {

        ClassMetaData<StepTypeStepConfig> md = ClassMetaData.get(StepTypeStepConfig.class);

        StepTypeStepConfig result = super.unmarshal(element);

        // Injected by field name, so renaming workDirOffset would break unmarshalling.
        injectChildElementText(element, WORK_DIR_OFFSET, result, md.getFieldMetaData("workDirOffset"));

        Element envListElement = DOMUtils.getFirstChild(element, ENV_VAR_LIST);
        // When the list element is absent, envVarList stays as super.unmarshal left it.
        if (envListElement != null) {
            List<NameValuePair> nameValList = new ArrayList<NameValuePair>();
            
            List<Element> varElementList = DOMUtils.getChildElementList(envListElement, ENV_VAR);
            for (Element paramElement: varElementList) {
                nameValList.add(new NameValuePair((DOMUtils.getChildText(paramElement))));
            }

            // Replaces the whole list at once with the parsed entries, in document order.
            md.getFieldMetaData("envVarList").injectValue(result, nameValList);
        }
       
        return result;
    }
}
