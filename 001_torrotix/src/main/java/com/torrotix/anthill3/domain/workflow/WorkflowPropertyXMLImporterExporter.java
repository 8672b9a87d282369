/*
 * Writes a WorkflowProperty to a versioned XML element and reads it back, one child element at a
 * time. Export stamps version 2, encrypts the value when it is secure, and then writes either the
 * value script or the job-execution agent filter and job config. It adds allowed values and input
 * properties only when they are present. Import uses the version to choose between the old
 * defaultValue layout and the secure-aware layout, infers a type when none is given, and resolves
 * the job config through the import context. An unknown class for the agent filter or job config
 * is reported as a warning instead of aborting the import.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class WorkflowPropertyXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version history:
     *  v1: initial import/export support
     *  v2: added secure value flag
     */
    private static int CURRENT_VERSION = 2;

    /** {@inheritDoc} */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The cast requires a WorkflowProperty. The element carries CURRENT_VERSION, which
        // doImport reads back through getPersistentVersion.
        WorkflowProperty property = (WorkflowProperty) obj;
        Element element = createPersistentDependentElement(property, context, name, CURRENT_VERSION);
        context.markAsExported(property);

        // The type is written by its display name, and doImport turns that name back into a type
        // through WorkflowPropertyTypeEnum.getEnum(String).
        element.appendChild(
                createTextElement(context, "type", property.getType().getName()));
        element.appendChild(
                createTextElement(context, "name", property.getName()));
        element.appendChild(
                createTextElement(context, "description", property.getDescription()));

        // Export property value.
        String propValue;
        try {
            // The value is encrypted only when the property is secure. The secure element written
            // next is what tells doImport whether to decrypt.
            propValue = property.getPropertyValue().getStoredValue();
            if (property.getPropertyValue().isSecure()) {
                propValue = CryptStringUtil.encrypt(propValue);
            }
            element.appendChild(
                    createTextElement(context, "value", propValue));
            element.appendChild(
                    createTextElement(context, "secure", Boolean.toString(property.getPropertyValue().isSecure())));
        }
        catch(Exception exception) {
            // A checked failure during encryption is rethrown unchecked, so the export stops
            // instead of omitting the value.
            throw new RuntimeException(exception);
        }

        element.appendChild(
                createTextElement(context, "userOverride", String.valueOf(property.isUserMayOverride())));
        element.appendChild(
                createTextElement(context, "label", property.getLabel()));
        element.appendChild(
                createTextElement(context, "required", property.isRequired()));
        element.appendChild(
                createTextElement(context, "cascaded", property.isCascaded()));

        // These branches are exclusive: when isScriptedValue is true, because either script is
        // set, the agent filter and job config are not exported even if both are present.
        if (property.isScriptedValue()) {
            element.appendChild(
                    createTextElement(context, "value-script", property.getValueScript()));
        }
        else if (property.isJobExecutionValue()) {
            AgentFilter agentFilter = property.getJobExecutionAgentFilter();
            if (agentFilter != null) {
                element.appendChild(
                        exportXML(agentFilter, "job-exec-agent-filter", context));
            }

            JobConfig jobConfig = property.getJobExecutionJobConfig();
            if (jobConfig != null) {
                element.appendChild(
                        createHandleElement(context, "job-exec-job-config", Handle.valueOf(jobConfig)));
            }
        }

        // An empty allowed-value list is omitted entirely, so on import the property keeps the
        // empty list it was created with.
        String[] allowedValues = property.getAllowedValues();
        if (allowedValues.length > 0) {
            element.appendChild(
                    createTextArrayElement(allowedValues, context, "allowed-value-list", "allowed-value"));
        }

        // A null or empty allowed-values script writes no element, and doImport then leaves the
        // script unset.
        if (StringUtils.isNotEmpty(property.getAllowedValuesScript())) {
            appendChildTextElement(element, context, "allowed-values-script", property.getAllowedValuesScript());
        }

        List<String> inputProperties = property.getInputProperties();
        if (inputProperties != null && !inputProperties.isEmpty()) {
            // The nested name here is input-property, which is the name doImport passes to
            // readTextArray.
            element.appendChild(
                    createTextArrayElement(inputProperties, context, "input-property-list", "input-property"));
        }

        return element;
    }

    /** {@inheritDoc} */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Version 1 elements carry defaultValue instead of value, secure and userOverride.
        int version = getPersistentVersion(element);

        // Type is optional.
        String typeName = DOMUtils.getFirstChildText(element, "type");
        WorkflowPropertyTypeEnum type;
        // An explicit type name takes priority. Without one, an allowed-value list implies SELECT;
        // otherwise the type is TEXT.
        if (typeName != null) {
            type = WorkflowPropertyTypeEnum.getEnum(typeName);
        }
        else if (DOMUtils.getFirstChild(element, "allowed-value-list") != null) {
            type = WorkflowPropertyTypeEnum.SELECT;
        }
        else {
            type = WorkflowPropertyTypeEnum.TEXT;
        }

        // Building through the type constructor turns user override on for every non-TEXT type and
        // marks TEXT_SECURE as secure; setters further down can overwrite both.
        WorkflowProperty property = new WorkflowProperty(type);

        // setName throws only when the property is required by definition, which a newly built
        // property is not.
        property.setName(DOMUtils.getFirstChildText(element, "name"));
        property.setDescription(DOMUtils.getFirstChildText(element, "description"));
        property.setLabel(DOMUtils.getFirstChildText(element, "label"));

        // Import the property value
        PropertyValue propertyValue;
        try {
            String propValueText = "";
            boolean isSecure = false;
            // A version 1 value is taken as plaintext, and user override is forced on because the
            // element has no userOverride entry to read.
            if (version == 1) {
                propValueText = DOMUtils.getFirstChildText(element, "defaultValue");
                property.setUserMayOverride(true);
            }
            else {
                // Boolean.parseBoolean returns false for a missing secure element, so the value is
                // then kept as read, without decryption.
                isSecure = Boolean.parseBoolean(DOMUtils.getFirstChildText(element, "secure"));
                propValueText = DOMUtils.getFirstChildText(element, "value");
                try {
                    // Version 2 values are decrypted only when the secure flag is set;
                    // decryption failure aborts the import.
                    if (isSecure) {
                        propValueText = CryptStringUtil.decrypt(propValueText);
                    }
                }
                catch (GeneralSecurityException e) {
                    // A decryption failure is rethrown as an unchecked SecurityException, so the
                    // import stops instead of storing ciphertext as the value.
                    throw new SecurityException("Unable to decrypt a secure workflow property value.", e);
                }
                property.setUserMayOverride(DOMUtils.getFirstChildTextAsBoolean(element, "userOverride"));
            }

            propertyValue = new PropertyValue(propValueText, true, isSecure);
        }
        catch(GeneralSecurityException exception) {
            throw new RuntimeException(exception);
        }
        // setPropertyValue writes the value and the secure flag only when they differ from the
        // current ones.
        property.setPropertyValue(propertyValue);

        property.setRequired(DOMUtils.getFirstChildTextAsBoolean(element, "required"));

        // cascaded
        property.setCascaded(DOMUtils.getFirstChildTextAsBoolean(element, "cascaded"));

        Element valueScriptElement = DOMUtils.getFirstChild(element, "value-script");
        // Only an element that is present changes the script, so an export written without a value
        // script leaves it null.
        if (valueScriptElement != null) {
            property.setValueScript(DOMUtils.getChildText(valueScriptElement));
        }

        Element agentFilterElement = DOMUtils.getFirstChild(element, "job-exec-agent-filter");
        if (agentFilterElement != null) {
            try {
                // The filter is rebuilt by the generic importer from its own element. If its class
                // is unknown, a warning is added to the context and the property keeps no filter.
                AgentFilter agentFilter = (AgentFilter) importXML(agentFilterElement, context);
                property.setJobExecutionAgentFilter(agentFilter);
            }
            catch(ClassNotFoundException e) {
                context.addProcessResult("Unable to set workflow property agent filter: "
                        + e.toString(), Severity.WARN, e);
            }
        }

        Element jobConfigElement = DOMUtils.getFirstChild(element, "job-exec-job-config");
        if (jobConfigElement != null) {
            try {
                // The handle read from the file is resolved through context.lookupPersistent
                // rather than dereferenced directly. setJobExecutionJobConfig then stores a new
                // handle built from the resolved object.
                Handle oldJobConfigHandle = readHandle(jobConfigElement);
                JobConfig jobConfig = (JobConfig) context.lookupPersistent(oldJobConfigHandle);
                property.setJobExecutionJobConfig(jobConfig);
            }
            catch(ClassNotFoundException e) {
                context.addProcessResult("Unable to set workflow property job config: "
                        + e.toString(), Severity.WARN, e);
            }
        }

        Element allowedValuesElement = DOMUtils.getFirstChild(element, "allowed-value-list");
        if (allowedValuesElement != null) {
            // setAllowedValues drops empty-string and null entries and marks the property dirty
            // only when the resulting list differs from the current one.
            property.setAllowedValues(readTextArray(allowedValuesElement, "allowed-value"));
        }

        Element allowedValuesScriptElement = DOMUtils.getFirstChild(element, "allowed-values-script");
        if (allowedValuesScriptElement != null) {
            property.setAllowedValuesScript(DOMUtils.getChildText(allowedValuesScriptElement));
        }

        Element inputPropertiesElement = DOMUtils.getFirstChild(element, "input-property-list");
        if (inputPropertiesElement != null) {
            // Arrays.asList only wraps the array; setInputProperties copies it into its own
            // ArrayList.
            property.setInputProperties(Arrays.asList(readTextArray(inputPropertiesElement, "input-property")));
        }

        return property;
    }
}
