/*
 * Converts a ResolveDependencyArtifactsStepConfig to and from a DOM element, layering its own
 * child elements on what the base StepConfigXMLImporterExporter writes and reads. Export appends
 * the changed-files flag, the four pattern lists as wrapper elements with include/exclude
 * children, and the four boolean flags. Import reverses this, applying each child only when it is
 * present and feeding values through the config's setters, so patterns are sanitized again and the
 * setters' dirty rules apply. The element names in doExport and doImport must stay in step for a
 * round trip to work.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Import/export XML helper for resolve dependency artifacts step config XML.
 */
public class ResolveDependencyArtifactsStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter#doExport(
     * java.lang.Object, java.lang.String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The cast assumes only this config type reaches here; any other object throws
        // ClassCastException.
        ResolveDependencyArtifactsStepConfig stepConfig = (ResolveDependencyArtifactsStepConfig) obj;

        // The base class creates the element and writes the shared step settings; the children
        // below are appended after those.
        Element element = super.doExport(stepConfig, name, context);

        // Written as the text "true" or "false", which Boolean.valueOf reads back in doImport.
        element.appendChild(createTextElement(context, "transfer-only-changed-files",
                String.valueOf(stepConfig.isTransferOnlyChangedFiles())));

        // The wrapper names here (file-includes, artifact-set-includes and so on) differ from the
        // field annotation names and must match the ones doImport looks up.
        element.appendChild(createTextArrayElement(stepConfig.getFileIncludePatterns(), 
                context, "file-includes", "include"));

        element.appendChild(createTextArrayElement(stepConfig.getFileExcludePatterns(), 
                context, "file-excludes", "exclude"));

        element.appendChild(createTextArrayElement(stepConfig.getArtifactSetIncludePatterns(), 
                context, "artifact-set-includes", "include"));

        element.appendChild(createTextArrayElement(stepConfig.getArtifactSetExcludePatterns(), 
                context, "artifact-set-excludes", "exclude"));

        // These flags use the createTextElement overload that takes the boolean value directly.
        element.appendChild(createTextElement(context, "override", 
                stepConfig.isOverride()));

        element.appendChild(createTextElement(context, "include-owner", 
                stepConfig.isIncludeOwner()));

        element.appendChild(createTextElement(context, "include-group", 
                stepConfig.isIncludeGroup()));

        element.appendChild(createTextElement(context, "include-permissions", 
                stepConfig.isIncludePermissions()));

        return element;
    }


    /**
     * @see com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter#doImport(
     * org.w3c.dom.Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        // The base import builds the config object and reads the shared settings; the cast fails
        // if the element describes another step config type.
        ResolveDependencyArtifactsStepConfig stepConfig = 
            (ResolveDependencyArtifactsStepConfig) super.doImport(element, context);

        String transferOnlyChangedFilesString = 
                DOMUtils.getFirstChildText(element, "transfer-only-changed-files");

        // A missing element keeps the value left by the base import. Boolean.valueOf gives true
        // only for "true" in any case, so e.g. "yes" imports as false.
        if (transferOnlyChangedFilesString != null) {
            stepConfig.setTransferOnlyChangedFiles(Boolean.valueOf(transferOnlyChangedFilesString));
        }

        Element fileIncludePatternsElement = DOMUtils.getFirstChild(element, "file-includes");

        // An absent wrapper keeps the current list; otherwise whatever readTextList returns
        // replaces it, and the setter throws NullPointerException on any blank or null entry.
        if (fileIncludePatternsElement != null) {
            List<String> patterns = readTextList(fileIncludePatternsElement, "include");
            stepConfig.setFileIncludePatterns(patterns);
        }

        Element fileExcludePatternsElement = DOMUtils.getFirstChild(element, "file-excludes");

        if (fileExcludePatternsElement != null) {
            List<String> patterns = readTextList(fileExcludePatternsElement, "exclude");
            stepConfig.setFileExcludePatterns(patterns);
        }

        Element artifactSetIncludePatternsElement = 
            DOMUtils.getFirstChild(element, "artifact-set-includes");

        if (artifactSetIncludePatternsElement != null) {
            List<String> patterns = readTextList(artifactSetIncludePatternsElement, "include");
            stepConfig.setArtifactSetIncludePatterns(patterns);
        }

        Element artifactSetExcludePatternsElement = 
            DOMUtils.getFirstChild(element, "artifact-set-excludes");

        if (artifactSetExcludePatternsElement != null) {
            List<String> patterns = readTextList(artifactSetExcludePatternsElement, "exclude");
            stepConfig.setArtifactSetExcludePatterns(patterns);
        }

        // fieldElement is reused for each flag, and getChildText supplies the text for
        // Boolean.valueOf, under the same rule that only "true" gives true.
        Element fieldElement = DOMUtils.getFirstChild(element, "override");
        if (fieldElement != null) {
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
