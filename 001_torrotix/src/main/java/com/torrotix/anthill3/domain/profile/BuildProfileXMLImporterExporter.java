/*
 * Converts a BuildProfile to and from an XML element. Export writes the name, description,
 * artifact configs, conflict strategy, an optional nested source config, handles for the workflow
 * and project, and the stamp styles with their generators. Import builds a fresh BuildProfile and
 * registers its old handle in the import context before filling it in. Project, workflow and stamp
 * styles are not rebuilt from the element; they are resolved through the context, so those objects
 * must already be mapped there. Import reads children by element name, so their order in the XML
 * does not matter.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.stamp.StampStyle;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML Importer/Exporter for BuildProfiles.
 */
public class BuildProfileXMLImporterExporter extends XMLImporterExporter {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    private static int CURRENT_VERSION = 1;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * Constructor
     */
    public BuildProfileXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object,
     *      java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        BuildProfile profile = (BuildProfile) obj;
        // The model is used only to filter the stamp styles exported further down.
        LifeCycleModel lcm = profile.getProject().getLifeCycleModel();

        Document doc = context.getDocument();
        Element element = createPersistentElement(profile, 
        		context, name, CURRENT_VERSION);

        // The profile is marked as exported before any nested objects (source config, generators)
        // are exported.
        context.markAsExported(profile);

        element.appendChild(createTextElement(context, "name", profile.getName()));
        element.appendChild(createTextElement(context, "description", profile
                .getDescription()));
        
        // Each artifact config goes under one "artifact-configs" wrapper, which import reads back
        // by that name.
        element.appendChild(createArrayElement(profile.getArtifactConfigArray(), context,
                    "artifact-configs", "artifact-config"));
        element.appendChild(createTextElement(context, "conflict-strategy", 
                profile.getDependencyConflictStrategy().getName()));
        
        // The source config is optional; when it is null the element is left out, and import skips
        // it when it is absent.
        if (profile.getSourceConfig() != null) {
            element.appendChild(exportXML(profile.getSourceConfig(), "source-config", context));
        }
        
        // Workflow and project are written only as handles, not as full nested exports.
        element.appendChild(createHandleElement(context, "workflow", profile.getWorkflow()));
        element.appendChild(createHandleElement(context, "project", profile.getProject()));
        
        Element stylesElement = doc.createElement("stamp-styles");
        Handle[] styleHandles = profile.getStyleHandleArray();
        for (int i = 0; i < styleHandles.length; i++) {
            try {
                StampStyle style = (StampStyle) styleHandles[i].dereference();
                // Only styles whose group belongs to the project's own life-cycle model are
                // written. A profile holding styles from two models exports just the ones from its
                // project's model.
                if (lcm.equals(style.getStampStyleGroup().getLifeCycleModel())) {
                    Element styleElement = createHandleElement(context, "stamp-style", styleHandles[i]);
                    
                    // The generator is nested inside its style element, so import can read each
                    // pair from the same "stamp-style" node.
                    NewStampGenerator generator = profile.getGeneratorForStyle(styleHandles[i]);
                    styleElement.appendChild(exportXML(generator, "new-stamp-generator", context));
                    
                    stylesElement.appendChild(styleElement);
                }
            } catch (Exception e) {
                // Any failure, including one from dereference, is rethrown unchecked and aborts
                // the whole export.
                throw new RuntimeException(e);
            }
        }
        
        element.appendChild(stylesElement);
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id from the exported element is used only to build the old handle below; the new
        // profile gets its own handle.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        BuildProfile profile = new BuildProfile(true);
        
        // Add a mapping from the old handle to the new handle:
        Handle newGroupHandle = new Handle(profile);
        Handle oldGroupHandle = new Handle(BuildProfile.class, id);
        // Maps the exported handle to the new profile's handle, and the old handle to the profile
        // object itself, so later lookups of the exported id find this instance.
        context.mapHandle(oldGroupHandle, newGroupHandle);
        
        // Save for later deferencing: 
        context.mapPersistent(oldGroupHandle, profile);
        
        try {
            // Set the name and description of the imported profile:
            profile.setName(DOMUtils.getFirstChildText(element, "name"));            
            profile.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // If the element is missing or its name is unknown to getEnum, the profile keeps
            // whatever strategy it was constructed with.
            String stratName = DOMUtils.getFirstChildText(element, "conflict-strategy");
            if (stratName != null) {
                BuildProfile.ConflictStratEnum strat = 
                		BuildProfile.ConflictStratEnum.getEnum(stratName);
                if (strat != null) {
                    profile.setDependencyConflictStrategy(strat);
                }
            }
            
            // Import the artifact configs, mapping the old ArtifactDeliver class name:
            Element artifactConfigsElement = DOMUtils.getFirstChild(element, "artifact-configs");
            Element[] artifactConfigElements = DOMUtils.getChildElementArray(artifactConfigsElement, 
                    "artifact-config");
            for (int i = 0; i < artifactConfigElements.length; i++) {
                String className = artifactConfigElements[i].getAttribute("class");
                // Elements naming the old ArtifactDeliver class are rewritten in the input DOM to
                // ArtifactDeliverPatterns before import, so the cast on the next statement holds
                // for both old and new exports.
                if ("com.torrotix.anthill3.domain.publisher.artifact.ArtifactDeliver".equals(className)) {
                    artifactConfigElements[i].setAttribute("class", 
                            ArtifactDeliverPatterns.class.getName());
                }
                
                ArtifactDeliverPatterns artifactConfig
                        = (ArtifactDeliverPatterns) importXML(artifactConfigElements[i], context);
                // The config is linked back to its owning profile before being added to it.
                artifactConfig.setBuildProfile(profile);
                profile.addArtifactConfig(artifactConfig);
            }
            
            // Add the project:
            Element projectElement = DOMUtils.getFirstChild(element, "project");
            Handle oldProjectHandle = readHandle(projectElement);
            // The project is looked up in the context by its exported handle rather than imported
            // from this element.
            profile.setProject((Project) context.lookupPersistent(oldProjectHandle));

            // Import and set the source config, if any:
            Element sourceConfigElement = DOMUtils.getFirstChild(element, "source-config");
            if (sourceConfigElement != null) {
                SourceConfig sourceConfig = (SourceConfig) importXML(sourceConfigElement, context);
                if (sourceConfig != null) {
                    profile.setSourceConfig(sourceConfig);
                }
            }
            
            // Get the workflow:
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            Handle oldWorkflowHandle = readHandle(workflowElement);
            // The workflow is resolved the same way as the project, from its exported handle.
            profile.setWorkflow((Workflow) context.lookupPersistent(oldWorkflowHandle));
            
            // Import and add the stamp generators:
            Element stampStylesElement = DOMUtils.getFirstChild(element, "stamp-styles");
            Element[] stampStyleElements = DOMUtils.getChildElementArray(stampStylesElement, 
                    "stamp-style");
            for (int i = 0; i < stampStyleElements.length; i++) {
                Handle oldStampStyleHandle = readHandle(stampStyleElements[i]);
                // The style handle is translated from the exported id to the one mapped in this
                // import, so stamp styles must have been mapped in the context first.
                Handle newStampStyleHandle = context.lookupHandle(oldStampStyleHandle);
                
                Element newStampGeneratorElement = DOMUtils.getFirstChild(
                        stampStyleElements[i], "new-stamp-generator");
                NewStampGenerator generator = (NewStampGenerator) importXML(
                        newStampGeneratorElement, context);
                        
                // The generator is keyed by the translated style handle, not the one from the XML.
                profile.setStampGeneratorForStampStyle(newStampStyleHandle, 
                        generator);
            }
        }
        catch (Exception e) {
            // Checked exceptions from any step are wrapped, so a single bad child fails the whole
            // profile import.
            throw new RuntimeException(e);
        }

        return profile;
    }
}
