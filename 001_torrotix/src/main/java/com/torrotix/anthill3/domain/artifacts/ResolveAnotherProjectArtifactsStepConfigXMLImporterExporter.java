/*
 * Adds the ResolveAnotherProjectArtifactsStepConfig settings to the XML written and read for step
 * configs. On export, the base class writes the common step element. This class then appends one
 * text child for each id or string setting that is set, and always appends the four boolean flags.
 * On import, the base class builds the config, and each child that is present is applied through
 * the config's setters. Their side effects, such as clearing the other project id, therefore take
 * place during import. The element names written by doExport must match those looked up by
 * doImport.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ResolveAnotherProjectArtifactsStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {

    public ResolveAnotherProjectArtifactsStepConfigXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String elemName, XMLExportContext context) {
        ResolveAnotherProjectArtifactsStepConfig stepConfig = (ResolveAnotherProjectArtifactsStepConfig) obj;
        
        // The base class creates the element and writes the common attributes, and the settings
        // below are appended to it.
        Element element = super.doExport(stepConfig, elemName, context);
        
        // An absent value gets no element at all. On import, the matching field is left untouched
        // when its element is missing.
        if (stepConfig.getAnthillProjectId() != null) {
            element.appendChild(
                createTextElement(context, "anthillProjectId", String.valueOf(stepConfig.getAnthillProjectId())));
        }
        if (stepConfig.getArtifactSetId() != null) {
            element.appendChild(
                createTextElement(context, "artifactSetId", String.valueOf(stepConfig.getArtifactSetId())));
        }
        if (stepConfig.getBuildLifeId() != null) {
            element.appendChild(
                createTextElement(context, "buildLifeId", 
                    stepConfig.getBuildLifeId() == null ? "" : stepConfig.getBuildLifeId()));
        }
        if (stepConfig.getCodestationProjectId() != null) {
            element.appendChild(
                createTextElement(context, "csProjectId", String.valueOf(stepConfig.getCodestationProjectId())));
        }
        if (stepConfig.getRequiredStamp() != null) {
            element.appendChild(
                createTextElement(context, "requiredStamp", stepConfig.getRequiredStamp()));
        }
        if (stepConfig.getRequiredStatusId() != null) {
            element.appendChild(
                createTextElement(context, "requiredStatusId", String.valueOf(stepConfig.getRequiredStatusId())));
        }
        if (stepConfig.getTargetDirectory() != null) {
            element.appendChild(
                createTextElement(context, "targetDirectory", stepConfig.getTargetDirectory()));
        }
        
        // The flags are written whether true or false, so an exported config always carries all
        // four.
        element.appendChild(
            createTextElement(context, "override", stepConfig.isOverride()));
        
        
        element.appendChild(createTextElement(context, "include-owner", stepConfig.isIncludeOwner()));
        
        element.appendChild(createTextElement(context, "include-group", stepConfig.isIncludeGroup()));
        
        element.appendChild(createTextElement(context, "include-permissions", stepConfig.isIncludePermissions()));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        // The base import returns the config object that the fields below are applied to. Its type
        // must be ResolveAnotherProjectArtifactsStepConfig, or the cast fails.
        ResolveAnotherProjectArtifactsStepConfig stepConfig = 
            (ResolveAnotherProjectArtifactsStepConfig) super.doImport(element, context);
        
        Element fieldElement = null;
        
        fieldElement = DOMUtils.getFirstChild(element, "anthillProjectId");
        if (fieldElement != null) {
            // Long.valueOf throws NumberFormatException when the text is empty or is not a decimal
            // number, and that exception ends this import.
            stepConfig.setAnthillProjectId(Long.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "artifactSetId");
        if (fieldElement != null) {
            stepConfig.setArtifactSetId(Long.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "buildLifeId");
        if (fieldElement != null) {
            stepConfig.setBuildLifeId(DOMUtils.getChildText(fieldElement));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "csProjectId");
        if (fieldElement != null) {
            // This is read after anthillProjectId. If both elements are present, the Codestation
            // id wins and its setter clears the Anthill id.
            stepConfig.setCodestationProjectId(Long.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "requiredStamp");
        if (fieldElement != null) {
            stepConfig.setRequiredStamp(DOMUtils.getChildText(fieldElement));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "requiredStatusId");
        if (fieldElement != null) {
            // This is applied after the base import, so a non-null id here clears any status
            // selection script already on the config.
            stepConfig.setRequiredStatusId(Long.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "targetDirectory");
        if (fieldElement != null) {
            stepConfig.setTargetDirectory(DOMUtils.getChildText(fieldElement));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "override");
        if (fieldElement != null) {
            // Boolean.valueOf gives true only for the text "true" in any letter case. Any other
            // text, including an empty string, gives false.
            stepConfig.setOverride(Boolean.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "include-owner");
        if (fieldElement != null) {
            stepConfig.setIncludeOwner(Boolean.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "include-group");
        if (fieldElement != null) {
            stepConfig.setIncludeGroup(Boolean.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        fieldElement = DOMUtils.getFirstChild(element, "include-permissions");
        if (fieldElement != null) {
            stepConfig.setIncludePermissions(Boolean.valueOf(DOMUtils.getChildText(fieldElement)));
        }
        
        return stepConfig;
    }
}
