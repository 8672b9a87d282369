package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Import/export XML helper for resolve my artifacts step config XML.
 */
public class ResolveMyArtifactsStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // Any object that is not this config type throws ClassCastException here.
        ResolveMyArtifactsStepConfig stepConfig = (ResolveMyArtifactsStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);
        
        // Each list becomes a wrapper element with one child per pattern; the wrapper and child
        // names must match the ones doImport looks up.
        element.appendChild(createTextArrayElement(stepConfig.getExcludePatternArray(), 
                context, "excludes", "exclude"));
        
        element.appendChild(createTextArrayElement(stepConfig.getIncludePatternArray(), 
                context, "includes", "include"));
        
        // The flag is written as the text "true" or "false".
        element.appendChild(createTextElement(context, "transfer-only-changed-files", 
                String.valueOf(stepConfig.isTransferOnlyChangedFiles())));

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
     * @see com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter#doImport(Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        ResolveMyArtifactsStepConfig stepConfig = 
            (ResolveMyArtifactsStepConfig) super.doImport(element, context);
        
        // A missing wrapper leaves the list as the base import left it. A present one replaces the
        // list through setExcludesPatterns, which stores the entries untrimmed and marks the
        // config dirty.
        Element excludesElement = DOMUtils.getFirstChild(element, "excludes");
        if (excludesElement != null){
            // The array from readTextArray is copied into a new ArrayList so the config receives a
            // mutable list of its own.
            List<String> excludesList = new ArrayList<String>();
            Collections.addAll(excludesList, readTextArray(excludesElement, "exclude"));
            stepConfig.setExcludesPatterns(excludesList);
        }
        
        Element includesElement = DOMUtils.getFirstChild(element, "includes");
        if (includesElement != null){
            List<String> includesList = new ArrayList<String>();
            Collections.addAll(includesList, readTextArray(includesElement, "include"));
            stepConfig.setIncludesPatterns(includesList);
        }
        
        String transferOnlyChangedFilesString = 
                DOMUtils.getFirstChildText(element, "transfer-only-changed-files");

        // Boolean.valueOf yields true only for "true", ignoring case, so any other text, e.g. "1",
        // imports as false.
        if (transferOnlyChangedFilesString != null) {
            stepConfig.setTransferOnlyChangedFiles(Boolean.valueOf(transferOnlyChangedFilesString));
        }

        // Each flag element is optional; when present, its text goes through Boolean.valueOf and
        // then a setter that always marks the config dirty.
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
