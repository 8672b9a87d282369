/*
 * Writes one ArtifactSet as XML with its name, its description and a handle to its group, and asks
 * the export context to export that group as well. Import resolves the group through the context's
 * map of old handles. If that group already has a set with the same name, that set is reused;
 * otherwise a new set is built from the XML. In either case the old handle is mapped to the
 * result, so later references resolve to it.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ArtifactSetXMLImporterExporter extends XMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj,
                            String elemName,
                            XMLExportContext context) {
        ArtifactSet artifactSet = (ArtifactSet) obj;

        Element element = this.createPersistentElement(artifactSet, context, elemName, CURRENT_VERSION);
        element.appendChild(createTextElement(context, "name", artifactSet.getName()));
        element.appendChild(createTextElement(context, "description", artifactSet.getDescription()));

        element.appendChild(this.createHandleElement(context, 
                                                     "artifact-set-group", 
                                                     artifactSet.getArtifactSetGroup()));
        context.addToExport(artifactSet.getArtifactSetGroup(), "artifact-set-group");
        
        return element;
    }

    @Override
    public Object doImport(Element element,
                           XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldHandle = new Handle(ArtifactSet.class, id);
        ArtifactSet artifactSet = null;
        
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            
            Element groupElement = DOMUtils.getFirstChild(element, "artifact-set-group");
            ArtifactSetGroup group = (ArtifactSetGroup) context.lookupPersistent(readHandle(groupElement));
            
            if (group != null) {
                // The match uses the name only; the XML id is not used to find an existing set.
                artifactSet = group.getArtifactSet(name);
            }
            
            if (artifactSet == null) {
                artifactSet = new ArtifactSet(true);
        
                artifactSet.setName(name);
                artifactSet.setDescription(DOMUtils.getFirstChildText(element, "description"));
            }

            // Mapping happens for reused and new sets alike. A new set is not stored here and is
            // not added to a group; the group importer adds each returned set to its group.
            context.mapPersistent(oldHandle, artifactSet);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return artifactSet;
    }
}
