/*
 * Converts a running workflow choice task to and from a "choice-task" element. marshal writes the
 * question text, the answer flag, the selected workflow id, each workflow choice with an optional
 * environment id, the task's own environment id, and properties with a value and a secure flag.
 * unmarshal accepts only that tag name, creates a new WorkflowChoiceTask and injects each field by
 * name through ClassMetaData. The selected workflow and the task environment are stored as
 * Handles, while the choice workflows and their environments are restored at once through their
 * factories. When the object or the element doesn't match, both methods return null.
 */
package com.torrotix.anthill3.domain.task.choice;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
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
 * Unlike the step-config marshaller, this one builds its own root element and works on plain
 * Object, checking the type at run time.
 */
public class WorkflowChoiceTaskXMLMarshaller extends AbstractXMLMarshaller { 
    private static final Logger log = Logger.getLogger(WorkflowChoiceTaskXMLMarshaller.class); 

    /**
     * unmarshal compares the root tag with this value and returns null for any other tag.
     */
    private static final String MY_ELEMENT = "choice-task";

    private static final String CLASS = "class"; 
    private static final String QUESTION_TEXT = "question-text";
    private static final String QUESTION_ANSWER = "question-answer";
    private static final String SELECTED_WORKFLOW = "selected-workflow";
    private static final String WORKFLOWS = "workflow-choices";
    private static final String WORKFLOW = "workflow-choice";
    private static final String WORKFLOW_ID = "workflow-id";
    /**
     * The same tag serves both the per-workflow environment, nested inside workflow-choice, and
     * the task's own environment, written directly under choice-task.
     */
    private static final String ENVIRONMENT_ID = "environment-id";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    private static final String PROPERTY_VALUE = "Value";
    /**
     * This tag is written with every property; when unmarshal finds it missing, the property reads
     * as not secure.
     */
    private static final String PROPERTY_SECURE = "secure";

    public Element marshal(Object o, Document doc) throws MarshallingException{
        Element result = null;
        
        if (o instanceof WorkflowChoiceTask) {
            WorkflowChoiceTask task = (WorkflowChoiceTask) o;
            result = doc.createElement(MY_ELEMENT);
            // The class attribute is written for readers of the XML; unmarshal here does not read
            // it.
            result.setAttribute(CLASS, WorkflowChoiceTask.class.getName());
            
            //Save question text
            String question = task.getQuestionText();
            if (question != null) {
                Element questionElement = doc.createElement(QUESTION_TEXT);
                questionElement.appendChild(doc.createTextNode(question));
                result.appendChild(questionElement);
            }
            
            //Save the question answer
            boolean questionAnswer = task.shouldExecuteWorflow();
            Element questionAnswerElement = doc.createElement(QUESTION_ANSWER);
            questionAnswerElement.appendChild(doc.createTextNode(Boolean.toString(questionAnswer)));
            result.appendChild(questionAnswerElement);
            
            //Save the selected workflow
            if (task.getWorkflowToExecute() != null){
                Element selectedWorkflowElement = doc.createElement(SELECTED_WORKFLOW);
                selectedWorkflowElement.appendChild(doc.createTextNode(task.getWorkflowToExecute().getId().toString()));
                result.appendChild(selectedWorkflowElement);
            }
            
            Element workflowsElement = doc.createElement(WORKFLOWS);
            Workflow[] workflows = task.getWorkflowChoices();
            // Each choice is written in the array's order; unmarshal collects them into a HashSet,
            // so that order is not kept.
            for (Workflow workflow : workflows) {
                String workflowId = workflow.getId().toString();

                Element workflowElement = doc.createElement(WORKFLOW);
                Element workflowIdElement = doc.createElement(WORKFLOW_ID);
                workflowIdElement.appendChild(doc.createTextNode(workflowId));
                workflowElement.appendChild(workflowIdElement);
                
                ServerGroup environment = task.getEnvironmentForWorkflow(workflow);
                if (environment != null) {
                    Element envElement = doc.createElement(ENVIRONMENT_ID);
                    envElement.appendChild(doc.createTextNode(String.valueOf(environment.getId())
                            ));
                    workflowElement.appendChild(envElement);
                }
                
                workflowsElement.appendChild(workflowElement);
            }
            result.appendChild(workflowsElement);
            
            // The task-level environment is written after the choices and is read back as a
            // Handle, not restored like the per-workflow ones.
            ServerGroup environment = task.getEnvironment();
            if (environment != null) {
                Element environmentIdElement = doc.createElement(ENVIRONMENT_ID);
                environmentIdElement.appendChild(
                        doc.createTextNode(String.valueOf(environment.getId())));
                result.appendChild(environmentIdElement);
            }
            
            // Marshal the properties of the built-in Workflow task      
            Element propertyMapElement = doc.createElement(PROPERTY_MAP);

            String [] propertyNames = task.getPropertyNames();
            
            // When the task has no properties, no property-map element is written, and unmarshal
            // then leaves name2property untouched.
            if ( propertyNames.length > 0)
            {
                    for (int i = 0; i < propertyNames.length; i++)
                    {
                            Element name2value = doc.createElement(NAME_2_VALUE);                                          
                            Element propNameElement = doc.createElement(PROPERTY_NAME);
                            propNameElement.appendChild(doc.createTextNode(propertyNames[i]));
     
                            Element propValueElement = doc.createElement(PROPERTY_VALUE);
                            // getPropertyValue is called here and again for the secure flag, so
                            // both children describe the same PropertyValue for this name.
                            propValueElement.appendChild(doc.createTextNode(task.getPropertyValue(propertyNames[i]).getValue()));        
                            
                            Element propSecureElement = doc.createElement(PROPERTY_SECURE);
                            propSecureElement.appendChild(doc.createTextNode(String.valueOf(
                                    task.getPropertyValue(propertyNames[i]).isSecure())));  
                            
                            // Add the property name, value and secure children to name2value
                            name2value.appendChild(propNameElement);
                            name2value.appendChild(propValueElement);
                            name2value.appendChild(propSecureElement);
                            // Add the name2value element to the property map element
                            propertyMapElement.appendChild(name2value);                                        
                    }
                    // add the property map element to the task element
                    result.appendChild(propertyMapElement);
            }         
            
        }
        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        WorkflowChoiceTask result = null;
        
        ClassMetaData md = ClassMetaData.get(WorkflowChoiceTask.class);
        FieldMetaData fmd = null;
        
        // The tag check comes before any construction, so a foreign element returns null rather
        // than a half-filled task.
        if (element != null && element.getTagName().equals(MY_ELEMENT)) {            
            result = new WorkflowChoiceTask();
            
            Element questionElement = DOMUtils.getFirstChild(element, QUESTION_TEXT);
            if (questionElement != null) {
                String question = DOMUtils.getChildText(questionElement);
                if (question != null) {
                    fmd = md.getFieldMetaData("questionText");
                    fmd.injectValue(result, question);
                }
            }
            
            Element questionAnswerElement = DOMUtils.getFirstChild(element, QUESTION_ANSWER);
            if (questionAnswerElement != null) {
                String questionAnswer = DOMUtils.getChildText(questionAnswerElement);
                if (questionAnswer != null) {
                    fmd = md.getFieldMetaData("questionAnswer");
                    // Boolean.parseBoolean gives true only for "true" in any case; for example
                    // "yes" or "1" reads as false.
                    fmd.injectValue(result, Boolean.parseBoolean(questionAnswer));
                }
            }
            
            Element selectedWorkflowElement = DOMUtils.getFirstChild(element, SELECTED_WORKFLOW);
            if (selectedWorkflowElement != null) {
                // Only a Handle to the selected workflow is stored; the workflow is not restored
                // here.
                Long workflowId = Long.valueOf(DOMUtils.getChildText(selectedWorkflowElement));
                fmd = md.getFieldMetaData("workflowToExecuteHandle");
                fmd.injectValue(result, new Handle(Workflow.class, workflowId));
            }
            
            Element workflowsElement = DOMUtils.getFirstChild(element, WORKFLOWS);
            if (workflowsElement != null) {
                Set<Workflow> workflowSet = new HashSet<Workflow>();
                Map<Workflow, ServerGroup> workflow2envMap = 
                        new HashMap<Workflow, ServerGroup>();
                Element [] workflowElements = DOMUtils.getChildElementArray(
                        workflowsElement, WORKFLOW);
                for (Element workflowElement : workflowElements) {
                    // This parse sits outside the try, so a workflow-id that is not a decimal
                    // number throws out of unmarshal.
                    Long workflowId = Long.valueOf(DOMUtils.getFirstChildText(workflowElement, 
                            WORKFLOW_ID));
                    if (workflowId != null) {
                        // One try covers both lookups. If workflow 5 is restored and added but its
                        // environment text "abc" fails to parse, the exception is logged and
                        // workflow 5 stays in the set with no environment.
                        try {
                            Workflow workflow = WorkflowFactory.getInstance().restore(
                                    workflowId);
                            // A workflow that is not found is logged and skipped along with its
                            // environment.
                            if (workflow != null) {
                                workflowSet.add(workflow);
                                String envIdString = DOMUtils.getFirstChildText(workflowElement, 
                                        ENVIRONMENT_ID);
                                if (envIdString != null) {
                                    Long envId = Long.valueOf(envIdString);
                                    ServerGroup environment = 
                                            ServerGroupFactory.getInstance().restore(envId);
                                    if (environment != null) {
                                        workflow2envMap.put(workflow, environment);
                                    } else {
                                        log.warn("Could not restore environment " + envId);
                                    }
                                }
                            } else {
                                log.warn("Could not restore workflow " + workflowId);
                            }
                        } catch (Exception e) {
                            log.error("Error restoring workflow choices and environments for " +
                                    "workflow choice task " + result.getId(), e);
                        }
                    }
                }
                // Both collections are injected together, even when empty, and every map key is
                // also in the set.
                fmd = md.getFieldMetaData("workflowSet");
                fmd.injectValue(result, workflowSet);
                fmd = md.getFieldMetaData("workflow2environmentMap");
                fmd.injectValue(result, workflow2envMap);
            }
            
            Element environmentElement = DOMUtils.getFirstChild(element, ENVIRONMENT_ID);
            if (environmentElement != null) {
                // A non-numeric id here throws NumberFormatException out of unmarshal, since no
                // try surrounds it.
                Long environmentId = Long.valueOf(DOMUtils.getChildText(environmentElement));
                Handle environmentHandle = new Handle(ServerGroup.class, environmentId);
                fmd = md.getFieldMetaData("environmentHandle");
                fmd.injectValue(result, environmentHandle);
            }
            
            // Unmarshal the properties of the task
            Element propertiesElement =  DOMUtils.getFirstChild(element, PROPERTY_MAP);
            if ( propertiesElement != null)
            {
                    Map<String, PropertyValue> name2property = new HashMap<String, PropertyValue>();
                    Element [] name2valueElement = DOMUtils.getChildElementArray(propertiesElement, NAME_2_VALUE);
                    Element propNameElement;
                    Element propValueElement;
                    Element propSecureElement;
                    
                    for (int i = 0; i < name2valueElement.length; i++) {
                        propNameElement = 
                                DOMUtils.getFirstChild(name2valueElement[i],PROPERTY_NAME);
                        propValueElement = 
                                DOMUtils.getFirstChild(name2valueElement[i],PROPERTY_VALUE);
                        propSecureElement =
                                DOMUtils.getFirstChild(name2valueElement[i],PROPERTY_SECURE);

                        // XML without a secure child defaults to false, so properties read from
                        // such XML come back as not secure.
                        boolean secure = false;
                        if(propSecureElement != null){
                            secure = Boolean.parseBoolean(
                                    DOMUtils.getChildText(propSecureElement));
                        }

                        // A name repeated in the XML keeps the value and flag of its last
                        // occurrence, because each put replaces the earlier PropertyValue.
                        name2property.put(
                            DOMUtils.getChildText(propNameElement),
                            new PropertyValue(DOMUtils.getChildText(
                                        propValueElement), secure));
                    }
                    
                    fmd = md.getFieldMetaData("name2property");
                    fmd.injectValue(result, name2property);           
            }
        }
        return result;
    }
}
