/*
 * Writes a RunWorkflowStepConfig into the import/export XML format and reads it back, on top of
 * the common step config elements handled by StepConfigXMLImporterExporter. Export appends the
 * wait flag, the pass-request-properties mode and the sorted property list, and then the
 * environment and the workflow, each as a handle element when the object resolves or else as a
 * name. Import reads the same tags and maps each exported handle to a local handle through the
 * import context. When a handle has no local match, it records a warning and leaves that handle
 * null.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Importer and Exporter for the Run another Workflow Step Config.
 */
public class RunWorkflowStepConfigXMLImporterExporter
    extends StepConfigXMLImporterExporter {

    public Element doExport(Object obj, String name,
            XMLExportContext context) {
        RunWorkflowStepConfig stepConfig = (RunWorkflowStepConfig) obj;
        Document doc = context.getDocument();

        // The superclass creates the element and writes the common step content; this method only
        // appends children to it.
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "wait",
            String.valueOf(stepConfig.getWaitForWorkflow())));

        // Written as the enum constant name so that import can read it back with valueOf.
        element.appendChild(createTextElement(context, "pass-request-properties",
                stepConfig.getPassRequestProperties().name()));

        // The properties element is always appended, even when empty, and lists pairs in
        // getPropertyNames order.
        Element propertiesElement = doc.createElement("properties");
        String[] propNames = stepConfig.getPropertyNames();
        for (String propName : propNames) {
            Element propElement = doc.createElement("property");

            String propValue = stepConfig.getProperty(propName);

            propElement.appendChild(createTextElement(context, "name", propName));
            propElement.appendChild(createTextElement(context, "value", propValue));

            propertiesElement.appendChild(propElement);
        }

        element.appendChild(propertiesElement);

        // getServerGroup dereferences the stored handle; the environment name is written only when
        // no server group resolves.
        if (stepConfig.getServerGroup() != null) {
            element.appendChild(createHandleElement(context, "server-group",
                    stepConfig.getServerGroup()));
        } else {
            if (stepConfig.getEnvironmentName() != null) {
                element.appendChild(createTextElement(context,
                        "environment-name", stepConfig.getEnvironmentName()));
            }
        }

        // Same rule for the workflow: the handle form is preferred, and the name is written only
        // when no workflow object resolves.
        if (stepConfig.getWorkflow() != null) {
            element.appendChild(createHandleElement(context, "workflow",
                    stepConfig.getWorkflow()));
        } else if (stepConfig.getWorkflowName() != null) {
            element.appendChild(createTextElement(context, "workflow-name",
                    stepConfig.getWorkflowName()));
        }

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        RunWorkflowStepConfig stepConfig =
            (RunWorkflowStepConfig) super.doImport(element, context);

        // Boolean.valueOf is true only for "true" in any case, so a missing element or any other
        // text gives false.
        stepConfig.setWaitForWorkflow(Boolean.valueOf(
            DOMUtils.getFirstChildText(element, "wait")));

        String passRequestPropertiesString = DOMUtils.getFirstChildText(
                element, "pass-request-properties");
        // A missing or blank value, or a name that is not a constant of the enum, leaves the
        // current mode unchanged.
        if ((passRequestPropertiesString != null)
                && (passRequestPropertiesString.trim().length() != 0)) {
            try {
                PassPropertiesEnum passRequestProperties =
                    PassPropertiesEnum.valueOf(passRequestPropertiesString.trim());
                stepConfig.setPassRequestProperties(passRequestProperties);
            }
            catch (IllegalArgumentException e) {
                // unknown value, keep the current setting
            }
        }

        Element propsElement =
            DOMUtils.getFirstChild(element, "properties");
        Element[] propElements =
            DOMUtils.getChildElementArray(propsElement, "property");
        for (Element propElement : propElements) {
            String propName =
                DOMUtils.getFirstChildText(propElement, "name");
            String propValue =
                DOMUtils.getFirstChildText(propElement, "value");

            // Goes through setProperty, so imported pairs mark the config dirty when they add or
            // change a value.
            stepConfig.setProperty(propName, propValue);
        }

        // read in the environment
        try {
            Element serverGroupElement =
                DOMUtils.getFirstChild(element, "server-group");
            Element environmentNameElement =
                DOMUtils.getFirstChild(element, "environment-name");
            // When both are present, the server group handle wins and the environment name is
            // ignored.
            if (serverGroupElement != null) {
                Handle oldServerGroupHandle = readHandle(serverGroupElement);
                // Translates the handle from the exporting system into one for the objects in this
                // import; null when nothing matches.
                Handle newServerGroupHandle = context.lookupHandle(oldServerGroupHandle);
                if (newServerGroupHandle == null) {
                    context.addProcessResult(
                        "Unable to set the environment of a Run Another "
                        + "Workflow step in a imported job.",
                        Severity.WARN);
                }

                // Assigned to the field directly, so a null lookup result is stored as is, and the
                // name and cached object are left untouched.
                stepConfig.serverGroupHandle = newServerGroupHandle;
            }
            else if (environmentNameElement != null) {
                stepConfig.setEnvironmentName(DOMUtils
                        .getChildText(environmentNameElement));
            }

            // read in the workflow
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            Element workflowNameElement =
                DOMUtils.getFirstChild(element, "workflow-name");
            // Same precedence as the environment: a workflow handle element is used before a
            // workflow-name element.
            if (workflowElement != null) {
                Handle oldWorkflowHandle = readHandle(workflowElement);
                Handle newWorkflowHandle = context.lookupHandle(oldWorkflowHandle);
                if (newWorkflowHandle == null) {
                    context.addProcessResult(
                        "Unable to set the workflow of a Run Another Workflow step in a imported job.",
                        Severity.WARN);
                }

                stepConfig.workflowHandle = newWorkflowHandle;
            }
            else if (workflowNameElement != null) {
                stepConfig.setWorkflowName(DOMUtils
                        .getChildText(workflowNameElement));
            }

            return stepConfig;
        }
        catch (Exception e) {
            // Any failure while reading the environment or workflow is rethrown unchecked, ending
            // the import of this step.
            throw new RuntimeException(e);
        }
    }

}
