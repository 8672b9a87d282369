/*
 * Marshals the step config to and from its persistence XML, a tag layout separate from the
 * import/export format. marshal reads values through the getters. unmarshal writes fields directly
 * through ClassMetaData field injection, which skips the setters, their dirty marking and the
 * strategy check. Both directions share the tag constants, and unmarshal also accepts a boolean
 * wait tag in place of a strategy.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RunDependencyWorkflowsStepConfigXMLMarshaller<T extends RunDependencyWorkflowsStepConfig>
        extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;

    private static final String WORKFLOW_NAME = "workflow-name";
    private static final String ENVIRONMENT_NAME = "environment-name";
    private static final String PROPERTY_MAP = "property-map";
    private static final String NAME_2_VALUE = "name-2-value";
    private static final String PROPERTY_NAME = "name";
    /**
     * The tag is written with a capital V; marshal and unmarshal both use this constant.
     */
    private static final String PROPERTY_VALUE = "Value";
    private static final String WAIT = "wait";
    private static final String FAIL_IF_NOT_FOUND = "fail-if-not-found";
    private static final String RUN_ON_DEP_HIERARCHY = "run-on-dep-hierarchy";
    private static final String EXECUTION_STRATEGY = "execution-strategy";

    @Override
	public Element marshal(T stepConfig, Document doc) throws MarshallingException {
		Element result = super.marshal(stepConfig, doc);

        Element workflowNameElement = doc.createElement(WORKFLOW_NAME);
        String workflowName = stepConfig.getWorkflowName();
        // The workflow-name element is written only for a non-null name. Without it, unmarshal
        // leaves the field as super.unmarshal set it.
        if (workflowName != null) {
            workflowNameElement.appendChild(doc.createTextNode(workflowName));
            result.appendChild(workflowNameElement);
        }

        Element propertyMapElement = doc.createElement(PROPERTY_MAP);
        String[] propertyNames = stepConfig.getPropertyNames();
        // The property-map element is appended only when at least one property exists; otherwise
        // the created element is discarded.
        if (propertyNames.length > 0) {
            for (int i = 0; i < propertyNames.length; i++) {
                Element name2value = doc.createElement(NAME_2_VALUE);
                Element propNameElement = doc.createElement(PROPERTY_NAME);
                propNameElement.appendChild(doc.createTextNode(propertyNames[i]));
                Element propValueElement = doc.createElement(PROPERTY_VALUE);
                propValueElement.appendChild(doc.createTextNode(stepConfig.getProperty(propertyNames[i])));

                name2value.appendChild(propNameElement);
                name2value.appendChild(propValueElement);
                propertyMapElement.appendChild(name2value);
            }
            result.appendChild(propertyMapElement);
        }

        appendChildTextElement(result, EXECUTION_STRATEGY, stepConfig.getExecutionStrategy());
        appendChildTextElement(result, ENVIRONMENT_NAME, stepConfig.getEnvironmentName());

        // The fail flag is always written, as "true" or "false".
        Element failElement = doc.createElement(FAIL_IF_NOT_FOUND);
        failElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isFailIfNotFound())));
        result.appendChild(failElement);

        appendChildBooleanElement(result, RUN_ON_DEP_HIERARCHY, stepConfig.isRunOnDepHierarchy());

		return result;
	}

    @Override
	public T unmarshal(Element element) throws MarshallingException {

		T result = null;
        String workflowName;
        Element childElement = null;
        // The metadata is looked up on RunDependencyWorkflowsStepConfig, the class that declares
        // the injected fields.
        ClassMetaData md = ClassMetaData.get(RunDependencyWorkflowsStepConfig.class);
        FieldMetaData fmd = null;

		// A null element returns null without calling the superclass.
		if(element != null){

            result = super.unmarshal(element);
            childElement = DOMUtils.getFirstChild(element, WORKFLOW_NAME);
            workflowName = "";

            if (childElement != null){
				workflowName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("workflowName");
                // The value is injected straight into the field, bypassing setWorkflowName.
                fmd.injectValue(result, workflowName);
            }

            childElement = DOMUtils.getFirstChild(element, PROPERTY_MAP);

            Map name2property = new HashMap();
            // The map replaces the field only when a property-map element exists; otherwise
            // name2property is not touched here.
            if (childElement != null) {
                Element propNameElement;
                Element propValueElement;
                Element[] name2valueElement = DOMUtils.getChildElementArray(childElement, NAME_2_VALUE);

                for(int i=0; i<name2valueElement.length; i++){
                    propNameElement =  DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_NAME);
                    propValueElement = DOMUtils.getFirstChild(name2valueElement[i], PROPERTY_VALUE);
                    // If a name repeats, the later name-2-value entry wins.
                    name2property.put(DOMUtils.getChildText(propNameElement), DOMUtils.getChildText(propValueElement));
                }
                fmd = md.getFieldMetaData("name2property");
                fmd.injectValue(result, name2property);
            }

            injectChildElementText(element, EXECUTION_STRATEGY, result, md.getFieldMetaData("executionStrategy"));
            // The strategy element is tried first. If the field is still null afterwards, the wait
            // tag is used. Boolean.valueOf never returns null, so the else branch runs only for
            // case-insensitive "true": "false" or "yes" gives QUEUE_REQUESTS. With no wait element
            // or no wait text, the field stays null.
            if (result.getExecutionStrategy() == null) {
                Element waitElement = DOMUtils.getFirstChild(element, WAIT);
                if (waitElement != null){
                    String waitText = DOMUtils.getChildText(waitElement);
                    if (waitText != null) {
                        fmd = md.getFieldMetaData("executionStrategy");
                        Boolean wait = Boolean.valueOf(waitText);
                        if (Boolean.FALSE.equals(wait)) {
                            fmd.injectValue(result, RunDependencyWorkflowsStepConfig.QUEUE_REQUESTS);
                        } else {
                            fmd.injectValue(result, RunDependencyWorkflowsStepConfig.WAIT_FOR_WORKFLOW);
                        }
                    }
                }
            }

			injectChildElementText(element, ENVIRONMENT_NAME, result, md.getFieldMetaData("environmentName"));

            Element failElement = DOMUtils.getFirstChild(element, FAIL_IF_NOT_FOUND);
            if (failElement != null){
				String failText = DOMUtils.getChildText(failElement);
                if (failText != null){
                    fmd = md.getFieldMetaData("failIfNotFound");
                    // Text other than case-insensitive "true" injects false; the value is injected
                    // directly, without setFailIfNotFound.
                    fmd.injectValue(result, Boolean.valueOf(failText));
                }
            }
            injectChildElementBoolean(element, RUN_ON_DEP_HIERARCHY, result, md.getFieldMetaData("runOnDepHierarchy"));
        }
		return result;
	}
}
