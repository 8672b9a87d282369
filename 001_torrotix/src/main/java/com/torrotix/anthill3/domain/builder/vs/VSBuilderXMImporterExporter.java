/*
 * Exports a VSBuilder as a versioned dependent element under the given tag and reads one back.
 * Export writes the base builder data, then a build-params list of build-param texts, then the
 * command-path, sln-file, command and mode text elements. Import lets the superclass create the
 * builder and then fills the same fields through the VSBuilder setters. As a result, imported
 * parameters are trimmed and the builder is marked dirty.
 */
package com.torrotix.anthill3.domain.builder.vs;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VSBuilderXMImporterExporter 
extends BuilderXMLImporterExporter {
    
    private static final int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String tag, XMLExportContext context) {
        VSBuilder vsBuilder = (VSBuilder) obj;
        
        // Create a dependent element since VSBuilder is a dependent of VSBuildStepConfig
        Element objElem = createPersistentDependentElement(vsBuilder, context, tag, CURRENT_VERSION);
        doBaseExport(objElem, vsBuilder, context);
        
        objElem.appendChild(createTextArrayElement(vsBuilder.getBuildParamArray(),
                    context, "build-params", "build-param"));
        
        objElem.appendChild(createTextElement(context, 
                "command-path", vsBuilder.getCommandPath()));
        objElem.appendChild(createTextElement(context, 
                "sln-file", vsBuilder.getSolutionFile()));
        objElem.appendChild(createTextElement(context, 
                "command", vsBuilder.getCommand()));
        objElem.appendChild(createTextElement(context, 
                "mode", vsBuilder.getMode()));
        
        return objElem;
    }

    @Override
    public Object doImport(Element objElem, XMLImportContext context) {
        getPersistentVersion(objElem);
        
        // The superclass creates and fills the base part of the builder, so the element must
        // describe a VSBuilder or this cast throws ClassCastException.
        VSBuilder vsBuilder = (VSBuilder) super.doImport(objElem, context);
        
        try {
            Element trimElem = DOMUtils.getFirstChild(objElem, "build-params");
            // The setter turns a null array from readTextArray into an empty one and trims each
            // entry it receives.
            vsBuilder.setBuildParamArray(readTextArray(trimElem, "build-param"));
            
            vsBuilder.setCommandPath(DOMUtils.getFirstChildText(objElem, "command-path"));

            vsBuilder.setSolutionFile(DOMUtils.getFirstChildText(objElem, "sln-file"));
            vsBuilder.setCommand(DOMUtils.getFirstChildText(objElem, "command"));
            vsBuilder.setMode(DOMUtils.getFirstChildText(objElem, "mode"));
        }
        catch (Exception e) {
            // Any failure while reading children or applying setters is rethrown as an unchecked
            // exception, because doImport declares no checked exceptions.
            throw new RuntimeException(e);
        }
        
        return vsBuilder;
    }
}
