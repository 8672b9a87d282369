/*
 * Converts a workflow-choice step configuration to and from XML, adding its own child elements to
 * the element that the parent step marshaller builds. marshal writes the role id, the role script,
 * the question template, each workflow choice with an optional environment id, the
 * workflow-to-environment script and a name/value property map. unmarshal reads the same tags back
 * into an instance made by the parent marshaller. The role is kept only as a Handle by id, while
 * the workflows and their environments are restored at once through their factories. Every value
 * is injected through ClassMetaData field names, so those strings must match fields of
 * WorkflowChoiceTaskStepConfig.
 */
package com.torrotix.anthill3.domain.task.choice;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The type parameter lets subclasses of WorkflowChoiceTaskStepConfig reuse this marshaller, since
 * both methods work only on members declared for the base config.
 */
public class WorkflowChoiceTaskStepConfigXMLMarshaller
   <T extends WorkflowChoiceTaskStepConfig> 
   extends    StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * marshal and unmarshal share these tag names, so renaming one stops already stored XML from
     * being read; "Value" must keep its capital letter to match.
     */
    private static final String ROLE_ID = "role-id";
    private static final String ROLE_SCRIPT = "role-script";
    private static final String QUESTION_TEMPLATE = "question-template";
    private static final String WORKFLOWS = "workflow-choices";
    private static final String WORKFLOW = "workflow-choice";
    private static final String WORKFLOW_ID = "workflow-id";
    private static final String ENVIRONMENT_ID = "environment-id";
    private static final String WORKFLOW_ENVIRONMENT_SCRIPT = "workflow-environment-script";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";
    private static final Logger log = Logger.getLogger(WorkflowChoiceTaskStepConfigXMLMarshaller.class.getName());

    @SuppressWarnings("unchecked")
    @Override
    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException {
                       
        // The parent writes the common step fields and returns the root element, and every child
        // below is appended to it.
        Element result = super.marshal(stepConfig, doc);
        
        // The element is created every time but attached only when a role is set, so a config with
        // no role produces no role-id child and unmarshal leaves roleHandle untouched.
        Element roleIdElement = doc.createElement(ROLE_ID);
        if (stepConfig.getRole() != null) {
            // Role id and role script are written as CDATA, while the other texts are written as
            // plain text nodes.
            roleIdElement.appendChild(doc.createCDATASection(stepConfig.getRole().getId().toString()));
            result.appendChild(roleIdElement);
        }
        
        if (stepConfig.getRoleScript() != null) {
            Element roleScriptElement = doc.createElement(ROLE_SCRIPT);
            roleScriptElement.appendChild(doc.createCDATASection(stepConfig.getRoleScript()));
            result.appendChild(roleScriptElement);
        }
        
        String question = stepConfig.getQuestionTemplate();
        if (question != null) {
            Element questionElement = doc.createElement(QUESTION_TEMPLATE);
            questionElement.appendChild(doc.createTextNode(question));
            result.appendChild(questionElement);
        }
        
        // The workflow-choices element is appended even when there are no choices, so unmarshal
        // then injects an empty set and an empty map instead of leaving those fields alone.
        Element workflowsElement = doc.createElement(WORKFLOWS);
        for (Workflow workflow : stepConfig.getWorkflowChoices()) {
            String workflowId = workflow.getId().toString();
            ServerGroup environment = 
                stepConfig.getEnvironmentForWorkflow(workflow);
            Element workflowElement = doc.createElement(WORKFLOW);
            Element workflowIdElement = doc.createElement(WORKFLOW_ID);
            workflowIdElement.appendChild(doc.createTextNode(workflowId));
            workflowElement.appendChild(workflowIdElement);
            // The environment is optional for each workflow; without one, the workflow-choice
            // holds only its workflow-id child.
            if (environment != null) {
                Element environmentIdElement = doc.createElement(ENVIRONMENT_ID);
                environmentIdElement.appendChild(
                        doc.createTextNode(environment.getId().toString()));
                workflowElement.appendChild(environmentIdElement);
            }
            workflowsElement.appendChild(workflowElement);
        }
        result.appendChild(workflowsElement);
        
        String workflowEnvScript = stepConfig.getWorkflow2EnvironmentScript();
        if (workflowEnvScript != null) {
            Element workflowEnvScriptElement = doc.createElement(WORKFLOW_ENVIRONMENT_SCRIPT);
            workflowEnvScriptElement.appendChild(doc.createTextNode(workflowEnvScript));
            result.appendChild(workflowEnvScriptElement);
        }
        
     // Marshal the properties of the step config      
        Element propertyMapElement = doc.createElement(PROPERTY_MAP);

        // Only the length of this array is checked, so getPropertyNames must return an array, even
        // an empty one; with no names, no property-map element is written at all.
        String [] propertyNames = stepConfig.getPropertyNames();
        
        if ( propertyNames.length > 0)
        {
                for (int i = 0; i < propertyNames.length; i++)
                {
                        Element name2value = doc.createElement(NAME_2_VALUE);                                          
                        Element propNameElement = doc.createElement(PROPERTY_NAME);
                        propNameElement.appendChild(doc.createTextNode(propertyNames[i]));
 
                        Element propValueElement = doc.createElement(PROPERTY_VALUE);
                        // The value is looked up by name, so each name-2-value pair records the
                        // current property value for that name.
                        propValueElement.appendChild(doc.createTextNode(stepConfig.getProperty(propertyNames[i])));        
                        
                        // Add the property name and value children to name2value
                        name2value.appendChild(propNameElement);
                        name2value.appendChild(propValueElement);
                            
                        // Add the name2value element to the property map element
                        propertyMapElement.appendChild(name2value);                                        
                }
                // add the property map element to the step config element
                result.appendChild(propertyMapElement);
        }     
        return result;
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    public T unmarshal(Element element)
        throws MarshallingException {
        // A null element skips all parsing and returns null.
        T result = null;
        
        Element childElement = null;
        
        // Field metadata comes from the base config class even when T is a subclass, so the
        // injected field names are looked up there.
        ClassMetaData md = ClassMetaData.get(WorkflowChoiceTaskStepConfig.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            // The parent creates the instance of T and fills the common step fields before the
            // fields below are injected.
            result = super.unmarshal(element);
            
            childElement = DOMUtils.getFirstChild(element, ROLE_ID);
            if (childElement != null) {
                // Long.decode accepts decimal as well as "0x" or "#" hex and leading-zero octal
                // forms; text that is not a number throws NumberFormatException out of unmarshal.
                Long roleId = Long.decode(DOMUtils.getChildText(childElement));
                // Only a Handle holding the role's class and id is stored here; the Role itself is
                // not loaded.
                Handle roleHandle = new Handle(Role.class, roleId);
                fmd = md.getFieldMetaData("roleHandle");
                fmd.injectValue(result, roleHandle);
            }
            
            childElement = DOMUtils.getFirstChild(element, ROLE_SCRIPT);
            if (childElement != null) {
                String roleScript = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("roleScript");
                fmd.injectValue(result, roleScript);
            }
            
            childElement = DOMUtils.getFirstChild(element, QUESTION_TEMPLATE);
            if (childElement != null) {
                String questionTemplate = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("questionTemplate");
                fmd.injectValue(result, questionTemplate);
            }
            
            Element workflowsElement = DOMUtils.getFirstChild(element, WORKFLOWS);
            if (workflowsElement != null) {
                Set<Workflow> workflowSet = new HashSet<Workflow>();
                Map<Workflow, ServerGroup> workflow2environmentMap = 
                        new HashMap<Workflow, ServerGroup>();
                
                for (Element workflowElement : 
                        DOMUtils.getChildElementArray(workflowsElement, WORKFLOW)) {
                    
                    // This parse is outside both try blocks, which catch only
                    // PersistenceException, so a workflow-id that is not a decimal number ends the
                    // whole unmarshal.
                    Long workflowId = Long.valueOf(DOMUtils.getFirstChildText(workflowElement, WORKFLOW_ID));
                    Workflow workflow = null;
                    // A workflow that cannot be found or restored is logged and left out of the
                    // set, and workflow stays null for the environment step below.
                    try {
                        workflow = WorkflowFactory.getInstance().restore(workflowId);
                        if (workflow == null) {
                            log.warn("Could not locate workflow with id " + workflowId);
                        } else {
                            workflowSet.add(workflow);
                        }
                    }
                    catch (PersistenceException pe) {
                        log.warn("Error restoring workflow with id " + workflowId, pe);
                    }
                    String environmentIdString = DOMUtils.getFirstChildText(workflowElement, ENVIRONMENT_ID);
                    try {
                        
                        ServerGroup environment = null;
                        // An environment is only looked up for a restored workflow. For example,
                        // if workflow 12 is missing, its environment-id 7 is ignored and never
                        // reaches the map.
                        if (environmentIdString != null && workflow != null) {
                            Long environmentId = Long.valueOf(environmentIdString);
                            if (environmentId != null) {
                                environment = ServerGroupFactory.getInstance().restore(environmentId);
                                if (environment == null) {
                                    log.warn("Could not locate environment with id " + environmentId);
                                } else {
                                    workflow2environmentMap.put(workflow, environment);
                                }
                            }
                        }
                    }
                    catch (PersistenceException pe) {
                        log.warn("Error restoring environment with id " + environmentIdString, pe);
                    }
                }
                // Both collections are injected together, so the map's keys are always a subset of
                // the set.
                fmd = md.getFieldMetaData("workflowSet");
                fmd.injectValue(result, workflowSet);
                fmd = md.getFieldMetaData("workflow2environmentMap");
                fmd.injectValue(result, workflow2environmentMap);
            }
            // The script is injected only when its element is present, which matches marshal
            // skipping a null script.
            String workflowEnvScript = DOMUtils.getFirstChildText(element, WORKFLOW_ENVIRONMENT_SCRIPT);
            if (workflowEnvScript != null) {
                fmd = md.getFieldMetaData("workflow2EnvironmentScript");
                fmd.injectValue(result, workflowEnvScript);
            }
            
            // Unmarshal the properties of the step config
            Element propertiesElement =  DOMUtils.getFirstChild(element, PROPERTY_MAP);
            if ( propertiesElement != null)
            {
                // Names map to plain strings here. A name repeated in the XML keeps the value of
                // its last occurrence, because each put replaces the earlier one.
                Map name2property = new HashMap();
                Element [] name2valueElement = DOMUtils.getChildElementArray(propertiesElement, NAME_2_VALUE);
                Element propNameElement;
                Element propValueElement;
                
                for (int i = 0; i < name2valueElement.length; i++) {
                    propNameElement = 
                            DOMUtils.getFirstChild(name2valueElement[i],PROPERTY_NAME);
                    propValueElement = 
                            DOMUtils.getFirstChild(name2valueElement[i],PROPERTY_VALUE);

                    name2property.put(
                        DOMUtils.getChildText(propNameElement),
                        DOMUtils.getChildText(propValueElement));
                }
                
                fmd = md.getFieldMetaData("name2property");
                fmd.injectValue(result, name2property);           
            }
        }
            
        return result;
    }
}
