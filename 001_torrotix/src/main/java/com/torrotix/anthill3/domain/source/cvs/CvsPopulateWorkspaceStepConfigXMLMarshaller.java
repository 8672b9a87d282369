package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML marshaller for CVS Populate Workspace Step config.
 */
public class CvsPopulateWorkspaceStepConfigXMLMarshaller<T extends CvsPopulateWorkspaceStepConfig>
extends PopulateWorkspaceStepConfigXMLMarshaller<T> {

    /**
     * Serial version identifier for this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Name of the clean workspace element.
     */
    public static final String CLEAN_WORKSPACE = "clean-workspace";

    /**
     * Converts a CvsPopulateWorkspaceStepConfig to a DOM element
     * 
     * @param stepConfig
     *            the CvsPopulateWorkspaceStepConfig to marshal
     * @param doc
     *            the document to marshal the properties to
     * @return Element which contains the information of the
     *         CvsPopulateWorkspaceStepConfig
     */
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {

        Element result = null;
    
        // Call parent Marshaller to get base step information
        result = super.marshal(stepConfig, doc);
    
        // Add the clean workspace
        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
        
        // Null options write no element at all. The element name is commandOpts here, not the
        // importer's command-opts.
        if (stepConfig.getCommandOptions() != null) {
            Element commandOptsElement = doc.createElement("commandOpts");
            commandOptsElement.appendChild(doc.createCDATASection(
                    stepConfig.getCommandOptions()));
            result.appendChild(commandOptsElement);
        }
        
        return result;
    }

    @SuppressWarnings("unchecked")
    public T unmarshal(Element element) throws MarshallingException {
        

        T result = null;
        // Unlike the other CVS marshallers, metadata comes from this class rather than from the
        // result's runtime class.
        ClassMetaData md = ClassMetaData.get(CvsPopulateWorkspaceStepConfig.class);

        // A null element returns null rather than throwing.
        if (element != null) {
            // Call parent Marshaller to get base step information
            result = super.unmarshal(element);

            FieldMetaData fmd;
            // Set the clean workspace flag
            fmd = md.getFieldMetaData("cleanWorkspace");
            // Reads the same CLEAN_WORKSPACE name that marshal writes, so the two must stay in
            // step.
            injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
            
            CvsPopulateWorkspaceStepConfig stepConfig =
                (CvsPopulateWorkspaceStepConfig) result;
            fmd = md.getFieldMetaData("commandOptions");
            String commandOpts = DOMUtils.getFirstChildText(element, "commandOpts");
            fmd.injectValue(stepConfig, commandOpts);
        }
        
        return result;
    }

}
