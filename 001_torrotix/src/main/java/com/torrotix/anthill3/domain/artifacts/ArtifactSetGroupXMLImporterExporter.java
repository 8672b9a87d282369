/*
 * Writes an ArtifactSetGroup and its artifact sets to XML and rebuilds the group on import. Export
 * writes the name, the description and the sets as an array of artifact-set elements. Import first
 * looks for a group already imported under the same old id in the context, and creates and stores
 * a new one if none is found. It then imports every set element and adds each set to the group.
 * The import context holds the map from old handles to objects, which lets groups and sets find
 * each other.
 */
package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ArtifactSetGroupXMLImporterExporter extends XMLImporterExporter {

    /**
     * Written into each exported element as its format version.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj,
                            String elemName,
                            XMLExportContext context) {
        ArtifactSetGroup group = (ArtifactSetGroup) obj;

        Element element = this.createPersistentElement(group, context, elemName, CURRENT_VERSION);
        context.markAsExported(group);
        
        element.appendChild(createTextElement(context, "name", group.getName()));
        element.appendChild(createTextElement(context, "description", group.getDescription()));

        ArtifactSet[] artifactSets = group.getArtifactSetArray();
        element.appendChild(createArrayElement(artifactSets, context, "artifact-sets", "artifact-set"));
        
        return element;
    }

    @Override
    public Object doImport(Element element,
                           XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldGroupHandle = new Handle(ArtifactSetGroup.class, id);
        ArtifactSetGroup group = (ArtifactSetGroup) context.lookupPersistent(oldGroupHandle);

        String name = DOMUtils.getFirstChildText(element, "name");
        
        // When the group was already imported, its name and description are kept and the XML
        // values are ignored. Only the sets are added.
        if (group == null) {
            group = new ArtifactSetGroup(true);
            // The group is mapped before the set elements are imported. Each set's import looks
            // its group up through the context, so it finds this new group.
            context.mapPersistent(oldGroupHandle, group);
        
            group.setName(name);
            group.setDescription(DOMUtils.getFirstChildText(element, "description"));
            group.store();
        }
        
        try {
            Element artifactSetsElement = DOMUtils.getFirstChild(element, "artifact-sets");
            Element[] artifactSetElements = DOMUtils.getChildElementArray(artifactSetsElement, "artifact-set");
            for (int i = 0; i < artifactSetElements.length; i++) {
                ArtifactSet artifactSet = (ArtifactSet) importXML(artifactSetElements[i], context);
                group.addArtifactSet(artifactSet);
            }
        }
        catch (ClassNotFoundException e) {
            // The import stops, so that a group missing some of its sets is not returned.
            throw new RuntimeException(e);
        }

        return group;
    }
}
