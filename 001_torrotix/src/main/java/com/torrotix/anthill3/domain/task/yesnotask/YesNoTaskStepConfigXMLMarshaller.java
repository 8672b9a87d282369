/*
 * Stores a YesNoTaskStepConfig as XML for persistence, extending the superclass marshalling with
 * role, workflow, question, server group and property map elements. References are kept by numeric
 * id for the role and workflow and as a nested handle element for the server group, with no name
 * lookup. Marshal writes each optional element only when its value is present, and unmarshal
 * checks every child for absence and otherwise leaves the field unset. Unmarshal assigns fields
 * directly, bypassing the setters and their dirty marking and mutual clearing. It injects the
 * private property map through ClassMetaData field metadata.
 */
package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshaller for the Yes/No Task Step Configuration Property.
 *
 */
public class YesNoTaskStepConfigXMLMarshaller<T extends YesNoTaskStepConfig>
    extends StepConfigXMLMarshaller<T> {

    /**
     * Keep Java serializer happy.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These element names are shared by marshal and unmarshal, so renaming one makes that field
     * unreadable in documents already written.
     */
    private static final String ROLE_ID = "role-id";
    private static final String ROLE_SCRIPT = "role-script";
    private static final String WORKFLOW_ID = "workflow-id";
    private static final String WORKFLOW_SCRIPT = "workflow-script";
    private static final String QUESTION_TEMPLATE = "question-template";
    private static final String SERVER_GROUP = "serverGroup";
    private static final String SERVER_GROUP_SCRIPT = "serverGroupScript";
    private static final String HANDLE = "handle";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";

    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(YesNoTaskStepConfigXMLMarshaller.class.getName());

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException {

        // setup response
        Element result = super.marshal(stepConfig, doc);

        // append role ID
        Element roleIdElement = doc.createElement(ROLE_ID);
        // The element is created up front but attached only when a role resolves; getRole loads it
        // from the handle if it is not cached.
        if (stepConfig.getRole() != null) {
            roleIdElement.appendChild(doc.createCDATASection(stepConfig.getRole().getId().toString()));
            result.appendChild(roleIdElement);
        }

        // The role script is written independently of the role, so both elements can appear
        // together.
        if (stepConfig.getRoleScript() != null) {
            Element roleScriptElement = doc.createElement(ROLE_SCRIPT);
            roleScriptElement.appendChild(doc.createCDATASection(stepConfig.getRoleScript()));
            result.appendChild(roleScriptElement);
        }

        // workflow ID
        if (stepConfig.workflowHandle != null) {
            // The check is on the handle field, but the id comes from the workflow returned by
            // getWorkflow, which dereferences that handle when needed.
            Element workflowIdElement = doc.createElement(WORKFLOW_ID);
            workflowIdElement.appendChild(doc.createCDATASection(stepConfig.getWorkflow().getId().toString()));
            result.appendChild(workflowIdElement);
        }

        if (stepConfig.getWorkflowScript() != null) {
            Element workflowScriptElement = doc.createElement(WORKFLOW_SCRIPT);
            workflowScriptElement.appendChild(doc.createCDATASection(stepConfig.getWorkflowScript()));
            result.appendChild(workflowScriptElement);
        }

        // question template
        Element questionTemplateElement = doc.createElement(QUESTION_TEMPLATE);
        // When the template is null, the element is dropped and unmarshal leaves questionTemplate
        // unset.
        if (stepConfig.getQuestionTemplate() != null) {
            questionTemplateElement.appendChild(doc.createCDATASection(stepConfig.getQuestionTemplate()));
            result.appendChild(questionTemplateElement);
        }

        // serverGroup
        Element serverGroupElement = doc.createElement(SERVER_GROUP);
        if (stepConfig.serverGroupHandle != null) {
            // The server group is written through the generic Handle marshaller rather than as a
            // bare id, so it reads back with the same marshaller.
            XMLMarshaller<Handle> handleMarshaller =
                    XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);

            Element handleElement = handleMarshaller.marshal(stepConfig.serverGroupHandle, doc);
            // The serverGroup wrapper is attached only if the handle marshaller produced an
            // element.
            if (handleElement != null) {
                serverGroupElement.appendChild(handleElement);
                result.appendChild(serverGroupElement);
            }
        }

        // serverGroupScript
        if (stepConfig.getServerGroupScript() != null) {
            Element serverGroupScriptElement = doc.createElement(SERVER_GROUP_SCRIPT);
            serverGroupScriptElement.appendChild(doc.createCDATASection(stepConfig.getServerGroupScript()));
            result.appendChild(serverGroupScriptElement);
        }
        
        // name/value properties
        Element propertyMapElement = doc.createElement(PROPERTY_MAP);
        String[] propertyNames = stepConfig.getPropertyNames();
        // With no properties the property-map element is omitted entirely; otherwise
        // getPropertyNames supplies the names sorted, so the output order is stable.
        if (propertyNames.length > 0) {
            for (int i = 0; i < propertyNames.length; i++) {
                Element name2value = doc.createElement(NAME_2_VALUE);
                Element propNameElement = doc.createElement(PROPERTY_NAME);
                // Names and values go in as text nodes rather than CDATA; the DOM escapes any
                // markup characters on serialisation.
                propNameElement.appendChild(doc.createTextNode(propertyNames[i]));
                Element propValueElement = doc.createElement(PROPERTY_VALUE);
                propValueElement.appendChild(doc.createTextNode(stepConfig.getProperty(propertyNames[i])));
                name2value.appendChild(propNameElement);
                name2value.appendChild(propValueElement);
                propertyMapElement.appendChild(name2value);
            }
            result.appendChild(propertyMapElement);
            
        }
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
        throws MarshallingException {

        T result = null;

        Element childElement = null;

        // The metadata is needed only at the end, to inject the private property map, which has no
        // setter taking a Map.
        ClassMetaData md =
                ClassMetaData.get(YesNoTaskStepConfig.class);
        FieldMetaData fmd = null;
        
        // A null element yields a null result without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);

            // get role ID
            childElement = DOMUtils.getFirstChild(element, ROLE_ID);
            if (childElement != null) {
                // Long.decode parses the decimal id written by marshal, so "42" gives 42; text
                // that is not a number throws NumberFormatException, which is unchecked rather
                // than a MarshallingException.
                Long roleId = Long.decode(DOMUtils.getChildText(childElement));
                // Only a handle is built here; the role itself is loaded later, on the first
                // getRole call.
                Handle roleHandle = new Handle(Role.class, roleId);
                result.roleHandle = roleHandle;
            }

            // get role script
            childElement = DOMUtils.getFirstChild(element, ROLE_SCRIPT);
            if (childElement != null) {
                String roleScript = DOMUtils.getChildText(childElement);
                result.roleScript = roleScript;
            }

            // get workflow ID
            childElement = DOMUtils.getFirstChild(element, WORKFLOW_ID);
            if (childElement != null) {
                // This is parsed the same way as the role id, and the workflow is likewise
                // resolved lazily through getWorkflow.
                Long workflowId = Long.decode(DOMUtils.getChildText(childElement));
                Handle workflowHandle = new Handle(Workflow.class, workflowId);
                result.workflowHandle = workflowHandle;
            }
            
            // get workflow script
            childElement = DOMUtils.getFirstChild(element, WORKFLOW_SCRIPT);
            if (childElement != null) {
                String workflowScript = DOMUtils.getChildText(childElement);
                result.workflowScript = workflowScript;
            }

            // get question template
            childElement = DOMUtils.getFirstChild(element, QUESTION_TEMPLATE);
            if (childElement != null) {
                String questionTemplate = DOMUtils.getChildText(childElement);
                result.questionTemplate = questionTemplate;
            }

            // get serverGroup
            childElement = DOMUtils.getFirstChild(element, SERVER_GROUP);
            Handle serverGroupHandle = null;
            if (childElement != null) {
                // If the serverGroup element is present but has no handle child, the field is
                // explicitly set to null.
                Element handleElement = DOMUtils.getFirstChild(childElement, HANDLE);
                if (handleElement != null) {
                    XMLMarshaller<Handle> handleMarshaller =
                            XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);

                    serverGroupHandle = handleMarshaller.unmarshal(handleElement);
                }
                result.serverGroupHandle = serverGroupHandle;
            }

            // get serverGroupScript
            childElement = DOMUtils.getFirstChild(element, SERVER_GROUP_SCRIPT);
            if (childElement != null) {
                String serverGroupScript = DOMUtils.getChildText(childElement);
                result.serverGroupScript = serverGroupScript;
            }

            // get name/value pairs
            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);
            // A fresh map is built, and duplicate names keep the value of the last name-2-value
            // entry.
            Map<String, String> name2property = new HashMap<String, String>();
            if (childElement != null) {
            
                // where we are looking to unmarshal 'key' and 'value'
                Element[] name2valueElement = DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);
                
                // gather up the children elements and insert them into the Map
                for (int i = 0; i < name2valueElement.length; i++) {
                    Element propNameElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    Element propValueElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    name2property.put(
                            DOMUtils.getChildText(propNameElement),
                            DOMUtils.getChildText(propValueElement));
                }
            
                // inject the new value into the existing object (that was populated by the super-call)
                fmd = md.getFieldMetaData("name2property");
                // This is injected only when a property-map element exists; otherwise the map
                // created with the object stays, so an absent element means no properties. It is
                // looked up by field name, so renaming name2property breaks unmarshalling.
                fmd.injectValue(result, name2property);
            }
        }
        // The object is returned as populated, with no validation of role or workflow consistency.
        return result;
    }
}
