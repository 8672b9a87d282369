/*
 * Writes any Builder to an XML element and rebuilds it, covering the fields every Builder has:
 * name, work-directory offset and environment variables. doExport creates the versioned element
 * and hands the fields to doBaseExport, which subclasses can reuse. doImport instantiates the
 * class named in the element through its no-argument constructor and fills it through the Builder
 * setters.
 */
package com.torrotix.anthill3.domain.builder;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class BuilderXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element as its version; doImport reads the version but does not
     * act on it.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * CTOR
     */
    public BuilderXMLImporterExporter() {
        
    }
    
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Builder builder = (Builder) obj;
        Element element = createPersistentDependentElement(builder, 
                                                           context, 
                                                           name, 
                                                           CURRENT_VERSION);
        
        doBaseExport(element, builder, context);
        
        return element;
    }
    
    
    /**
     * Does base export work
     * 
     * @param element abstract parent element
     * @param builder
     * @param context export context
     */
    protected void doBaseExport(Element element, Builder builder, XMLExportContext context) {
    	element.appendChild(createTextElement(context, "name", builder.getName()));
    	element.appendChild(createArrayElement(builder.getEnvironmentVariableArray(), context, "env-params", "env-param"));
        element.appendChild(createTextElement(context, "work-dir-offset", builder.getWorkDirOffset()));
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The element records the concrete Builder subclass, so the import can produce that
        // subclass without this class knowing it.
        String className = getPersistentClass(element);
        getPersistentVersion(element);
        
        Builder builder = null;    
        
        try {
            // get the derived class
            Class<?> publisherClass = Class.forName(className);

            // instantiate a builder object
            builder = (Builder) publisherClass.newInstance();
            
            // get and set the name
	        builder.setName(DOMUtils.getFirstChildText(element, "name"));

	        // get and set the work dir offset
	        builder.setWorkDirOffset(DOMUtils.getFirstChildText(element, 
                    "work-dir-offset"));
	        
	        // get and set the environment variables
        	Element envParamsElement = DOMUtils.getFirstChild(element, "env-params");
            Element[] envParamElements = DOMUtils.getChildElementArray(envParamsElement, "env-param");
            
            // Env-param children are read back one at a time through importXML and appended,
            // keeping their exported order on top of the empty list a new Builder starts with.
            for (int i = 0; i < envParamElements.length; i++) {
            	NameValuePair nvp = (NameValuePair) importXML(envParamElements[i], 
        				context);
                builder.addEnvironmentVariable(nvp);
            }
        }
        catch (Exception e) {
            // Any failure, from an unknown class to a bad child element, is rethrown unchecked
            // with the original as cause.
            throw new RuntimeException(e);
        }
    
        return builder;
    }
}
