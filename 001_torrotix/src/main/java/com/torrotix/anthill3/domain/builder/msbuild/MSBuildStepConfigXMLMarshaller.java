/*
 * Writes an MSBuildStepConfig into a DOM element and reads it back, with the superclass handling
 * the shared step-config fields. marshal reads the config's fields directly and wraps each value
 * in a CDATA section. Optional scalars are written only when non-null, while the three lists are
 * always emitted. unmarshal looks each child up by name and leaves a field as super.unmarshal
 * produced it when that child is absent. The element names here differ from the import/export
 * format (property-list versus properties, for example), so the two XML forms are separate.
 */
package com.torrotix.anthill3.domain.builder.msbuild;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.drivers.builders.msbuild.MSBuildVerbosity;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MSBuildStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<MSBuildStepConfig> {

    private static final long serialVersionUID = 1L;

    /**
     * Tag names for the marshalled form; renaming any of them stops documents already written
     * under the old name from being read.
     */
    private static final String BUILD_PARAM_LIST = "build-param-list";
    private static final String BUILD_PARAM = "build-param";
    private static final String BUILD_PATH = "build-file-path";
    private static final String MSBUILD_EXE_PATH = "msbuild-exe-path";
    private static final String PROPERTY_LIST = "property-list";
    private static final String PROPERTY = "property";
    private static final String PROPERTY_NAME = "property-name";
    private static final String PROPERTY_VALUE = "property-value";
    private static final String ENV_VAR_LIST = "env-var-list";
    private static final String ENV_VAR = "env-var";
    private static final String ENV_VAR_NAME = "env-var-name";
    private static final String ENV_VAR_VALUE = "env-var-value";
    private static final String SCRIPT_CONTENT = "script-content";
    private static final String TARGETS = "targets";
    private static final String VERBOSITY = "verbosity";
    private static final String WORK_DIR_OFFSET = "work-dir-offset";

    @Override
    public Element marshal(MSBuildStepConfig o, Document doc) throws MarshallingException {
        // The superclass creates the root element and writes the common step attributes before the
        // MSBuild children are appended.
        Element result = super.marshal(o, doc);
        MSBuildStepConfig stepConfig = o;

        if (stepConfig.workDirOffset != null) {
            Element workDirOffsetElement = doc.createElement(WORK_DIR_OFFSET);
            workDirOffsetElement.appendChild(doc.createCDATASection(stepConfig.workDirOffset));
            result.appendChild(workDirOffsetElement);
        }

        if (stepConfig.msBuildExePath != null) {
            Element msBuildExePathElement = doc.createElement(MSBUILD_EXE_PATH);
            msBuildExePathElement.appendChild(doc.createCDATASection(stepConfig.msBuildExePath));
            result.appendChild(msBuildExePathElement);
        }

        Element buildFilePathElement = doc.createElement(BUILD_PATH);
        buildFilePathElement.appendChild(doc.createCDATASection(stepConfig.buildFilePath));
        result.appendChild(buildFilePathElement);

        if (stepConfig.targets != null) {
            Element targetsElement = doc.createElement(TARGETS);
            targetsElement.appendChild(doc.createCDATASection(stepConfig.targets));
            result.appendChild(targetsElement);
        }

        if (stepConfig.verbosity != null) {
            Element verbosityElement = doc.createElement(VERBOSITY);
            verbosityElement.appendChild(doc.createCDATASection(stepConfig.verbosity.getValue()));
            result.appendChild(verbosityElement);
        }

        // getPropertyArray comes from List.toArray and is never null, so property-list is always
        // written, as an empty element when there are no properties.
        NameValuePair[] propertyArray = stepConfig.getPropertyArray();
        if (propertyArray != null) {
            Element propertiesElement = doc.createElement(PROPERTY_LIST);
            for (NameValuePair element : propertyArray) {
                Element propertyElement = doc.createElement(PROPERTY);
                Element propertyNameElement = doc.createElement(PROPERTY_NAME);
                Element propertyValueElement = doc.createElement(PROPERTY_VALUE);
                // Each pair becomes a property element with property-name then property-value
                // children. Values are written exactly as stored, so they stay untrimmed if the
                // pair was added as an object.
                propertyNameElement.appendChild(doc.createCDATASection(element.getName()));
                propertyValueElement.appendChild(doc.createCDATASection(element.getValue()));
                propertyElement.appendChild(propertyNameElement);
                propertyElement.appendChild(propertyValueElement);
                propertiesElement.appendChild(propertyElement);
            }
            result.appendChild(propertiesElement);
        }

        // As with properties, the array is never null, so build-param-list always appears, with
        // one build-param per entry in list order.
        if (stepConfig.getBuildParamArray() != null) {
            Element buildParamsElement = doc.createElement(BUILD_PARAM_LIST);
            String[] paramArray = stepConfig.getBuildParamArray();
            for (String element : paramArray) {
                Element paramElement = doc.createElement(BUILD_PARAM);
                paramElement.appendChild(doc.createCDATASection(element));
                buildParamsElement.appendChild(paramElement);
            }
            result.appendChild(buildParamsElement);
        }

        // Environment variables use the same name/value layout as properties, under env-var-list
        // and env-var tags.
        NameValuePair[] envVarArray = stepConfig.getEnvironmentVariableArray();
        if (envVarArray != null) {
            Element envVarListElement = doc.createElement(ENV_VAR_LIST);
            for (NameValuePair element : envVarArray) {
                Element envVarElement = doc.createElement(ENV_VAR);
                Element envVarNameElement = doc.createElement(ENV_VAR_NAME);
                Element envVarValueElement = doc.createElement(ENV_VAR_VALUE);
                envVarNameElement.appendChild(doc.createCDATASection(element.getName()));
                envVarValueElement.appendChild(doc.createCDATASection(element.getValue()));
                envVarElement.appendChild(envVarNameElement);
                envVarElement.appendChild(envVarValueElement);
                envVarListElement.appendChild(envVarElement);
            }
            result.appendChild(envVarListElement);
        }

        // The element is created up front but attached only when script content is non-null, so a
        // null script leaves no script-content tag.
        Element scriptContentElement = doc.createElement(SCRIPT_CONTENT);
        if (stepConfig.getScriptContent() != null) {
            scriptContentElement.appendChild(doc.createCDATASection(stepConfig.getScriptContent()));
            result.appendChild(scriptContentElement);
        }

        return result;
    }

    @Override
    public MSBuildStepConfig unmarshal(Element element) throws MarshallingException {
        // Starts from the config the superclass builds from the common attributes, then overwrites
        // only the fields whose child elements are present.
        MSBuildStepConfig stepConfig = super.unmarshal(element);

        Element workDirOffsetElement = DOMUtils.getFirstChild(element, WORK_DIR_OFFSET);
        if (workDirOffsetElement != null) {
            stepConfig.workDirOffset = DOMUtils.getChildText(workDirOffsetElement);
        }

        Element msBuildExePathElement = DOMUtils.getFirstChild(element, MSBUILD_EXE_PATH);
        if (msBuildExePathElement != null) {
            stepConfig.msBuildExePath = DOMUtils.getChildText(msBuildExePathElement);
        }
        
        Element buildPathElement = DOMUtils.getFirstChild(element, BUILD_PATH);
        if (buildPathElement != null) {
            stepConfig.buildFilePath = DOMUtils.getChildText(buildPathElement);
        }

        Element targetsElement = DOMUtils.getFirstChild(element, TARGETS);
        if (targetsElement != null) {
            stepConfig.targets = DOMUtils.getChildText(targetsElement);
        }

        Element verbosityElement = DOMUtils.getFirstChild(element, VERBOSITY);
        if (verbosityElement != null) {
            // The stored text is turned back into an enum with MSBuildVerbosity.forValue, matching
            // the getValue text that marshal writes.
            stepConfig.verbosity = MSBuildVerbosity.forValue(DOMUtils.getChildText(verbosityElement));
        }

        Element propertiesElement = DOMUtils.getFirstChild(element, PROPERTY_LIST);
        if (propertiesElement != null) {
            List<Element> propertyElementList = DOMUtils.getChildElementList(propertiesElement, PROPERTY);
            for (int i = 0; i < propertyElementList.size(); i++) {
                Element propertyElement = propertyElementList.get(i);
                Element propertyNameElement = DOMUtils.getFirstChild(propertyElement, PROPERTY_NAME);
                Element propertyValueElement = DOMUtils.getFirstChild(propertyElement, PROPERTY_VALUE);
                // Properties come back through addProperty(String, String), which trims both parts
                // and skips a null name. For example, a stored value " Release " comes back as
                // "Release", so surrounding whitespace does not survive a round trip.
                stepConfig.addProperty(DOMUtils.getChildText(propertyNameElement), DOMUtils.getChildText(propertyValueElement));
            }
        }

        Element buildParamsElement = DOMUtils.getFirstChild(element, BUILD_PARAM_LIST);
        if (buildParamsElement != null) {
            List<Element> paramElementList = DOMUtils.getChildElementList(buildParamsElement, BUILD_PARAM);
            for (int i = 0; i < paramElementList.size(); i++) {
                Element paramElement = paramElementList.get(i);
                // Parameters are added in document order, so the list order written by marshal is
                // restored, with each entry trimmed.
                stepConfig.addBuildParam(DOMUtils.getChildText(paramElement));
            }
        }

        Element envVarListElement = DOMUtils.getFirstChild(element, ENV_VAR_LIST);
        if (envVarListElement != null) {
            List<Element> envVarElementList = DOMUtils.getChildElementList(envVarListElement, ENV_VAR);
            for (int i = 0; i < envVarElementList.size(); i++) {
                Element envVarElement = envVarElementList.get(i);
                Element envVarNameElement = DOMUtils.getFirstChild(envVarElement, ENV_VAR_NAME);
                Element envVarValueElement = DOMUtils.getFirstChild(envVarElement, ENV_VAR_VALUE);
                // Environment variables follow the same trimming and null-name rules as
                // properties, via addEnvironmentVariable(String, String).
                stepConfig.addEnvironmentVariable(DOMUtils.getChildText(envVarNameElement), DOMUtils.getChildText(envVarValueElement));
            }
        }

        // Scalar fields, script content included, are assigned directly instead of through the
        // setters, so reading them here never calls setDirty.
        Element scriptContentElement = DOMUtils.getFirstChild(element, SCRIPT_CONTENT);
        if (scriptContentElement != null) {
            stepConfig.scriptContent = DOMUtils.getChildText(scriptContentElement);
        }

        return stepConfig;
    }

}
