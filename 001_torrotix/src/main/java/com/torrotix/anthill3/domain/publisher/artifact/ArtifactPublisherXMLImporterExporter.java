/*
 * Writes an ArtifactPublisher to a versioned XML element and reads it back. Export writes the base
 * attributes, report name, base directory, digest flag and two wrapper elements with one child per
 * pattern. Import sets each value through the publisher's setters, which mark it dirty only when a
 * value changes, and the pattern setters replace the whole set.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.publisher.PublisherXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The ArtifactPublisher version of the PublisherXMLImporterExporter
 */
public class ArtifactPublisherXMLImporterExporter extends PublisherXMLImporterExporter {
    /**
     * Layout version stamped on every exported element.
     */
    private static int CURRENT_VERSION = 1;


    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactPublisher publisher = (ArtifactPublisher) obj;

        // Create the publisher element
        Element element = createPersistentDependentElement(publisher, context, name, CURRENT_VERSION);
        
        // Basic attributes
        doBaseExport(element, publisher, context);
        
        element.appendChild(createTextElement(context,
                "report-name", publisher.getReportName()));
        
        element.appendChild(createTextElement(context,
                "base-dir", publisher.getBaseSourceDirectory()));
        
        // The digest flag is written as the text "true" or "false".
        element.appendChild(createTextElement(context,
                "digest", String.valueOf(publisher.isPerformingDigest())));
        
        // Patterns are written in the order the publisher's LinkedHashSet holds them.
        element.appendChild(createTextArrayElement(publisher.getExcludePatternStringArray(), context,
                "excludes", "exclude"));
        
        element.appendChild(createTextArrayElement(publisher.getIncludePatternStringArray(), context,
                "includes", "include"));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The returned version is not used; only this one layout is read.
        getPersistentVersion(element);

        ArtifactPublisher publisher = (ArtifactPublisher) super.doImport(element, context);
        
        publisher.setReportName(DOMUtils.getFirstChildText(element, "report-name"));
        
        publisher.setBaseSourceDirectory(DOMUtils.getFirstChildText(element, "base-dir"));
        
        // Boolean.valueOf(String) gives false for null or any text but "true", ignoring letter
        // case.
        publisher.setPerformingDigest(Boolean.valueOf(DOMUtils.getFirstChildText(element, "digest")));
        
        List<String> excludesList = new ArrayList<String>();
        // The set setter collapses duplicates (["a","a","b"] becomes {a, b}) and replaces the
        // patterns only when they differ; an empty list clears existing ones. Patterns added this
        // way are not trimmed.
        Collections.addAll(excludesList, readTextArray(DOMUtils.getFirstChild(element, "excludes"), "exclude"));
        publisher.setExcludePatternStrings(excludesList);
        
        List<String> includesList = new ArrayList<String>();
        Collections.addAll(includesList, readTextArray(DOMUtils.getFirstChild(element, "includes"), "include"));
        // Includes follow the same replace-if-different rule as excludes.
        publisher.setIncludePatternStrings(includesList);

        return publisher;
    }
}
