package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  XML marshaller for CVS Label Step Config
 */
public class CvsLabelStepConfigXMLMarshaller<T extends CvsLabelStepConfig>
extends LabelStepConfigXMLMarshaller<T> {

    /**
     * Serial version identifier for this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Converts a CvsLabelStepConfig to a DOM element
     * 
     * @param stepConfig
     *            the CvsLabelStepConfig to marshal
     * @param doc
     *            The document to marshal the properties to
     * @return Element which contains the information of a CvsLabelStepConfig
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {

        // Call parent Marshaller to get information
        Element result = super.marshal(stepConfig, doc);

        // Null options write no element at all. CDATA keeps special XML characters in the options
        // text as written.
        if (stepConfig.getCommandOptions() != null) {
            Element commandOptsElement = doc.createElement("commandOpts");
            commandOptsElement.appendChild(doc.createCDATASection(
                    stepConfig.getCommandOptions()));
            result.appendChild(commandOptsElement);
        }
        
        return result;

    }

    /**
     * Converts a DOM Element to a CvsLabelStepConfig
     * 
     * @param element
     *            The element containing the CvsLabelStepConfig to unmarshal
     * @return The CvsLabelStepConfig represented the step config element.
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        // Call parent Marshaller to get information
    	@SuppressWarnings("unchecked")
        T stepConfig = super.unmarshal(element);

        // Metadata is looked up for the runtime class, so a subclass resolves commandOptions
        // through its own metadata.
        ClassMetaData md = ClassMetaData.get(stepConfig.getClass());

        FieldMetaData fmd = md.getFieldMetaData("commandOptions");
        // This format uses the element name commandOpts, while the importer/exporter uses
        // command-opts. The two formats are not interchangeable.
        String commandOpts = DOMUtils.getFirstChildText(element, "commandOpts");
        fmd.injectValue(stepConfig, commandOpts);
        
        return stepConfig;
    }

}
