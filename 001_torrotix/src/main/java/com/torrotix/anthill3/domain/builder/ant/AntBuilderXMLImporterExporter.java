/*
 * Writes an AntBuilder to a versioned XML element and reads it back, handling both the current
 * layout and the older version 1 layout. Export stamps the element with version 2 and writes the
 * common builder attributes first, then one child per Ant field. Import lets the base class create
 * and fill the common part before reading the same children by name.
 */
package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AntBuilderXMLImporterExporter extends BuilderXMLImporterExporter {

    /**
     * Written into every exported element; import compares the stored version against 1 to choose
     * how the build file is parsed.
     */
    private static int CURRENT_VERSION = 2;

    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        AntBuilder builder = (AntBuilder) obj;
       
        Element exportNode = createPersistentDependentElement(builder, context, elementName, CURRENT_VERSION);
        doBaseExport(exportNode, builder, context);
        exportNode.appendChild(createTextElement(context, "ant-home", builder.getAntHomeVar()));
        exportNode.appendChild(createTextElement(context, "ant-params", builder.getAntParams()));
        exportNode.appendChild(createTextElement(context, "build-file", builder.getBuildFilePath()));
        exportNode.appendChild(createTextArrayElement(builder.getBuildParamArray(), context, "build-params", "build-param"));
        exportNode.appendChild(createTextElement(context, "java-home", builder.getJavaHomeVar()));
        exportNode.appendChild(createTextElement(context, "jvm-params", builder.getJvmParams()));
        exportNode.appendChild(createTextElement(context, "target", builder.getTarget()));
        exportNode.appendChild(createTextElement(context, "script-content", builder.getScriptContent()));
        
        return exportNode;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        int version = this.getPersistentVersion(element);
        // The base import creates the instance, so the cast assumes the element describes an
        // AntBuilder.
        AntBuilder builder = (AntBuilder) super.doImport(element, context);
        
        try {
            builder.setAntHomeVar(DOMUtils.getFirstChildText(element, "ant-home"));
            builder.setAntParams(DOMUtils.getFirstChildText(element, "ant-params"));
            
            // version 1 stored the working directory as part of the build file path
            if (version == 1) {
                String buildFile = DOMUtils.getFirstChildText(element,"build-file");
                // Takes whichever separator comes last, so both backslash and slash paths split.
                // For "src/app/build.xml" split is 7, giving work directory "src/app/" and build
                // file "build.xml". With no separator split is -1, so the offset is empty and the
                // whole string stays the path.
                int split = Math.max(buildFile.lastIndexOf('\\'), buildFile.lastIndexOf('/'));
                builder.setWorkDirOffset(buildFile.substring(0, split + 1));
                builder.setBuildFilePath(buildFile.substring(split + 1));
            }
            else {
                builder.setBuildFilePath(DOMUtils.getFirstChildText(element,"build-file"));
            }
            
            Element buildParamsElement = DOMUtils.getFirstChild(element, "build-params");
            // If readTextArray returns null, setBuildParamArray stores an empty array; otherwise
            // it trims each entry.
            builder.setBuildParamArray(this.readTextArray(buildParamsElement, "build-param"));
            builder.setJavaHomeVar(DOMUtils.getFirstChildText(element, "java-home"));
            builder.setJvmParams(DOMUtils.getFirstChildText(element, "jvm-params"));
            builder.setTarget(DOMUtils.getFirstChildText(element, "target")); 
            builder.setScriptContent(DOMUtils.getFirstChildText(element, "script-content"));
            
        }
        catch (Exception e) {
            // Any failure while reading is rethrown unchecked, with the original exception as its
            // cause.
            throw new RuntimeException(e);
        }
        
        return builder;
    }
}
