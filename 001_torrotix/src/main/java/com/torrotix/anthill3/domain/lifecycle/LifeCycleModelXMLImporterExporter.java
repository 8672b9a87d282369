/*
 * Converts a life-cycle model to and from an XML element that holds its name, its description and
 * whichever of its artifact set, stamp style, status and cleanup children are set. Import first
 * asks the shared import context whether this model's exported id is already mapped, then looks
 * the model up by name through the factory, and only then builds a new one. When a model is found
 * by name, the old handles of its children are mapped to the model's current children before the
 * children are imported, so those handles resolve to objects that already exist. The model is set
 * up with every child and stored only at the end.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.stamp.StampStyleGroup;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class LifeCycleModelXMLImporterExporter
extends XMLImporterExporter {
    /**
     * Version 1 changes
     *  id=<id>
     *  <name> is the unique key.
     */

    private static int CURRENT_VERSION = 1;

    public LifeCycleModelXMLImporterExporter() {
    }

    /**
     * The cast means obj must be a LifeCycleModel. The model is marked as exported before any
     * child export runs, and children that are null get no element at all; on import a missing
     * artifact-set-group or cleanup-config element is handled.
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        LifeCycleModel lcm = (LifeCycleModel) obj;
        Element element = createPersistentElement(lcm, context, name, CURRENT_VERSION);
        context.markAsExported(lcm);

        element.appendChild(createTextElement(context, "name", lcm.getName()));
        element.appendChild(createTextElement(context, "description", lcm.getDescription()));
        if (lcm.getArtifactSetGroup() != null) {
            element.appendChild(exportXML(lcm.getArtifactSetGroup(), "artifact-set-group", context));
        }
        if (lcm.getStampStyleGroup() != null) {
            element.appendChild(exportXML(lcm.getStampStyleGroup(), "stamp-style-group", context));
        }
        if (lcm.getStatusGroup() != null) {
            element.appendChild(exportXML(lcm.getStatusGroup(), "status-group", context));
        }
        if (lcm.getCleanupConfig() != null) {
            element.appendChild(exportXML(lcm.getCleanupConfig(), "cleanup-config", context));
        }
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        // The exported id keys the handle under which the context records this model, and the
        // version chooses how an existing model is matched.
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        // Get child elements
        String name = DOMUtils.getFirstChildText(element, "name");
        Element artifactGroupElement = DOMUtils.getFirstChild(element, "artifact-set-group");
        Element styleGroupElement = DOMUtils.getFirstChild(element, "stamp-style-group");
        Element statusGroupElement = DOMUtils.getFirstChild(element, "status-group");
        Element cleanConfElement = DOMUtils.getFirstChild(element, "cleanup-config");

        Handle oldLcmHandle = new Handle(LifeCycleModel.class, id);
        // Non-null only when this exported id was already mapped earlier in the same import, in
        // which case the lookup and mapping steps below are skipped.
        LifeCycleModel lcm = (LifeCycleModel) context.lookupPersistent(oldLcmHandle);
        try {
            // if not already imported (circular reference), restore or create a new instance
            if (lcm == null) {
                switch (version) {
                case 1:
                    // Version 1 matches an existing model by its name, the unique key; null means
                    // no model has that name.
                    lcm = LifeCycleModelFactory.getInstance().restoreForName(name);
                    break;
                }

                // found the object
                if (lcm != null) {
                    // The found model is mapped under the exported id before any child import
                    // runs, so lookups of that handle during the child imports return it.
                    context.mapPersistent(oldLcmHandle, lcm);
                    try {
                        if (artifactGroupElement != null) {
                            // The artifact set group is the only child whose mapping is guarded
                            // here besides the cleanup config, because either element may be left
                            // out of an export.
                            context.mapPersistent(readHandle(artifactGroupElement), lcm.getArtifactSetGroup());
                        }
                        context.mapPersistent(readHandle(styleGroupElement), lcm.getStampStyleGroup());
                        context.mapPersistent(readHandle(statusGroupElement), lcm.getStatusGroup());
                        if (cleanConfElement != null) {
                            context.mapPersistent(readHandle(cleanConfElement), lcm.getCleanupConfig());
                        }
                    }
                    catch (ClassNotFoundException e) {
                        // readHandle can throw the checked ClassNotFoundException, which is passed
                        // on unchecked.
                        throw new RuntimeException(e);
                    }
                }
                else {
                    // not found for original id, create a new instance
                    lcm = new LifeCycleModel(true); // use default references
                    // The new model is mapped under the exported id as well, so later lookups of
                    // that id return this instance.
                    context.mapPersistent(oldLcmHandle, lcm);
                }
            }

            // import the children
            // An export without an artifact set group keeps the model's own.
            ArtifactSetGroup artifactSetGroup = artifactGroupElement == null ? lcm.getArtifactSetGroup()
                    : (ArtifactSetGroup) importXML(artifactGroupElement, context);
            // The stamp style and status group elements are imported with no null check, unlike
            // the artifact set and cleanup elements.
            StampStyleGroup stampStyleGroup = (StampStyleGroup) importXML(styleGroupElement, context);
            StatusGroup statusGroup = (StatusGroup) importXML(statusGroupElement, context);
            CleanupConfig cleanupConfig = null;

            // Three cases, in order: an exported cleanup-config element is imported; with no
            // element, an existing model that has a config keeps it; otherwise a new config is
            // built for the imported status group.
            if (cleanConfElement != null) {
                cleanupConfig = (CleanupConfig) importXML(cleanConfElement, context);
            }
            else if (!lcm.isNew() && lcm.getCleanupConfig() != null) {
                // An existing model keeps its own cleanup config.
                cleanupConfig = lcm.getCleanupConfig();
            }
            else { // If not an exported cleanupConfig, create a new one
                // For the imported status group, which the model gets below: the model takes only
                // a cleanup config of its own status group. A new model has none yet.
                cleanupConfig = new CleanupConfig(statusGroup);
            }

            // Now set all children on parent
            if (lcm.isNew()) {
                // Only reached for a new model; an export with no name still gives the model a
                // usable name.
                if (name == null) {
                    name = "NEW Life Cycle Model";
                }
                // Name and description are written only to a new model, so a model matched by name
                // keeps its stored description.
                lcm.setName(name);
                lcm.setDescription(DOMUtils.getFirstChildText(element, "description"));
            }
            // True only for a config built above, because a kept config is the same object as the
            // model's own; for a model named Build, the new config is named Build Cleanup.
            if (cleanConfElement == null && cleanupConfig != lcm.getCleanupConfig()) {
                // named as LifeCycleModel.setName names it, after the name the model now has
                cleanupConfig.setName(lcm.getName() + " Cleanup");
            }
            // The status group is set before the cleanup config, because the model takes only a
            // cleanup config built for its own status group.
            lcm.setArtifactSetGroup(artifactSetGroup);
            lcm.setStampStyleGroup(stampStyleGroup);
            lcm.setStatusGroup(statusGroup);
            lcm.setCleanupConfig(cleanupConfig);
        }
        catch (Exception e) {
            // Any failure while importing or setting children is rethrown unchecked, so the model
            // is not stored.
            throw new RuntimeException(e);
        }
        // Stored whether the model was found by id, found by name or built here.
        lcm.store();

        return lcm;
    }
}
