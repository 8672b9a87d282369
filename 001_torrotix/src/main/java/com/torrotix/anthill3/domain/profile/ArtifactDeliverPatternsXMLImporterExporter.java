/*
 * Writes an artifact deliver patterns object to an XML element and reads one back. Export writes
 * four children: a handle to the artifact set, the base directory, the include patterns and the
 * exclude patterns. Import reads them by those names and resolves the handle through the import
 * context.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.artifacts.ArtifactSet;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Exports the artifact set patterns to XML and imports them back
 */
public class ArtifactDeliverPatternsXMLImporterExporter extends XMLImporterExporter {
    /** The current version of artifact deliver patterns xml */
    private static int CURRENT_VERSION = 1;

    /**
     * Export the profile artifact set patterns
     * 
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactDeliverPatterns artifactDeliver = (ArtifactDeliverPatterns) obj;
        
        // The element is tagged with CURRENT_VERSION, which is 1.
        Element element = createPersistentElement(artifactDeliver, context, name, CURRENT_VERSION);
        context.markAsExported(artifactDeliver);
        {
            // The set is written as a handle rather than exported in full.
            element.appendChild(createHandleElement(context, "artifact-set", artifactDeliver.getArtifactSetHandle()));
            element.appendChild(createTextElement(context, "base-dir", artifactDeliver.getBaseDirectory()));
            element.appendChild(createTextElement(context, "artifact-patterns", artifactDeliver.getArtifactPatternsString()));
            element.appendChild(createTextElement(context, "artifact-exclude", artifactDeliver.getArtifactExcludePatternsString()));
        }
        
        return element;
    }
    

    /**
     * Import the profile artifact set patterns
     * 
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public ArtifactDeliverPatterns doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);
        // The object is built as new, and no build profile is set by this method.
        ArtifactDeliverPatterns artifactDeliver = new ArtifactDeliverPatterns(true);
        try {
            Handle oldHandle = readHandle(DOMUtils.getFirstChild(element, "artifact-set"));
            // The handle read from the XML is resolved by the import context to a set object.
            ArtifactSet set = (ArtifactSet) context.lookupPersistent(oldHandle);
            artifactDeliver.setArtifactSet(set);
            artifactDeliver.setBaseDirectory(DOMUtils.getFirstChildText(element, "base-dir"));
            // The pattern strings are stored as they are and are split only when the array getters
            // are called.
            artifactDeliver.setArtifactExcludePatterns(DOMUtils.getFirstChildText(element, "artifact-exclude"));
            artifactDeliver.setArtifactPatterns(DOMUtils.getFirstChildText(element, "artifact-patterns"));
        } catch (Exception e) {
            // Any failure while reading the children is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
        return artifactDeliver;
    }
}
