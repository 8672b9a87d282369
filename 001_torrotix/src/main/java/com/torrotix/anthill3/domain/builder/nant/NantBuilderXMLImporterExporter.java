/*
 * Writes a NantBuilder to an XML element and reads one back, using the shared builder
 * import-export base for the common fields. Export appends one child element per Nant setting
 * after the base data. Import lets the base build the object, then fills each Nant setting through
 * its setter from the same child names.
 */
package com.torrotix.anthill3.domain.builder.nant;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * An importer-exporter for Nant builders.
 */
public class NantBuilderXMLImporterExporter
    extends BuilderXMLImporterExporter {
    
    /**
     * Version number stamped on each exported element by createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    public Element doExport(Object obj, String elemName,
            XMLExportContext ctx) {
        
        NantBuilder builder = (NantBuilder) obj;
        
        Element elem = createPersistentDependentElement(builder,
                ctx, elemName, CURRENT_VERSION);
        
        // add parent data to this element
        doBaseExport(elem, builder, ctx);

        // Tag names here, such as build-file and build-params, differ from the ones
        // NantBuilderXMLMarshaller uses, so the two XML formats are not interchangeable.
        elem.appendChild(createTextElement(ctx, "build-file", builder.getBuildFilePath()));
        
        // Parameters are nested as build-param children under a single build-params container.
        elem.appendChild(createTextArrayElement(
                builder.getBuildParamArray(),
                ctx, "build-params", "build-param"));
        elem.appendChild(createTextElement(ctx, "mono-home", builder.getMonoHomeVar()));
        elem.appendChild(createTextElement(ctx, "nant-home", builder.getNantHomeVar()));
        elem.appendChild(createTextElement(ctx, "nant-params", builder.getNantParams()));
        elem.appendChild(createTextElement(ctx, "target", builder.getTarget()));
        elem.appendChild(createTextElement(ctx, "script-content", builder.getScriptContent()));
        
        return elem;
    }
    
    public Object doImport(Element elem, XMLImportContext ctx) {

        this.getPersistentVersion(elem);
        
        NantBuilder builder = (NantBuilder) super.doImport(elem, ctx);
        
        try {
            builder.setBuildFilePath(DOMUtils.getFirstChildText(elem, "build-file"));
            
            // If readTextArray yields null for a missing or empty container, setBuildParamArray
            // stores an empty array instead.
            Element eContainer = DOMUtils.getFirstChild(elem, "build-params");
            builder.setBuildParamArray(readTextArray(eContainer, "build-param"));
            builder.setMonoHomeVar(DOMUtils.getFirstChildText(elem, "mono-home"));
            builder.setNantHomeVar(DOMUtils.getFirstChildText(elem, "nant-home"));
            builder.setNantParams(DOMUtils.getFirstChildText(elem, "nant-params"));
            builder.setTarget(DOMUtils.getFirstChildText(elem, "target"));
            builder.setScriptContent(DOMUtils.getFirstChildText(elem, "script-content"));
        }
        catch (Exception e) {
            // Any failure while reading the children is rethrown unchecked, so callers of doImport
            // need not handle checked exceptions.
            throw new RuntimeException(e);
        }
        
        return builder;
    }
}
