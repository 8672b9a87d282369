/*
 * Converts a MavenBuilder to and from XML inside a persistent element stamped with version 1.
 * doExport writes the base builder data and then one text child per field, with the build
 * parameters as a build-params list. doImport lets the superclass create the builder and read the
 * base data, then reads each child back. Strings are trimmed and blank text becomes null, and any
 * failure is rethrown as a RuntimeException.
 */
package com.torrotix.anthill3.domain.builder.maven;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class MavenBuilderXMLImporterExporter
        extends BuilderXMLImporterExporter {


    /**
     * Written into every exported element as its persistent version.
     */
    private static int CURRENT_VERSION = 1;


    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        MavenBuilder builder = (MavenBuilder) obj; 

        // persistent
        Element element = createPersistentDependentElement(builder, context, name, CURRENT_VERSION);
        doBaseExport(element, builder, context);

        appendChildTextElement(element, context, "build-file", builder.getBuildFilePath()); 

        // build-params
        element.appendChild(createTextArrayElement(
             builder.getBuildParamArray(), context, 
             "build-params", "build-param"));

        appendChildTextElement(element, context, "java-home", builder.getJavaHomeVar());
        appendChildTextElement(element, context, "maven-params", builder.getMavenParams());
        appendChildTextElement(element, context, "jvm-params", builder.getJvmParams()); 
        appendChildTextElement(element, context, "goal", builder.getGoal());
        appendChildTextElement(element, context, "maven-home", builder.getMavenHomeVar());
        // The boolean is stored as the text "true" or "false".
        appendChildTextElement(element, context, "use-maven-2", String.valueOf(builder.isUsingMavenTwo()));
        
        return element;
    }

     @Override
     public Object doImport(Element element, 
             XMLImportContext context) { 

          getPersistentVersion(element); 
          // The cast relies on the superclass returning a MavenBuilder for this element.
          MavenBuilder builder = (MavenBuilder) super.doImport( 
               element, context); 

          try { 
              builder.setBuildFilePath(trimToNull(DOMUtils.getFirstChildText( 
                   element, "build-file"))); 
              Element buildParamsElement =  DOMUtils.getFirstChild(element, "build-params"); 
              // setBuildParamArray trims each entry again and turns a null result into an empty
              // array.
              builder.setBuildParamArray(readTextArray(buildParamsElement, "build-param")); 
              
              builder.setJavaHomeVar(trimToNull(DOMUtils.getFirstChildText(
                   element, "java-home"))); 

              builder.setJvmParams(trimToNull(DOMUtils.getFirstChildText(
                   element, "jvm-params"))); 
              
              builder.setGoal(trimToNull(DOMUtils.getFirstChildText(
                   element, "goal"))); 
              
              builder.setMavenParams(trimToNull(DOMUtils.getFirstChildText(
                   element, "maven-params"))); 

              // A missing or blank maven-home becomes null, which replaces the "${env/MAVEN_HOME}"
              // default rather than keeping it.
              builder.setMavenHomeVar(trimToNull(DOMUtils.getFirstChildText(
                      element, "maven-home")));
              // Boolean.valueOf returns true only for "true" in any letter case. A missing
              // use-maven-2 element gives null and therefore false, even though the field defaults
              // to true.
              builder.setUsingMavenTwo(Boolean.valueOf(DOMUtils.getFirstChildText(element, "use-maven-2")));
          } 
          catch(Exception e) { 
               // Checked and unchecked exceptions alike are wrapped, so callers see only
               // RuntimeException from this block.
               throw new RuntimeException(e); 
          } 
          return builder; 
     }

    /**
     * Returns null for null, empty or whitespace-only input and the trimmed text otherwise: "  "
     * gives null and " clean " gives "clean".
     */
    private String trimToNull(String input) { 
          if (input == null) { 
               return null; 
          } 
          input = input.trim(); 
          if (input.length() <= 0) { 
               return null; 
          } 
          return input; 
     } 

}
