/*
 * Converts a harvest source config to and from an XML element for import and export. Export writes
 * a versioned element through the base class, then the base fields, then one text child per
 * harvest setting, with booleans written in their string form. Import reads the version from the
 * element and lets the base class build the config and its common fields. It then fills the
 * harvest settings with the reader for that version; the two readers differ only in where the
 * project name comes from.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 * This class exports or imports a harvest source config.
 */
public class HarvestSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    /**
     * Version stamped on every exported element; doImport sends only version 2 to
     * doImportVersion2, so raising this needs a matching case there.
     */
    private static int CURRENT_VERSION = 2;

    
    @Override
    public Element doExport(Object obj, String type, XMLExportContext context) {
        HarvestSourceConfig sourceConfig = (HarvestSourceConfig) obj;
        
        // The version passed here is the one doImport reads back through getPersistentVersion when
        // it chooses a reader.
        Element node = createPersistentElement(sourceConfig, context, type, CURRENT_VERSION);

        doBaseExport(node, sourceConfig, context);

        // Child names written below must match those read by doImportVersion2; project-name in
        // particular is read only by that version.
        node.appendChild(createTextElement(context, "file-pattern", sourceConfig.getFilePattern()));
        node.appendChild(createTextElement(context, "package", sourceConfig.getPackageName()));
        node.appendChild(createTextElement(context, "project-name", sourceConfig.getProjectName()));        
        node.appendChild(createTextElement(context, "snapshot", sourceConfig.getSnapshot()));
        
        node.appendChild(createTextElement(context, "state", sourceConfig.getStateName()));
        node.appendChild(createTextElement(context, "package-state", sourceConfig.getPackageStateName()));
        
        node.appendChild(createTextElement(context, "dir-structure",
            sourceConfig.getDirStructure()));
        
        // Booleans are written as true or false so that Boolean.valueOf reads them back unchanged
        // on import.
        node.appendChild(createTextElement(context, "only-pkg-versions",
            String.valueOf(sourceConfig.getUseOnlyPackageVersions())));
        
        node.appendChild(createTextElement(context, "co-pkg-on-view-path",
            String.valueOf(sourceConfig.getCheckoutPackagesOnViewPath())));
       
        node.appendChild(createTextElement(context, "include-view-path-in-snapshot",
                String.valueOf(sourceConfig.getIncludeViewPathInSnapshot())));
        
        node.appendChild(createTextElement(context, "include-baseline-in-snapshot",
                String.valueOf(sourceConfig.getIncludeBaselineInSnapshot())));
        
        node.appendChild(createTextElement(context, "view-path", sourceConfig.getViewPath()));        
        
        return node;
    }
    
    
    @Override
    public Object doImport(Element node, XMLImportContext context) {
        getPersistentId(node);
        int version = getPersistentVersion(node);
        
        HarvestSourceConfig sourceConfig = null;
        
        // The base class creates the config and reads its common fields; the cast assumes it built
        // a HarvestSourceConfig for this element.
        sourceConfig = (HarvestSourceConfig)super.doImport(node, context);
        
        // Only version 2 has its own reader; any other number, such as 1 or 3, falls through to
        // the version 1 reader.
        switch (version) {
            case 2:
                doImportVersion2(sourceConfig, node, context);
                break;
            default:
                doImportVersion1(sourceConfig, node, context);
                break;
        }
        
        return sourceConfig;
    }
    
    
    private void doImportVersion1(HarvestSourceConfig sourceConfig, Element node,
            XMLImportContext context) {
        
        sourceConfig.setFilePattern(DOMUtils.getFirstChildText(node, "file-pattern"));
        sourceConfig.setPackageName(DOMUtils.getFirstChildText(node, "package"));
        
        // version 1 keeps the project name in the second "project" child
        String projName = "";
        List<Element> children = DOMUtils.getChildElementList(node, "project");
        // With no or only one project child, the project name is set to an empty string rather
        // than left as it was.
        if (children.size() > 1) {
            Element projNode = children.get(1);
            projName = DOMUtils.getChildText(projNode);
        }
        
        sourceConfig.setProjectName(projName);
        sourceConfig.setSnapshot(DOMUtils.getFirstChildText(node, "snapshot"));
        
        sourceConfig.setStateName(DOMUtils.getFirstChildText(node, "state"));
        sourceConfig.setPackageStateName(DOMUtils.getFirstChildText(node, "package-state"));
        
        sourceConfig.setDirStructure(DOMUtils.getFirstChildText(node, "dir-structure"));
        
        // Boolean.valueOf gives true only for the text true in any letter case; a missing element
        // or any other text, such as yes, gives false.
        sourceConfig.setUseOnlyPackageVersions(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "only-pkg-versions")));
        
        sourceConfig.setCheckoutPackagesOnViewPath(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "co-pkg-on-view-path")));
        
        sourceConfig.setIncludeViewPathInSnapshot(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "include-view-path-in-snapshot")));
        
        sourceConfig.setIncludeBaselineInSnapshot(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "include-baseline-in-snapshot")));
        
        sourceConfig.setViewPath(DOMUtils.getFirstChildText(node, "view-path"));
    }    

    
    private void doImportVersion2(HarvestSourceConfig sourceConfig, Element node,
            XMLImportContext context) {
        
        sourceConfig.setFilePattern(DOMUtils.getFirstChildText(node, "file-pattern"));
        sourceConfig.setPackageName(DOMUtils.getFirstChildText(node, "package"));
        
        // The project name comes from its own element, the one difference from doImportVersion1.
        sourceConfig.setProjectName(DOMUtils.getFirstChildText(node, "project-name"));
        sourceConfig.setSnapshot(DOMUtils.getFirstChildText(node, "snapshot"));
        
        sourceConfig.setStateName(DOMUtils.getFirstChildText(node, "state"));
        sourceConfig.setPackageStateName(DOMUtils.getFirstChildText(node, "package-state"));
        
        sourceConfig.setDirStructure(DOMUtils.getFirstChildText(node, "dir-structure"));
        
        sourceConfig.setUseOnlyPackageVersions(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "only-pkg-versions")));
        
        sourceConfig.setCheckoutPackagesOnViewPath(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "co-pkg-on-view-path")));
        
        sourceConfig.setIncludeViewPathInSnapshot(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "include-view-path-in-snapshot")));
        
        sourceConfig.setIncludeBaselineInSnapshot(Boolean.valueOf(
                DOMUtils.getFirstChildText(node, "include-baseline-in-snapshot")));
        
        sourceConfig.setViewPath(DOMUtils.getFirstChildText(node, "view-path"));
    }    
}
