/*
 * Converts an MSBuildStepConfig to and from an XML element under the step-config import/export
 * scheme, with the superclass handling the common step attributes and this class adding the
 * MSBuild-specific children. Export writes scalar text elements, then the build-params, properties
 * and env-params lists, then script-content. Import reads the same element names and feeds the
 * values back through the config's setters and add methods.
 */
package com.torrotix.anthill3.domain.builder.msbuild;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.drivers.builders.msbuild.MSBuildVerbosity;

import org.w3c.dom.Element;

public class MSBuildStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {

    /**
     * Assumes obj is an MSBuildStepConfig whose verbosity is non-null, since getValue is called on
     * it directly.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        MSBuildStepConfig stepConfig = (MSBuildStepConfig) obj;

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "work-dir-offset", stepConfig.getWorkDirOffset()));
        element.appendChild(createTextElement(context, "build-file-path", stepConfig.getBuildFilePath()));
        element.appendChild(createTextElement(context, "msbuild-exe-path", stepConfig.getMSBuildExePath()));
        element.appendChild(createTextElement(context, "targets", stepConfig.getTargets()));
        element.appendChild(createTextElement(context, "verbosity", stepConfig.getVerbosity().getValue()));

        // Build params are written as plain text entries, while properties and environment
        // variables are NameValuePair objects exported through createArrayElement, which the
        // import side reads back with importXML.
        element.appendChild(createTextArrayElement(stepConfig.getBuildParamArray(), context, "build-params", "build-param"));
        element.appendChild(createArrayElement(stepConfig.getPropertyArray(), context, "properties", "property"));
        element.appendChild(createArrayElement(stepConfig.getEnvironmentVariableArray(), context, "env-params", "env-param"));
        element.appendChild(createTextElement(context, "script-content", stepConfig.getScriptContent()));

        return element;
    }

    /**
     * The MSBuildStepConfig instance comes from super.doImport, and the cast fails if the
     * superclass produces another type.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        MSBuildStepConfig stepConfig = (MSBuildStepConfig) super.doImport(element, context);

        try {
            stepConfig.setWorkDirOffset(DOMUtils.getFirstChildText(element, "work-dir-offset"));
            stepConfig.setBuildFilePath(DOMUtils.getFirstChildText(element, "build-file-path"));
            stepConfig.setMSBuildExePath(DOMUtils.getFirstChildText(element, "msbuild-exe-path"));
            stepConfig.setTargets(DOMUtils.getFirstChildText(element, "targets"));
            stepConfig.setVerbosity(MSBuildVerbosity.forValue(DOMUtils.getFirstChildText(element, "verbosity")));

            // Build params go through addBuildParam, so each one is trimmed again on import.
            Element buildParamsElement = DOMUtils.getFirstChild(element, "build-params");
            String[] buildParamArray = readTextArray(buildParamsElement, "build-param");
            for (String buildParam : buildParamArray) {
                stepConfig.addBuildParam(buildParam);
            }

            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            Element[] propertyElements = DOMUtils.getChildElementArray(propertiesElement, "property");

            for (Element propertyElement : propertyElements) {
                // Each nested element is imported as its own object and added by
                // addProperty(NameValuePair), which drops pairs with a null name and keeps values
                // untrimmed.
                NameValuePair property = (NameValuePair) importXML(propertyElement, context);
                stepConfig.addProperty(property);
            }

            Element envParamsElement = DOMUtils.getFirstChild(element, "env-params");
            Element[] envParamElements = DOMUtils.getChildElementArray(envParamsElement, "env-param");

            for (Element envParamElement : envParamElements) {
                NameValuePair nvp = (NameValuePair) importXML(envParamElement, context);
                stepConfig.addEnvironmentVariable(nvp);
            }

            stepConfig.setScriptContent(DOMUtils.getFirstChildText(element, "script-content"));
        }
        catch (Exception e) {
            // Any failure while reading the children is rethrown wrapped in a RuntimeException, so
            // no partly filled config is returned to the caller.
            throw new RuntimeException(e);
        }

        return stepConfig;
    }
}
