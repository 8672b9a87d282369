/*
 * Reads and writes a GroovyBuilder as an XML element stamped with schema version 1. Export writes
 * the base builder data first, then the build-params, groovy-home, groovy-script and
 * script-content children. Import lets the base class create and fill the builder. It then applies
 * those children through the builder's setters, so imported build parameters are trimmed.
 */
package com.torrotix.anthill3.domain.builder.groovy;

import com.torrotix.anthill3.domain.builder.BuilderXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class GroovyBuilderXMLImporterExporter
extends BuilderXMLImporterExporter {

  /**
   * The current version of this schema.
   */
  private static int CURRENT_VERSION = 1;

  @Override
  public Element doExport(Object obj, String name, XMLExportContext context) {
    GroovyBuilder builder = (GroovyBuilder) obj;

    Element thisEl = createPersistentDependentElement(builder, context, name, CURRENT_VERSION);

    doBaseExport(thisEl, builder, context);

    // Add groovy sub elements
    thisEl.appendChild(createTextArrayElement(builder.getBuildParamArray(), context, "build-params", "build-param"));
    // Each value becomes a named child. doImport looks the children up by name, so their order
    // here does not affect reading.
    thisEl.appendChild(createTextElement(context, "groovy-home", builder.getGroovyHome()));
    thisEl.appendChild(createTextElement(context, "groovy-script", builder.getGroovyScript()));
    thisEl.appendChild(createTextElement(context, "script-content", builder.getScriptContent()));

    return thisEl;
  }

   @Override
   public Object doImport(Element el, XMLImportContext context) {
      getPersistentVersion(el);

      GroovyBuilder result = (GroovyBuilder) super.doImport(el, context);

      try {
         Element bpNode = DOMUtils.getFirstChild(el, "build-params");
         // Goes through setBuildParamArray, which trims each entry and turns a null array into an
         // empty one.
         result.setBuildParamArray(readTextArray(bpNode, "build-param"));

         result.setGroovyHome(DOMUtils.getFirstChildText(el, "groovy-home"));
         result.setGroovyScript(DOMUtils.getFirstChildText(el, "groovy-script"));

         result.setScriptContent(DOMUtils.getFirstChildText(el, "script-content"));

      } catch (Exception e) {
         // Any failure while reading the children is rethrown unchecked, with the original
         // exception as its cause.
         throw new RuntimeException(e);
      }

      return result;
   }
}
