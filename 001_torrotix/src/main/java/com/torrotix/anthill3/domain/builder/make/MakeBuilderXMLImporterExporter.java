/*
 * Reads and writes a MakeBuilder as an XML element stamped with schema version 2. Export writes
 * the base builder data, then the build-params, make-file and target children. Import lets the
 * base class create and fill the builder, then applies those children through the setters.
 */
package com.torrotix.anthill3.domain.builder.make;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class MakeBuilderXMLImporterExporter
extends BuilderXMLImporterExporter {

    /**
     * The current version of this schema.
     */
    private static int CURRENT_VERSION = 2;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        MakeBuilder builder = (MakeBuilder) obj;
        
        Element thisEl = createPersistentDependentElement(builder, context, name, CURRENT_VERSION);

        doBaseExport(thisEl, builder, context);
        
        // The makefile name is written under "make-file", while MakeBuilderXMLMarshaller uses
        // "make-file-name", so the two formats cannot read each other's element.
        thisEl.appendChild(createTextElement(context, "build-params", builder.getBuildParams()));
        thisEl.appendChild(createTextElement(context, "make-file", builder.getMakeFileName()));
        thisEl.appendChild(createTextElement(context, "target", builder.getTarget()));
        
        return thisEl;
    }

    @Override
    public Object doImport(Element el, XMLImportContext context) {
        getPersistentVersion(el);
        
        MakeBuilder result = (MakeBuilder) super.doImport(el, context);

        try {
            // Children are found by name, so their order in the element does not matter.
            result.setBuildParams(DOMUtils.getFirstChildText(el, "build-params"));
            result.setMakeFileName(DOMUtils.getFirstChildText(el, "make-file"));
            result.setTarget(DOMUtils.getFirstChildText(el, "target"));
            
        } catch (Exception e) {
            // Any failure while reading the children is rethrown unchecked, with the original
            // exception as its cause.
            throw new RuntimeException(e);
        }
        
        return result;
    }
}
