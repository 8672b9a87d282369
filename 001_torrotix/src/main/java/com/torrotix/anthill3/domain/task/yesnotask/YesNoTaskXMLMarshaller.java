/*
 * Converts a YesNoTask to and from a DOM element named yes-no-task. marshal reads the task through
 * its getters and always writes the answer; it writes the question text, workflow id, server group
 * handle and property map only when they are present. unmarshal looks up the same child names and
 * injects each value into the named field of a new YesNoTask through ClassMetaData. Related
 * objects are stored as references: the workflow as its id and the server group as a Handle
 * element from the Handle marshaller that XMLMarshallerFactory supplies. unmarshal therefore
 * returns handles, not loaded objects, and the tag constants below are the contract between the
 * two directions.
 */
package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class YesNoTaskXMLMarshaller
extends AbstractXMLMarshaller<YesNoTask> {

    private static final long serialVersionUID = 1L;

    /**
     * Root tag; unmarshal returns null for any element whose tag is different.
     */
    private static final String MY_ELEMENT = "yes-no-task";

    private static final String CLASS = "class";
    private static final String QUESTION_TEXT = "question-text";
    private static final String QUESTION_ANSWER = "question-answer";
    private static final String WORKFLOW_ID = "workflow-id";

    /**
     * Wrapper for the server group; unmarshal finds the handle inside it by the HANDLE tag, so the
     * element the Handle marshaller writes must use that tag to be read back.
     */
    private static final String SERVER_GROUP = "serverGroup";
    private static final String HANDLE = "handle";

    /**
     * Property-map block: each name-2-value entry holds name, Value and secure children, and both
     * directions use these constants, so their exact spelling and case must stay stable for stored
     * XML to read back.
     */
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";
    private static final String PROPERTY_SECURE = "secure";


    public YesNoTaskXMLMarshaller() {
        super();
    }


    //
    // MARSHAL
    //
    public Element marshal(YesNoTask task, Document doc)
            throws MarshallingException {

        Element result = doc.createElement(MY_ELEMENT);
        // The class attribute records the task class name; unmarshal does not read it and checks
        // only the tag name.
        result.setAttribute(CLASS, YesNoTask.class.getName());

        String question = task.getQuestionText();
        if (question != null) {
            Element questionElement = doc.createElement(QUESTION_TEXT);
            questionElement.appendChild(doc.createTextNode(question));
            result.appendChild(questionElement);
        }

        // The answer is a primitive boolean, so it is always written, as the text true or false.
        boolean questionAnswer = task.getQuestionAnswer();
        Element questionAnswerElement = doc.createElement(QUESTION_ANSWER);
        questionAnswerElement.appendChild(doc.createTextNode(Boolean.toString(questionAnswer)));
        result.appendChild(questionAnswerElement);

        Element workflowIdElement = doc.createElement(WORKFLOW_ID);
        // Only the workflow's id is stored, as CDATA; a workflow with id 42 becomes the text 42,
        // which unmarshal turns back into a Workflow handle.
        if (task.getWorkflowToExecute() != null) {
            workflowIdElement.appendChild(doc.createCDATASection(task.getWorkflowToExecute().getId().toString()));
            result.appendChild(workflowIdElement);
        }

        Element serverGroupElement = doc.createElement(SERVER_GROUP);
        ServerGroup serverGroup = task.getEnvironment();
        // The environment is written as a nested Handle element; with no environment, or when the
        // Handle marshaller returns null, the whole serverGroup wrapper is left out.
        if (serverGroup != null) {
            XMLMarshaller<Handle> handleMarshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
            Element handleElement = handleMarshaller.marshal(new Handle(serverGroup), doc);
            if (handleElement != null) {
                serverGroupElement.appendChild(handleElement);
                result.appendChild(serverGroupElement);
            }
        }

        Element propertyMapElement = doc.createElement(PROPERTY_MAP);
        String[] propertyNames = task.getPropertyNames();
        // Properties are written in the order getPropertyNames returns them; an empty array leaves
        // out the property-map element entirely.
        if (propertyNames.length > 0) {
            for (int i = 0; i < propertyNames.length; i++) {
                Element name2value = doc.createElement(NAME_2_VALUE);
                Element propNameElement = doc.createElement(PROPERTY_NAME);
                propNameElement.appendChild(doc.createTextNode(propertyNames[i]));

                Element propValueElement = doc.createElement(PROPERTY_VALUE);
                // Each value is looked up by name: getValue becomes the Value text and isSecure
                // becomes the secure text, true or false.
                propValueElement.appendChild(doc.createTextNode(
                        task.getPropertyValue(propertyNames[i]).getValue()));

                Element propSecureElement = doc.createElement(PROPERTY_SECURE);
                propSecureElement.appendChild(doc.createTextNode(
                        String.valueOf(task.getPropertyValue(propertyNames[i]).isSecure())));

                name2value.appendChild(propNameElement);
                name2value.appendChild(propValueElement);
                name2value.appendChild(propSecureElement);
                propertyMapElement.appendChild(name2value);
            }

            result.appendChild(propertyMapElement);
        }


        return result;
    }


    //
    // UNMARSHAL
    //
    public YesNoTask unmarshal(Element element)
            throws MarshallingException {

        YesNoTask result = null;
        ClassMetaData md = ClassMetaData.get(YesNoTask.class);
        FieldMetaData fmd = null;
        // A null element, or one with another tag, yields null rather than an exception.
        if (element != null && element.getTagName().equals(MY_ELEMENT)) {

            result = new YesNoTask();

            Element questionElement = DOMUtils.getFirstChild(element, QUESTION_TEXT);
            if (questionElement != null) {
                String question = DOMUtils.getChildText(questionElement);
                if (question != null) {
                    // Values go straight into fields through class metadata rather than through
                    // setters, so these strings must match YesNoTask's field names exactly.
                    fmd = md.getFieldMetaData("questionText");
                    fmd.injectValue(result, question);
                }
            }

            Element questionAnswerElement = DOMUtils.getFirstChild(element, QUESTION_ANSWER);
            if (questionAnswerElement != null) {
                String questionAnswer = DOMUtils.getChildText(questionAnswerElement);
                if (questionAnswer != null) {
                    fmd = md.getFieldMetaData("questionAnswer");
                    // Boolean.parseBoolean gives true only for the text true in any case; any
                    // other text gives false.
                    fmd.injectValue(result, Boolean.parseBoolean(questionAnswer));
                }
            }

            Element workflowIdElement = DOMUtils.getFirstChild(element, WORKFLOW_ID);

            if (workflowIdElement != null) {
                // Long.decode parses the id text; for example, 42 gives a Handle to the Workflow
                // with id 42, which is injected instead of a loaded workflow.
                Long workflowId = Long.decode(DOMUtils.getChildText(workflowIdElement));
                fmd = md.getFieldMetaData("workflowToExecuteHandle");
                fmd.injectValue(result, new Handle(Workflow.class, workflowId));
            }

            Element childElement = DOMUtils.getFirstChild(element, SERVER_GROUP);
            Handle serverGroupHandle = null;
            if (childElement != null) {
                Element handleElement = DOMUtils.getFirstChild(childElement, HANDLE);
                if(handleElement != null) {
                    XMLMarshaller<Handle> handleMarshaller =
                            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                    serverGroupHandle =	handleMarshaller.unmarshal(handleElement);
                }
                // When serverGroup is present but has no handle child, environmentHandle is still
                // injected, with null.
                fmd = md.getFieldMetaData("environmentHandle");
                fmd.injectValue(result, serverGroupHandle);
            }

            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);
            Map<String, PropertyValue> name2property = new HashMap<String, PropertyValue>();
            // The map is injected only when a property-map element exists; without one,
            // name2property keeps whatever the new task was built with.
            if (childElement != null) {
                Element[] name2valueElement = DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);
                for (int i = 0; i < name2valueElement.length; i++) {
                    Element propNameElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    Element propValueElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    Element propSecureElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_SECURE);

                    // A missing secure child means the property is not secure.
                    boolean secure = false;
                    if (propSecureElement != null) {
                        secure = Boolean.parseBoolean(DOMUtils.getChildText(propSecureElement));
                    }
                    // Entries are keyed by name in a HashMap, so a repeated name keeps the value
                    // of its last entry.
                    name2property.put(DOMUtils.getChildText(propNameElement),
                            new PropertyValue(DOMUtils.getChildText(propValueElement), secure));
                }

                fmd = md.getFieldMetaData("name2property");
                fmd.injectValue(result, name2property);
            }
        }

        return result;
    }
}
