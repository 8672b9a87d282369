/*
 * Writes an ArtifactDeliver to a versioned XML element and reads it back. Export writes the base
 * publisher attributes, the artifact-set handle and four boolean text elements. Import lets the
 * superclass build the publisher and its base attributes, maps the stored handle through the
 * import context, and applies only the flags whose elements are present.
 */
package com.torrotix.anthill3.domain.publisher.artifact;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.publisher.PublisherXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * The ArtifactDeliver version of the PublisherXMLImporterExporter
 */
public class ArtifactDeliverXMLImporterExporter extends PublisherXMLImporterExporter {
    /**
     * Layout version stamped on every exported element.
     */
    private static int CURRENT_VERSION = 1;


    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactDeliver publisher = (ArtifactDeliver) obj;

        // Create the publisher element
        Element element = createPersistentDependentElement(publisher, context, name, CURRENT_VERSION);
        
        // Basic attributes
        doBaseExport(element, publisher, context);

        // getArtifactSetHandle may do a lookup by name first when no handle is held yet.
        element.appendChild(createHandleElement(context,
                "artifact-set", publisher.getArtifactSetHandle()));
        
        element.appendChild(createTextElement(context,
                "override", publisher.isOverride()));
        
        element.appendChild(createTextElement(context,
                "include-owner", publisher.isIncludeOwner()));
        
        element.appendChild(createTextElement(context,
                "include-group", publisher.isIncludeGroup()));
        
        element.appendChild(createTextElement(context,
                "include-permissions", publisher.isIncludePermissions()));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The returned version is not used; only this one layout is read.
        getPersistentVersion(element);

        // The superclass creates the instance and reads the base attributes; the cast relies on it
        // creating an ArtifactDeliver.
        ArtifactDeliver publisher = (ArtifactDeliver) super.doImport(element, context);
        try {
            Handle artifactSetHandle = readHandle(DOMUtils.getFirstChild(element, "artifact-set"));
            // Maps the handle stored in the file to the matching handle in the importing context.
            artifactSetHandle = context.lookupHandle(artifactSetHandle);
            // The handle setter drops any cached set, so the mapped handle is the one dereferenced
            // later.
            publisher.setArtifactSet(artifactSetHandle);
            
            Element n = DOMUtils.getFirstChild(element, "override");
            if (n != null) {
                // Boolean.valueOf(String) gives true only for "true" in any letter case; any other
                // text gives false. A missing element leaves the flag at false.
                publisher.setOverride(Boolean.valueOf(DOMUtils.getChildText(n)));
            }
            
            n = DOMUtils.getFirstChild(element, "include-owner");
            if (n != null) {
                publisher.setIncludeOwner(Boolean.valueOf(DOMUtils.getChildText(n)));
            }
            
            n = DOMUtils.getFirstChild(element, "include-group");
            if (n != null) {
                publisher.setIncludeGroup(Boolean.valueOf(DOMUtils.getChildText(n)));
            }
            
            n = DOMUtils.getFirstChild(element, "include-permissions");
            if (n != null) {
                publisher.setIncludePermissions(Boolean.valueOf(DOMUtils.getChildText(n)));
            }
        }
        catch (ClassNotFoundException e) {
            // readHandle can throw a checked ClassNotFoundException, which is rethrown unchecked
            // here.
            throw new RuntimeException(e);
        }

        return publisher;
    }
}
