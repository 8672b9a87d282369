/*
 * Persists a RunWorkflowStepConfig, or a subclass T, as XML in a format separate from the
 * import/export one, with its own tag names. Marshal writes the raw handle fields rather than
 * dereferenced objects, and leaves the encoding of each handle to the Handle marshaller from
 * XMLMarshallerFactory. Unmarshal first lets StepConfigXMLMarshaller build and fill the object,
 * then assigns this class's fields directly. It makes no setDirty calls and does no clearing of
 * names and handles, and any element that is absent leaves the field as the superclass produced
 * it.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshaller for RunWorkflowStepConfig object
 */
public class RunWorkflowStepConfigXMLMarshaller<T extends RunWorkflowStepConfig>
        extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Tag names for this format. The names differ from the import/export tags (serverGroup,
     * env-name, property-map, Value), so the two formats are not interchangeable.
     */
    private static final String WORKFLOW = "workflow";
    private static final String WORKFLOW_NAME = "workflow-name";
    private static final String SERVER_GROUP = "serverGroup";
    private static final String ENV_NAME = "env-name";
    /**
     * Unmarshal looks for the Handle marshaller's output under this tag inside the workflow and
     * serverGroup wrappers.
     */
    private static final String HANDLE = "handle";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";
    private static final String WAIT = "wait";
    private static final String PASS_REQUEST_PROPERTIES = "passRequestProperties";

    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element childElement;
        Element result = super.marshal(stepConfig, doc);

        // Workflow
        Element workflowElement = doc.createElement(WORKFLOW);
        // Reads the field rather than getWorkflow, so marshalling never dereferences the handle.
        final Handle workflowHandle = stepConfig.workflowHandle;
        if (workflowHandle != null) {
            XMLMarshaller<Handle> handleMarshaller =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);

            Element handleElement = handleMarshaller.marshal(workflowHandle, doc);
            // The wrapper is appended only when the handle marshaller returns an element.
            // Otherwise nothing about the workflow is written, and the name is not used in its
            // place.
            if (handleElement != null) {
                workflowElement.appendChild(handleElement);
                result.appendChild(workflowElement);
            }
        } else if (stepConfig.getWorkflowName() != null) {
            Element workflowNameElement = doc.createElement(WORKFLOW_NAME);
            workflowNameElement.appendChild(doc.createTextNode(stepConfig
                    .getWorkflowName()));
            result.appendChild(workflowNameElement);
        }

        // The environment follows the same rules as the workflow: a handle wrapper when a handle
        // exists, and otherwise an env-name element when a name is set.
        Element serverGroupElement = doc.createElement(SERVER_GROUP);
        final Handle serverGroupHandle = stepConfig.serverGroupHandle;
        if (serverGroupHandle != null) {
            XMLMarshaller<Handle> handleMarshaller =
                XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
            Element handleElement = handleMarshaller.marshal(serverGroupHandle, doc);
            if (handleElement != null) {
                serverGroupElement.appendChild(handleElement);
                result.appendChild(serverGroupElement);
            }
        } else if (stepConfig.getEnvironmentName() != null) {
            Element envNameElement = doc.createElement(ENV_NAME);
            envNameElement.appendChild(doc.createTextNode(stepConfig
                    .getEnvironmentName()));
            result.appendChild(envNameElement);
        }

        /* The property map is only written when there are properties */

        Element propertyMapElement = doc.createElement(PROPERTY_MAP);

        String[] propertyNames = stepConfig.getPropertyNames();
        if (propertyNames.length > 0) {
            for (int i = 0; i < propertyNames.length; i++) {
                // Each pair becomes a name-2-value element with a name child and a Value child, in
                // sorted name order.
                Element name2value = doc.createElement(NAME_2_VALUE);

                childElement = doc.createElement(PROPERTY_NAME);
                childElement.appendChild(doc
                        .createTextNode(propertyNames[i]));
                name2value.appendChild(childElement);

                childElement = doc.createElement(PROPERTY_VALUE);
                childElement.appendChild(doc.createTextNode(stepConfig
                        .getProperty(propertyNames[i])));
                name2value.appendChild(childElement);

                propertyMapElement.appendChild(name2value);
            }

            result.appendChild(propertyMapElement);
        }

        // Always written, as "true" or "false".
        String waitString = Boolean.toString(stepConfig.getWaitForWorkflow());
        Element waitElement = doc.createElement(WAIT);
        waitElement.appendChild(doc.createTextNode(waitString));
        result.appendChild(waitElement);

        // Stored by enum constant name and read back with valueOf in unmarshal.
        String passRequestPropertiesString =
            stepConfig.getPassRequestProperties().name();
        Element passRequestPropertiesElement =
            doc.createElement(PASS_REQUEST_PROPERTIES);
        passRequestPropertiesElement.appendChild(doc.createTextNode(
            passRequestPropertiesString));
        result.appendChild(passRequestPropertiesElement);

        return result;
    }

    @Override
    public T unmarshal(Element element) throws MarshallingException {
        // A null element yields a null result without calling the superclass.
        T result = null;
        Element childElement = null;

        if (element != null) {
            // The superclass creates the instance of T and reads the common step content.
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, WORKFLOW);
            if (childElement != null) {
                Handle workflowHandle = null;

                // A workflow wrapper with no handle child sets the handle to null.
                Element handleElement = DOMUtils.getFirstChild(childElement, HANDLE);
                if (handleElement != null) {
                    XMLMarshaller<Handle> handleMarshaller =
                        XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                    workflowHandle =
                        handleMarshaller.unmarshal(handleElement);
                }
                result.workflowHandle = workflowHandle;
            } else {
                // The name is only read when there is no workflow element, mirroring marshal,
                // which writes one or the other.
                childElement = DOMUtils.getFirstChild(element, WORKFLOW_NAME);
                if (childElement != null) {
                    result.workflowName = DOMUtils.getChildText(childElement);
                }
            }

            childElement = DOMUtils.getFirstChild(element, SERVER_GROUP);
            if (childElement != null) {
                Handle serverGroupHandle = null;

                Element handleElement = DOMUtils.getFirstChild(childElement, HANDLE);
                if (handleElement != null) {
                    XMLMarshaller<Handle> handleMarshaller =
                        XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                    serverGroupHandle =
                        handleMarshaller.unmarshal(handleElement);
                }
                result.serverGroupHandle = serverGroupHandle;
            } else {
                // The env-name element is only read when there is no serverGroup element.
                childElement = DOMUtils.getFirstChild(element, ENV_NAME);
                if (childElement != null) {
                    result.environmentName = DOMUtils.getChildText(childElement);
                }
            }

            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);
            if (childElement != null) {
                Element[] name2valueElement =
                    DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);
                Element propNameElement = null;
                Element propValueElement = null;
                for (int i = 0; i < name2valueElement.length; i++) {
                    propNameElement =
                        DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    propValueElement =
                        DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    // Goes straight into the map, so a repeated name keeps the last value and no
                    // dirty mark is made.
                    result.name2property.put(DOMUtils.getChildText(propNameElement),
                            DOMUtils.getChildText(propValueElement));
                }
            }

            childElement = DOMUtils.getFirstChild(element, WAIT);
            if (childElement != null) {
                String waitText = DOMUtils.getChildText(childElement);
                if (waitText != null) {
                    // Boolean.valueOf treats "TRUE" as true and anything but "true" in some case,
                    // such as "yes", as false.
                    result.waitForWorkflow = Boolean.valueOf(waitText);
                }
            }

            childElement = DOMUtils.getFirstChild(element,
                    PASS_REQUEST_PROPERTIES);
            if (childElement != null) {
                String passRequestPropertiesString =
                    DOMUtils.getChildText(childElement);
                if (passRequestPropertiesString != null) {
                    // Surrounding whitespace is trimmed before valueOf. An unknown name throws and
                    // is caught, keeping the value already on the result.
                    passRequestPropertiesString = passRequestPropertiesString.trim();

                    try {
                        result.passRequestProperties = PassPropertiesEnum
                                .valueOf(passRequestPropertiesString);
                    } catch (IllegalArgumentException ex) {
                        // unknown value, keep the default
                    }
                }
            }
        }

        return result;
    }
}
