/*
 * Marshals a PerforceSourceConfig to a source-config DOM element and unmarshals it back for
 * persistence. marshal records the class name as an attribute, lets the base class add the common
 * elements, then appends one child per field, leaving out the client, template and label elements
 * when their values are null. unmarshal creates the config through the protected constructor and
 * injects each value into a named field through ClassMetaData field metadata rather than calling
 * the setters, so the field-name strings used there must match the field names in
 * PerforceSourceConfig. Any exception during unmarshal is printed and whatever was built so far is
 * returned.
 */
package com.torrotix.anthill3.domain.source.perforce;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PerforceSourceConfigXMLMarshaller
    extends SourceConfigXMLMarshaller {
    
    /**
     * Element names shared by marshal and unmarshal; renaming one stops data written under the old
     * name from being read.
     */
    private static final String CLIENT = "client";
    private static final String CLEANUP_WORKSPACE = "cleanup-workspace";
    private static final String PRESERVE_FILES_WO_LABEL = "preserve-files-wo-label";
    private static final String CLIENTSPEC_TEMPLATE = "clientspec-template";
    private static final String IS_USING_TEMPLATE = "is-using-template";
    private static final String IS_LABELING_MULTIPLE_PROJECTS =
        "is-labeling-multiple-projects";
    private static final String LABEL_STRING = "label-string";
    /**
     * The logging flag is stored under log-in, a name not derived from the field name.
     */
    private static final String IS_LOGGING_IN = "log-in";
    private static final String DO_NOT_UPDATE_HAVE_LIST = "do-not-update-have-list";

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLMarshaller#marshal(Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        PerforceSourceConfig perforceSource = null;
        // A null input yields null instead of an element.
        if (o != null) {
            perforceSource = (PerforceSourceConfig) o;
            result = doc.createElement("source-config");
            // The runtime class name is written to the class attribute.
            result.setAttribute("class", perforceSource.getClass().getName());
            appendCommonElements(result, perforceSource);

            Element clientElement = doc.createElement(CLIENT);
            // The element is always created but appended only for a non-null client, so a missing
            // client element stands for null.
            if (perforceSource.getClient() != null) {
                clientElement.appendChild(doc.createCDATASection(perforceSource.getClient()));
                result.appendChild(clientElement);
            }
           
            Element cleanupWorkspaceElement = doc.createElement(CLEANUP_WORKSPACE);
            // Boolean settings are always written, as the text true or false.
            cleanupWorkspaceElement.appendChild(doc.createCDATASection(Boolean.toString(perforceSource.getCleanupWorkspace())));
            result.appendChild(cleanupWorkspaceElement);

            Element preserveFilesElement = doc.createElement(PRESERVE_FILES_WO_LABEL);
            preserveFilesElement.appendChild(doc.createCDATASection(Boolean.toString(perforceSource.getPreserveFilesWithoutLabel())));
            result.appendChild(preserveFilesElement);

            Element clientspecTemplateNameElement = doc.createElement(CLIENTSPEC_TEMPLATE);
            if (perforceSource.getClientspecTemplateName() != null) {
                clientspecTemplateNameElement.appendChild(doc.createCDATASection(perforceSource.getClientspecTemplateName()));
                result.appendChild(clientspecTemplateNameElement);
            }

            Element isUsingTemplateElement = doc.createElement(IS_USING_TEMPLATE);
            isUsingTemplateElement.appendChild(doc.createCDATASection(Boolean.toString(perforceSource.getIsUsingTemplate())));
            result.appendChild(isUsingTemplateElement);
            
            Element isLoggingInElement = doc.createElement(IS_LOGGING_IN);
            isLoggingInElement.appendChild(doc.createCDATASection(Boolean.toString(perforceSource.getIsLoggingIn())));
            result.appendChild(isLoggingInElement);

            Element doNotUpdateHaveListElement = doc.createElement(DO_NOT_UPDATE_HAVE_LIST);
            // This flag is written as a plain text node, while the other flags use CDATA sections.
            doNotUpdateHaveListElement.appendChild(doc.createTextNode(Boolean.toString(perforceSource.getDoNotUpdateHaveList())));
            result.appendChild(doNotUpdateHaveListElement);

            Element isLabelingMultiElement = doc.createElement(IS_LABELING_MULTIPLE_PROJECTS);
            isLabelingMultiElement.appendChild(doc.createCDATASection(Boolean.toString(perforceSource.getIsLabelingMultipleProjects())));
            result.appendChild(isLabelingMultiElement);
            
            Element labelStringElement = doc.createElement(LABEL_STRING);
            if (perforceSource.getLabelScript() != null) {
                labelStringElement.appendChild(doc.createCDATASection(perforceSource.getLabelScript()));
                result.appendChild(labelStringElement);
            }
        }
        
        return result;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLMarshaller#setTargetClass(java.lang.Class)
     */
    public void setTargetClass(Class targetClass) {
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLMarshaller#unmarshal(Element)
     */
    public Object unmarshal(Element element) {
        PerforceSourceConfig result = null;
        
        boolean cleanupWorkspace = false;
        boolean preserveFilesWithoutLabel = false;
        
        // Field metadata is looked up by field name for each injection below.
        ClassMetaData md = ClassMetaData.get(PerforceSourceConfig.class);  
        FieldMetaData fmd = null;

        try {
            if (element != null) {
                // Created with the protected constructor, passing false to the base class, and the
                // common elements are injected before the Perforce ones.
                result = new PerforceSourceConfig(false);
                injectCommonElements(element, result, md);
                
                Element clientElement = DOMUtils.getFirstChild(element, CLIENT);
                // A missing client element leaves the field at its initial null.
                if (clientElement != null) {
                    fmd = md.getFieldMetaData("client");
                    fmd.injectValue(result, DOMUtils.getChildText(clientElement));
                }
                
                Element childElement = DOMUtils.getFirstChild(element, CLEANUP_WORKSPACE);
                String cleanupworkspaceStr = DOMUtils.getChildText(childElement);
                // Ends up false when the text is null or is anything but true ignoring case; the
                // value is injected whether or not the element exists.
                if (cleanupworkspaceStr != null && Boolean.valueOf(cleanupworkspaceStr)) {
                    cleanupWorkspace = true;
                } else {
                    cleanupWorkspace = false;
                }
                fmd = md.getFieldMetaData("cleanupWorkspace");    
                fmd.injectValue(result, cleanupWorkspace);

                childElement = DOMUtils.getFirstChild(element, PRESERVE_FILES_WO_LABEL);
                String preserveFilesStr = DOMUtils.getChildText(childElement);
                // Same rule as cleanup: only the text true, ignoring case, gives true, and the
                // result is always injected.
                if (preserveFilesStr != null && Boolean.valueOf(preserveFilesStr)) {
                    preserveFilesWithoutLabel = true;
                } else {
                    preserveFilesWithoutLabel = false;
                }
                fmd = md.getFieldMetaData("preserveFilesWithoutLabel");    
                fmd.injectValue(result, preserveFilesWithoutLabel);
                
                Element clientspecTemplateElement = DOMUtils.getFirstChild(element, CLIENTSPEC_TEMPLATE);
                // Only the clientspecTemplateName field is injected here; isUsingTemplate is read
                // from its own element below.
                if (clientspecTemplateElement != null) {
                    fmd = md.getFieldMetaData("clientspecTemplateName");
                    fmd.injectValue(result, DOMUtils.getChildText(clientspecTemplateElement));
                }
    
                Element isUsingTemplateElement = DOMUtils.getFirstChild(element, IS_USING_TEMPLATE);
                // The flags from here on are injected only when their element is present;
                // otherwise the field keeps its initial false.
                if (isUsingTemplateElement != null) {
                    Boolean isUsingTemplate = Boolean.valueOf(DOMUtils.getChildText(isUsingTemplateElement));
                    fmd = md.getFieldMetaData("isUsingTemplate");
                    fmd.injectValue(result, isUsingTemplate);
                }
                
                Element isLoggingInElement = DOMUtils.getFirstChild(element, IS_LOGGING_IN);
                if (isLoggingInElement != null) {
                    Boolean isLoggingIn = Boolean.valueOf(DOMUtils.getChildText(isLoggingInElement));
                    fmd = md.getFieldMetaData("isLoggingIn");
                    fmd.injectValue(result, isLoggingIn);
                }

                Element doNotUpdateHaveListElement = DOMUtils.getFirstChild(element, DO_NOT_UPDATE_HAVE_LIST);
                if (doNotUpdateHaveListElement != null) {
                    Boolean doNotUpdateHaveList = Boolean.valueOf(DOMUtils.getChildText(doNotUpdateHaveListElement));
                    fmd = md.getFieldMetaData("doNotUpdateHaveList");
                    fmd.injectValue(result, doNotUpdateHaveList);
                }

                Element isLabelingMultiElement = DOMUtils.getFirstChild(element, IS_LABELING_MULTIPLE_PROJECTS);
                if (isLabelingMultiElement != null) {
                    Boolean isLabelingMultipleProjects = Boolean.valueOf(DOMUtils.getChildText(isLabelingMultiElement));
                    fmd = md.getFieldMetaData("isLabelingMultipleProjects");
                    fmd.injectValue(result, isLabelingMultipleProjects);
                }

                childElement = DOMUtils.getFirstChild(element, LABEL_STRING);
                // A missing label element leaves labelScript at its initial null.
                if (childElement != null) {
                    fmd = md.getFieldMetaData("labelScript");
                    fmd.injectValue(result, DOMUtils.getChildText(childElement));
                }
            }
        }
        catch (Exception e) {
            // The error is only printed; the caller gets the partly filled config, or null if it
            // failed before the config was created.
            e.printStackTrace();
        }
        return result;
    }
}
