/*
 * Converts a MakeBuilder to and from a "builder" XML element. marshal adds a CDATA child for each
 * non-null field to the element built by the base class. unmarshal checks the tag and class
 * attribute, lets the base class create the object, then assigns the protected fields directly
 * from whichever children are present.
 */
package com.torrotix.anthill3.domain.builder.make;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MakeBuilderXMLMarshaller
    extends BuilderXMLMarshallerBase {

    private static final String BUILD_PARAMS = "build-params";

    private static final String MAKE_FILE_NAME = "make-file-name";
    
    private static final String TARGET = "target";
    
    @Override
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        
        // Any object that is not a MakeBuilder yields null.
        if (o instanceof MakeBuilder) {
            MakeBuilder builder = (MakeBuilder) o;
            
            Element rootElement = super.marshal(builder, doc);
            
            // build parameters
            Element buildParamsElement = doc.createElement(BUILD_PARAMS);
            // Reads the protected field directly. The child is appended only for a non-null value,
            // so unmarshal then leaves that field as super.unmarshal set it.
            if (builder.buildParams != null) {
                buildParamsElement.appendChild(doc.createCDATASection(builder.buildParams));
                rootElement.appendChild(buildParamsElement);
            }
            
            // make file name
            Element makeFileNameElement = doc.createElement(MAKE_FILE_NAME);
            if (builder.makeFileName != null) {
                makeFileNameElement.appendChild(doc.createCDATASection(builder.makeFileName));
                rootElement.appendChild(makeFileNameElement);
            }
            
            // make file target name
            Element targetElement = doc.createElement(TARGET);
            if (builder.target != null) {
                targetElement.appendChild(doc.createCDATASection(builder.target));
                rootElement.appendChild(targetElement);
            }

            result = rootElement;
        }
        
        return result;
    }
    
    @Override
    public Object unmarshal(Element element)
        throws MarshallingException {
        MakeBuilder result = null;
        
        if (element != null) {
            //check if the xml represents a Make builder
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + MakeBuilder.class.getName());
            }
            
            String className = element.getAttribute("class");
            
            if (!MakeBuilder.class.getName().equals(className)) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + MakeBuilder.class.getName());
            }

            // The base class creates the instance and reads the common builder attributes before
            // the make-specific children are applied.
            result = (MakeBuilder) super.unmarshal(element);
            
            // build parameters
            Element buildParamsElement = DOMUtils.getFirstChild(element, BUILD_PARAMS);
            if (buildParamsElement != null) {
                // Assigned straight to the field, so setDirty is not called for values read here.
                result.buildParams = DOMUtils.getChildText(buildParamsElement);
            }
            
            // make file name
            Element makeFileNameElement = DOMUtils.getFirstChild(element, MAKE_FILE_NAME);
            if (makeFileNameElement != null) {
                result.makeFileName = DOMUtils.getChildText(makeFileNameElement);
            }
            
            // target name
            Element targetElement = DOMUtils.getFirstChild(element, TARGET);
            if (targetElement != null) {
                result.target = DOMUtils.getChildText(targetElement);
            }
        }
        
        // Null when the input element is null.
        return result;
    }
}
