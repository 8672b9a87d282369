/*
 * Converts a YesNoTaskStepConfig to and from a portable XML element, adding its own children to
 * the common step element built by the superclass. Export writes the question, then a role name or
 * a role script, a workflow handle or a workflow script, an environment handle or an environment
 * script, and the property list in sorted name order. Import reads the same layout back. It
 * resolves the role by name through RoleFactory and remaps the workflow and environment handles
 * through the import context. Unresolved references become warnings on the context rather than
 * failures.
 */
package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class YesNoTaskStepConfigXMLImporterExporter
    extends StepConfigXMLImporterExporter {

    private static final String MISSING_WORKFLOW_MSG = "Could not locate workflow for workflow choice in an imported job (orig wfId=%d)";

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        YesNoTaskStepConfig stepConfig = (YesNoTaskStepConfig) obj;

        Document doc = context.getDocument();

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "question", stepConfig.getQuestionTemplate()));

        // The role takes precedence: when a role is set, its name is written and any role script
        // is left out.
        if (stepConfig.getRole() != null) {
            element.appendChild(
                    createTextElement(context, "role", stepConfig.getRole().getName()));
        }
        else if (stepConfig.getRoleScript() != null) {
            element.appendChild(
                    createTextElement(context, "role-script", stepConfig.getRoleScript()));
        }

        if (stepConfig.getWorkflow() != null) {
            element.appendChild(
                    createHandleElement(context, "workflow", stepConfig.getWorkflow()));
        }
        else if (stepConfig.getWorkflowScript() != null) {
            element.appendChild(
                    createTextElement(context, "workflow-script", stepConfig.getWorkflowScript()));
        }

        if (stepConfig.getServerGroup() != null) {
            element.appendChild(
                    createHandleElement(context, "environment", stepConfig.getServerGroup()));
        }
        else if (stepConfig.getServerGroupScript() != null) {
            element.appendChild(
                    createTextElement(context, "environment-script", stepConfig.getServerGroupScript()));
        }

        // The properties element is appended even when the map is empty, so an export always
        // carries it.
        Element propertiesElement = doc.createElement("properties");

        String[] propNames = stepConfig.getPropertyNames();
        for (String propName : propNames) {
            
            Element propertyElement = doc.createElement("property");
            propertyElement.appendChild(
                    createTextElement(context, "name", propName));
            propertyElement.appendChild(
                    createTextElement(context, "value", stepConfig.getProperty(propName)));
            
            propertiesElement.appendChild(propertyElement);
        }
        
        element.appendChild(propertiesElement);

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        YesNoTaskStepConfig stepConfig = (YesNoTaskStepConfig) super.doImport(element, context);

        try {
            stepConfig.setQuestionTemplate(
                    DOMUtils.getFirstChildText(element, "question"));
            
            String roleName = DOMUtils.getFirstChildText(element, "role");
            Element roleScriptElement = DOMUtils.getFirstChild(element, "role-script");
            // The name lookup runs before the role-script element is considered, so a role that
            // exists here by that name wins over any exported script.
            Role role = RoleFactory.getInstance().restoreForName(roleName);
            if (role != null) {
                stepConfig.setRole(role);
            }
            else {
                if (roleScriptElement != null) {
                    // This assigns the field directly, so the dirty flag and the role clearing
                    // that setRoleScript performs do not run.
                    stepConfig.roleScript = DOMUtils.getChildText(roleScriptElement);
                }
                else {
                    // A warning is added only when neither a matching role nor a role-script
                    // element exists; for example, role 'Deployers' with no script leaves the step
                    // without a role and yields one warning.
                    context.addProcessResult(
                            "Yes/No Task Step is to be completed by role '" + roleName 
                            + "' which does not exist.", 
                            Severity.WARN);
                }
            }
            
            // workflow to execute
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            if (workflowElement != null) {
                Handle oldWorkflowHandle = readHandle(workflowElement);
                // The context maps the handle from the exported document to the handle of the
                // corresponding object in this import; a null result means no mapping was found.
                Handle newWorkflowHandle = context.lookupHandle(oldWorkflowHandle);
                
                // The warning requires a handle to have been read, so a workflow element that
                // yields no handle stays silent.
                if (newWorkflowHandle == null && oldWorkflowHandle != null) {
                    String msg = String.format(MISSING_WORKFLOW_MSG, oldWorkflowHandle.getId());
                    context.addProcessResult(msg, Severity.WARN);
                }

                // The handle is stored even when null, and getWorkflow will dereference it lazily
                // on first use.
                stepConfig.workflowHandle = newWorkflowHandle;
            }

            Element workflowScriptElement = DOMUtils.getFirstChild(element, "workflow-script");
            if (workflowScriptElement != null) {
                stepConfig.workflowScript = DOMUtils.getChildText(workflowScriptElement);
            }
            
            // environment
            Element envElement = DOMUtils.getFirstChild(element, "environment");
            if (envElement != null) {
                Handle oldEnvHandle = readHandle(envElement);
                Handle newEnvHandle = context.lookupHandle(oldEnvHandle);
            
                // Unlike the workflow, an environment with no mapping produces no warning and
                // simply leaves a null handle.
                stepConfig.serverGroupHandle = newEnvHandle;
            }

            Element envScriptElement = DOMUtils.getFirstChild(element, "environment-script");
            if (envScriptElement != null) {
                stepConfig.serverGroupScript = DOMUtils.getChildText(envScriptElement);
            }

            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            Element[] propertyElements = DOMUtils.getChildElementArray(propertiesElement, "property");
            for (Element propertyElement : propertyElements) {
                String propName = DOMUtils.getFirstChildText(propertyElement, "name");
                String propValue = DOMUtils.getFirstChildText(propertyElement, "value");
                
                // Duplicate property names collapse in the map, so the last value read wins.
                stepConfig.setProperty(propName, propValue);
            }
        }
        catch (Exception e) {
            // Every failure, checked or not, is rethrown unchecked, which aborts the import of
            // this step.
            throw new RuntimeException(e);
        }
        

        return stepConfig;
    }
}
