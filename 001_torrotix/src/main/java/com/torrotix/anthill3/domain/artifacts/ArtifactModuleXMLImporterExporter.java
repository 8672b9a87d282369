package com.torrotix.anthill3.domain.artifacts;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Importer/Exporter for ArtifactModule records.
 */
public class ArtifactModuleXMLImporterExporter
        extends XMLImporterExporter {

    /**
     * The current version emitted by the exporter.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * CTOR
     */
    public ArtifactModuleXMLImporterExporter() {
        super();
    }

    /**
     * Exports the artifact module data (not the artifact contents) to XML.
     * 
     * @param obj Module to export.
     * @param context Export Context object.
     * 
     * @return XML Element built for this object.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ArtifactModule artifactModule = (ArtifactModule) obj;

        // The common persistent header carries CURRENT_VERSION.
        Element element = createPersistentDependentElement(artifactModule, context, name,
                                                           CURRENT_VERSION);

        // These element names must match the ones read in doImport: artifact-patterns,
        // artifact-set and target-dir.
        element.appendChild(createTextElement(context, "artifact-patterns", artifactModule
                .getArtifactPatternsString()));
        // Exports the handle, which may first be resolved from the module's configName through its
        // project.
        element.appendChild(createHandleElement(context, "artifact-set", artifactModule
                .getArtifactSetHandle()));
        element.appendChild(createTextElement(context, "target-dir", artifactModule
                .getTargetDirectory()));

        return element;
    }

    /**
     * Imports a artifact module.
     * 
     * @param element Element from which the artifact module will be imported.
     * @param context Import Context object.
     * 
     * @return Imported object.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        // The imported module starts with the constructor defaults, which the values read below
        // replace.
        ArtifactModule artifactModule = new ArtifactModule();

        try {
            artifactModule.setArtifactPatterns(DOMUtils.getFirstChildText(element,
                                                                          "artifact-patterns"));

            Handle oldHandle = readHandle(DOMUtils.getFirstChild(element, "artifact-set"));
            // Maps the handle from the exported data to one valid in the importing system through
            // the import context.
            Handle newHandle = context.lookupHandle(oldHandle);
            // The Handle overload drops any cached set, so the set is dereferenced lazily on first
            // use.
            artifactModule.setArtifactSet(newHandle);

            artifactModule.setTargetDirectory(DOMUtils.getFirstChildText(element, "target-dir"));
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        return artifactModule;
    }
}
