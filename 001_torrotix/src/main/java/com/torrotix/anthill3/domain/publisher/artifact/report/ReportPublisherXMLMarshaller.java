/*
 * Turns a report publisher into an XML element and back. marshal lets the publisher marshaller
 * build the base element, then appends the report settings as child elements. unmarshal lets it
 * build the object, then reads those children back and writes them straight into the fields. Both
 * directions use the same element-name constants, so the two must change together.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.publisher.PublisherXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals the settings every report publisher shares: on top of the publisher's class, name and
 * description, the report name, base source directory, digest flag and the include and exclude
 * patterns. Report publishers without a marshaller of their own use this one.
 */
public class ReportPublisherXMLMarshaller extends PublisherXMLMarshaller {

    /**
     * Element names shared by marshal and unmarshal; renaming one means elements written under the
     * old name are no longer read.
     */
    private static final String REPORT_NAME = "report-name";
    private static final String BASE_SOURCE_DIRECTORY = "base-source-directory";
    private static final String PERFORMING_DIGEST = "performing-digest";
    private static final String INCLUDE_PATTERNS = "include-patterns";
    private static final String EXCLUDE_PATTERNS = "exclude-patterns";
    private static final String PATTERN = "pattern";

    public ReportPublisherXMLMarshaller() {
        super();
    }

    /**
     * Returns null for any object that is not a ReportPublisher.
     */
    public Element marshal(Object obj, Document doc)
    throws MarshallingException {
        // Stays null when obj is not a ReportPublisher, so callers get null rather than an
        // exception.
        Element result = null;
        
        if (obj instanceof ReportPublisher) {
            ReportPublisher publisher = (ReportPublisher) obj;
            result = super.marshal(obj, doc);
            
            appendChildTextElement(result, REPORT_NAME, publisher.getReportName());
            appendChildTextElement(result, BASE_SOURCE_DIRECTORY, publisher.getBaseSourceDirectory());
            appendChildBooleanElement(result, PERFORMING_DIGEST, publisher.isPerformingDigest());
            // readPatterns reads these back from the pattern children of the list element.
            appendChildTextArrayElement(result, INCLUDE_PATTERNS, PATTERN, 
                    publisher.getIncludePatternStringArray());
            appendChildTextArrayElement(result, EXCLUDE_PATTERNS, PATTERN, 
                    publisher.getExcludePatternStringArray());
        }
        
        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
        // The cast fails with a ClassCastException if the base unmarshal builds anything other
        // than a ReportPublisher.
        ReportPublisher result = (ReportPublisher) super.unmarshal(element);
        
        if (element != null) {
            // Field values are injected by name rather than set through setters. The names are
            // plain strings, so the compiler does not catch a renamed field.
            ClassMetaData md = ClassMetaData.get(result.getClass());
            md.injectFieldValue(result, "reportName", 
                    DOMUtils.getFirstChildText(element, REPORT_NAME));
            md.injectFieldValue(result, "baseSourceDirectory", 
                    DOMUtils.getFirstChildText(element, BASE_SOURCE_DIRECTORY));
            md.injectFieldValue(result, "performingDigest", 
                    readChildElementBoolean(element, PERFORMING_DIGEST));
            md.injectFieldValue(result, "includePatternSet", readPatterns(element, INCLUDE_PATTERNS));
            md.injectFieldValue(result, "excludePatternSet", readPatterns(element, EXCLUDE_PATTERNS));
        }
        
        return result;
    }

    /**
     * @return the patterns of the named list in their stored order, empty if it is missing
     */
    private LinkedHashSet<String> readPatterns(Element element, String listName) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        Element listElement = DOMUtils.getFirstChild(element, listName);
        if (listElement != null) {
            List<String> values = DOMUtils.getChildElementValues(listElement, PATTERN);
            for (String value : values) {
                // Null and blank values are skipped and the rest are trimmed. The set drops
                // repeats and keeps first-seen order, so " a ", "", "a", "b" gives [a, b].
                if (value != null && value.trim().length() > 0) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }
}
