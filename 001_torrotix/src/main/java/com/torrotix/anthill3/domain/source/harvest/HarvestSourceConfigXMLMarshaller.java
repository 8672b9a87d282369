/*
 * Turns a harvest source config into a source-config DOM element and back. marshal writes the
 * class name and the fields shared through the base class, then one child per harvest setting:
 * strings as CDATA and only when not null, booleans always as text. unmarshal builds a new config
 * and injects the shared fields. Then, for each harvest child that is present, it injects the
 * value into the named field through the class's field metadata. Both methods map null input to
 * null, and several element names here differ from the import and export format, for example
 * package-name rather than package.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HarvestSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
 
    /**
     * Element names shared by marshal and unmarshal; if one is renamed, unmarshal silently skips
     * that child in data written under the old name.
     */
    private static final String PROJECT_NAME = "project-name";
    private static final String VIEW_PATH = "view-path";
    private static final String PACKAGE_NAME = "package-name";
    private static final String USE_ONLY_PACKAGE_VERSIONS = "use-only-package-versions";
    private static final String CHECKOUT_PACKAGES_ON_VIEW_PATH = "checkout-packages-on-view-path";
    private static final String INCLUDE_VIEW_PATH_IN_SNAPSHOT = "include-view-path-in-snapshot";
    private static final String INCLUDE_BASELINE_IN_SNAPSHOT = "include-baseline-in-snapshot";
    private static final String STATE = "state";
    private static final String PACKAGE_STATE = "package-state";
    private static final String FILE_PATTERN = "file-pattern";
    private static final String DIR_STRUCTURE = "dir-structure";
    private static final String SNAPSHOT = "snapshot";
    
    
    /**
     * Returns null for null input; otherwise appends children in a fixed order, which unmarshal
     * does not depend on because it looks each child up by name.
     */
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        HarvestSourceConfig harvestSource = null;
        
        if (o != null) {
            harvestSource = (HarvestSourceConfig) o;
            
            result = doc.createElement("source-config");
            // The class attribute records the runtime class name of the config.
            result.setAttribute("class", harvestSource.getClass().getName());
            
            // The base class writes the shared source config fields before the harvest-specific
            // children.
            appendCommonElements(result, harvestSource);
            
            
            // string fields
            Element projectElement = doc.createElement(PROJECT_NAME);
            // A null project name writes no element at all, so unmarshal finds no child and leaves
            // the field as the constructor set it; an empty string still writes an element.
            if (harvestSource.getProjectName() != null) {
                // CDATA keeps characters such as < or & in the value without turning them into
                // entities.
                projectElement.appendChild(doc.createCDATASection(harvestSource.getProjectName()));
                result.appendChild(projectElement);
            }
            
            Element viewPathElement = doc.createElement(VIEW_PATH);
            if (harvestSource.getViewPath() != null) {
                viewPathElement.appendChild(doc.createCDATASection(harvestSource.getViewPath()));
                result.appendChild(viewPathElement);
            }
            
            Element packageElement = doc.createElement(PACKAGE_NAME);
            if (harvestSource.getPackageName() != null) {
                packageElement.appendChild(doc.createCDATASection(harvestSource.getPackageName()));
                result.appendChild(packageElement);
            }
            
            // boolean fields
            Element packageVersionsElement = doc.createElement(USE_ONLY_PACKAGE_VERSIONS);
            // Boolean fields are always written, even when false, unlike the string fields around
            // them.
            packageVersionsElement.appendChild(doc.createTextNode(
                    String.valueOf(harvestSource.getUseOnlyPackageVersions())));
            result.appendChild(packageVersionsElement);
            
            Element checkoutPackagesOnViewPathElement = doc.createElement(CHECKOUT_PACKAGES_ON_VIEW_PATH);
            checkoutPackagesOnViewPathElement.appendChild(doc.createTextNode(
                    String.valueOf(harvestSource.getCheckoutPackagesOnViewPath())));
            result.appendChild(checkoutPackagesOnViewPathElement);
            
            Element includeViewPathInSnapshotElement = doc.createElement(INCLUDE_VIEW_PATH_IN_SNAPSHOT);
            includeViewPathInSnapshotElement.appendChild(doc.createTextNode(
                    String.valueOf(harvestSource.getIncludeViewPathInSnapshot())));
            result.appendChild(includeViewPathInSnapshotElement);
            
            Element includeBaselineInSnapshotElement = doc.createElement(INCLUDE_BASELINE_IN_SNAPSHOT);
            includeBaselineInSnapshotElement.appendChild(doc.createTextNode(
                    String.valueOf(harvestSource.getIncludeBaselineInSnapshot())));
            result.appendChild(includeBaselineInSnapshotElement);
            
            // more string fields
            Element stateElement = doc.createElement(STATE);
            // The same null rule as the earlier string fields applies to state, package state,
            // directory structure, file pattern and snapshot.
            if (harvestSource.getStateName() != null) {
                stateElement.appendChild(doc.createCDATASection(harvestSource.getStateName()));
                result.appendChild(stateElement);
            }
            
            Element packageStateElement = doc.createElement(PACKAGE_STATE);
            if (harvestSource.getPackageStateName() != null) {
                packageStateElement.appendChild(doc.createCDATASection(harvestSource.getPackageStateName()));
                result.appendChild(packageStateElement);
            }
            
            Element dirStructureElement = doc.createElement(DIR_STRUCTURE);
            if (harvestSource.getDirStructure() != null) {
                dirStructureElement.appendChild(doc.createCDATASection(harvestSource.getDirStructure()));
                result.appendChild(dirStructureElement);
            }
            
            Element filePatternElement = doc.createElement(FILE_PATTERN);
            if (harvestSource.getFilePattern() != null) {
                filePatternElement.appendChild(doc.createCDATASection(harvestSource.getFilePattern()));
                result.appendChild(filePatternElement);
            }
            
            Element snapshotElement = doc.createElement(SNAPSHOT);
            if (harvestSource.getSnapshot() != null) {
                snapshotElement.appendChild(doc.createCDATASection(harvestSource.getSnapshot()));
                result.appendChild(snapshotElement);
            }
        }
        
        return result;
    }

    
    /**
     * Each harvest setting is read on its own, so an element with only some children still yields
     * a config, with the rest left at their constructed values.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        HarvestSourceConfig result = null;
        
        String projectName = null;
        String viewPath = null;
        String packageName = null;
        Boolean useOnlyPackageVersions = null;
        Boolean checkoutPackagesOnViewPath = null;
        Boolean includeViewPathInSnapshot = null;
        Boolean includeBaselineInSnapshot = null;
        String state = null;
        String packageState = null;
        String dirStructure = null;
        String filePattern = null;
        String snapshot = null;
        Element childElement = null;
        // The field metadata for HarvestSourceConfig is looked up once and used for every
        // injection below.
        ClassMetaData md = ClassMetaData.get(HarvestSourceConfig.class);
        FieldMetaData fmd = null;
        
        try {
            if (element != null) {
                // Every field whose child element is absent keeps the value this constructor gives
                // it.
                result = new HarvestSourceConfig(false);
                
                // The base class fills the shared source config fields before the harvest-specific
                // ones.
                injectCommonElements(element, result, md);
                
                // String fields
                childElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                // A null result from DOMUtils.getFirstChild means the element is absent, and the
                // field is not touched.
                if (childElement != null) {
                    projectName = DOMUtils.getChildText(childElement);
                    
                    // The string given to getFieldMetaData must match the field name in
                    // HarvestSourceConfig, not the XML element name; for example, the state
                    // element goes into stateName.
                    fmd = md.getFieldMetaData("projectName");
                    fmd.injectValue(result, projectName);
                }
                
                childElement = DOMUtils.getFirstChild(element, VIEW_PATH);
                if (childElement != null) {
                    viewPath = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("viewPath");
                    fmd.injectValue(result, viewPath);
                }
                
                childElement = DOMUtils.getFirstChild(element, PACKAGE_NAME);
                if (childElement != null) {
                    packageName = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("packageName");
                    fmd.injectValue(result, packageName);
                }
                
                // Boolean fields
                childElement = DOMUtils.getFirstChild(element, USE_ONLY_PACKAGE_VERSIONS);
                if (childElement != null) {
                    // Boolean.valueOf gives true only for the text true in any letter case, so
                    // TRUE gives true, while yes or an empty element gives false.
                    useOnlyPackageVersions = Boolean.valueOf(
                            DOMUtils.getChildText(childElement));
                    
                    fmd = md.getFieldMetaData("useOnlyPackageVersions");
                    fmd.injectValue(result, useOnlyPackageVersions);
                }
                
                childElement = DOMUtils.getFirstChild(element, CHECKOUT_PACKAGES_ON_VIEW_PATH);
                if (childElement != null) {
                    checkoutPackagesOnViewPath = Boolean.valueOf(
                            DOMUtils.getChildText(childElement));
                    
                    fmd = md.getFieldMetaData("checkoutPackagesOnViewPath");
                    fmd.injectValue(result, checkoutPackagesOnViewPath);
                }
                
                childElement = DOMUtils.getFirstChild(element, INCLUDE_VIEW_PATH_IN_SNAPSHOT);
                if (childElement != null) {
                    includeViewPathInSnapshot = Boolean.valueOf(
                            DOMUtils.getChildText(childElement));
                    
                    fmd = md.getFieldMetaData("includeViewPathInSnapshot");
                    fmd.injectValue(result, includeViewPathInSnapshot);
                }
                
                childElement = DOMUtils.getFirstChild(element, INCLUDE_BASELINE_IN_SNAPSHOT);
                if (childElement != null) {
                    includeBaselineInSnapshot = Boolean.valueOf(
                            DOMUtils.getChildText(childElement));
                    
                    fmd = md.getFieldMetaData("includeBaselineInSnapshot");
                    fmd.injectValue(result, includeBaselineInSnapshot);
                }
                
                // More string fields
                childElement = DOMUtils.getFirstChild(element, STATE);
                if (childElement != null) {
                    state = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("stateName");
                    fmd.injectValue(result, state);
                }
                
                childElement = DOMUtils.getFirstChild(element, PACKAGE_STATE);
                if (childElement != null) {
                    packageState = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("packageStateName");
                    fmd.injectValue(result, packageState);
                }
                
                childElement = DOMUtils.getFirstChild(element, DIR_STRUCTURE);
                if (childElement != null) {
                    dirStructure = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("dirStructure");
                    fmd.injectValue(result, dirStructure);
                }
                
                childElement = DOMUtils.getFirstChild(element, FILE_PATTERN);
                if (childElement != null) {
                    filePattern = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("filePattern");
                    fmd.injectValue(result, filePattern);
                }
                
                childElement = DOMUtils.getFirstChild(element, SNAPSHOT);
                if (childElement != null) {
                    snapshot = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("snapshot");
                    fmd.injectValue(result, snapshot);
                }
            }
        }
        catch (Exception e) {
            // Any exception while building or injecting is rethrown wrapped, so callers deal only
            // with MarshallingException and never receive the partly built config.
            throw new MarshallingException(e);
        }
        
        // Null when the element passed in was null.
        return result;
    }
}
