package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML marshaller for CVS Get Changelog Step config.
 */
public class CvsGetChangelogStepConfigXMLMarshaller<T extends CvsGetChangelogStepConfig>
extends GetChangelogStepConfigXMLMarshaller<T> {

    /**
     * Serial version identifier for this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Converts a CvsGetChangelogStepConfig to a DOM element
     * 
     * @param stepConfig
     *            the CvsGetChangelogStepConfig to marshal
     * @param doc
     *            the document to marshal the properties to
     * @return Element which contains the information of the CvsGetChangelogStepConfig
     */
    @Override
    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
            
        // Call parent Marshaller to get base step information
        Element result = super.marshal(stepConfig, doc);

        // Null options write no element at all. CDATA keeps quotes, angle brackets and ampersands
        // in the options text as written.
        if (stepConfig.getCommandOptions() != null) {
            Element commandOptsElement = doc.createElement("commandOpts");
            commandOptsElement.appendChild(doc.createCDATASection(
                    stepConfig.getCommandOptions()));
            result.appendChild(commandOptsElement);
        }
        

        return result;
    }

    /**
     * Creates a new CvsGetChangelogStepConfig object and populates it with information from the passed
     * in DOM element
     * 
     * @param element
     *            - The DOM element to read data from to populate the new
     *            CvsGetChangelogStepConfig object
     * 
     * @return The populated CvsGetChangelogStepConfig.
     */
    @Override
    public T unmarshal(Element element)
    throws MarshallingException {

        // Call parent Marshaller to get base step information
        @SuppressWarnings("unchecked")
        T stepConfig = super.unmarshal(element);

        // Metadata is looked up for the runtime class, so a subclass resolves commandOptions
        // through its own metadata.
        ClassMetaData md = ClassMetaData.get(stepConfig.getClass());

        FieldMetaData fmd = md.getFieldMetaData("commandOptions");
        // This format uses the element name commandOpts, while the importer/exporter uses
        // command-opts. Documents from one path are not read by the other.
        String commandOpts = DOMUtils.getFirstChildText(element, "commandOpts");
        fmd.injectValue(stepConfig, commandOpts);
        
        return stepConfig;
    }

}
