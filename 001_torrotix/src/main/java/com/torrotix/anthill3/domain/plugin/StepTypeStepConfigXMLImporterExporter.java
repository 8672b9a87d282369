/*
 * Exports a plugin step config to XML and imports it back. Export writes the base step fields, the
 * work-directory offset, a nested step-type element, the environment variables as name/value
 * pairs, and each step-type property. Group-reference properties become handle references and
 * queue the referenced group for export as "integration". Secure values go through
 * createSecureTextElement and the rest are written as plain text. Import rebuilds the step type
 * first, because the config constructor requires it, then restores the offset, the variables and
 * the properties.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StepTypeStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StepTypeStepConfig stepConfig = (StepTypeStepConfig) obj;
        Document doc = context.getDocument();

        Element element = createPersistentElement(stepConfig, context, name, 3);
        // Base step fields are written before the plugin-specific children.
        doBaseExport(element, stepConfig, context);

        // <work-dir-offset>
        element.appendChild(
                createTextElement(context, "work-dir-offset", stepConfig.getWorkDirOffset()));

        // Written as a nested "step-type" element, which newInstance reads back first.
        element.appendChild(exportXML(stepConfig.getType(), "step-type", context));

        // <env-vars>
        Element envVarsElement = doc.createElement("env-vars");
        for (NameValuePair envVar : stepConfig.getEnvironmentVariableArray()) {
            Element envVarElement = doc.createElement("env-var");
            envVarElement.appendChild(createTextElement(context, "name", envVar.getName()));
            envVarElement.appendChild(createTextElement(context, "value", envVar.getValue()));
            envVarsElement.appendChild(envVarElement);
        }
        element.appendChild(envVarsElement);

        // <properties>
        Element propsElement = doc.createElement("properties");
        PropertyValueGroup pvg = stepConfig.getStepPropertyValueGroup();

        // we need to know the property types to process the items
        Map<String, PropertyDefinition.TYPE> typeLookup = new HashMap<String, PropertyDefinition.TYPE>();
        // With no definition group the lookup stays empty, so no property is treated as a
        // reference and each one falls to the secure or plain branch.
        PluginPropertyDefinitionGroup propDefs = pvg.getPropertyDefinitionGroup();
        if (propDefs != null) {
            for (PluginPropertyDefinition def : propDefs.getPropertyDefinitions()) {
                typeLookup.put(def.getName(), def.getType());
            }
        }

        for (String propName : pvg.getPropertyNames()) {
            PropertyValue propValue = pvg.getPropertyValue(propName);

            Element propElement = doc.createElement("property");
            propElement.appendChild(createTextElement(context, "name", propName));

            // if it's an integration then we store it as a reference
            if (typeLookup.get(propName) == PropertyDefinition.TYPE.PROPERTY_VALUE_GROUP
                    && !StringUtil.isEmpty(propValue.getValue())) {
                // The stored value is the referenced group's numeric id; a non-numeric value makes
                // Long.valueOf throw NumberFormatException. The group is restored by id, queued so
                // it lands in the same export, and written as a handle.
                Long integrationPvgId = Long.valueOf(propValue.getValue());
                try {
                    PropertyValueGroup integrationPvg =
                        PropertyValueGroupFactory.getInstance().restore(integrationPvgId);
                    context.addToExport(integrationPvg, "integration");
                    propElement.appendChild(createHandleElement(context, "reference", integrationPvg));
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
            // don't leak the secure values
            else if (propValue.isSecure()) {
                try {
                    // Writes the stored form from getStoredValue rather than getValue; any failure
                    // is wrapped in a RuntimeException.
                    propElement.appendChild(
                            createSecureTextElement(context, "value", propValue.getStoredValue()));
                }
                catch (Exception e) {
                    throw new RuntimeException(
                            "Error encrypted step secure property value for export", e);
                }
            }
            // else not secure, stored as plain text
            else {
                // The value may be null for an unset property.
                propElement.appendChild(createTextElement(context, "value", propValue.getValue()));
            }
            propsElement.appendChild(propElement);
        }
        element.appendChild(propsElement);

        return element;
    }

    /**
     * Imports the step type before building the config, since StepTypeStepConfig throws
     * IllegalArgumentException on a null step type.
     */
    @Override
    protected StepConfig newInstance(Element element, XMLImportContext context)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        StepType stepType =
            (StepType) importXML(DOMUtils.getFirstChild(element, "step-type"), context);
        StepTypeStepConfig stepConfig = new StepTypeStepConfig(stepType);

        // <work-dir-offset>
        stepConfig.setWorkDirOffset(DOMUtils.getFirstChildText(element, "work-dir-offset"));

        // <env-vars>
        Element envVarsElement = DOMUtils.getFirstChild(element, "env-vars");
        // Variables are re-added in document order; an absent env-vars element is passed to
        // DOMUtils as null.
        for (Element envVarElement : DOMUtils.getChildElementArray(envVarsElement, "env-var")) {
            String envVarName = DOMUtils.getFirstChildText(envVarElement, "name");
            String envVarValue = DOMUtils.getFirstChildText(envVarElement, "value");
            stepConfig.addEnvironmentVariable(envVarName, envVarValue);
        }

        // <properties>
        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        for (Element propElement : DOMUtils.getChildElementArray(propsElement, "property")) {
            String propName = DOMUtils.getFirstChildText(propElement, "name");

            // The branch is chosen by whether a reference child is present, not by the property
            // definition type.
            Element refElement = DOMUtils.getFirstChild(propElement, "reference");
            // integrations are stored as references and we need to change the handle
            if (refElement != null) {
                try {
                    Handle oldIntegrationHandle = readHandle(refElement);
                    // Exported handles point at the source system's objects; the import context
                    // maps each one to the handle of its imported counterpart.
                    Handle newIntegrationHandle = context.lookupHandle(oldIntegrationHandle);
                    stepConfig.setStepPropertyValue(propName, newIntegrationHandle);
                }
                catch (ClassNotFoundException e) {
                    throw new RuntimeException(
                            "Error loading plugin source config repository reference", e);
                }
            }
            else {
                try {
                    // Every non-reference value is read through readSecureText, whether or not it
                    // was secure on export; an empty result is stored as null by
                    // setStepPropertyValue.
                    String propValue =
                        readSecureText(DOMUtils.getFirstChild(propElement, "value"));
                    stepConfig.setStepPropertyValue(propName, propValue);
                }
                catch (Exception e) {
                    throw new RuntimeException(
                            "Error decrypted step secure property value for import", e);
                }
            }
        }

        return stepConfig;
    }
}
