/*
 * Converts a VSBuilder to and from a "builder" XML element. The element carries command-path,
 * sln-file, command and mode text children and a build-param-list of build-param entries.
 * Marshalling starts from the element the base class produces and appends these children.
 * Unmarshalling checks the tag and class attribute, lets the base class create the instance, and
 * then writes each field through its field metadata rather than through the VSBuilder setters.
 * This format names the list element build-param-list, while VSBuilderXMImporterExporter names it
 * build-params.
 */
package com.torrotix.anthill3.domain.builder.vs;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VSBuilderXMLMarshaller 
        extends BuilderXMLMarshallerBase {
    private static final String SLN_FILE = "sln-file";
    private static final String COMMAND_PATH = "command-path";
    private static final String BUILD_PARAM_LIST = "build-param-list";
    private static final String BUILD_PARAM = "build-param";
    private static final String COMMAND = "command";
    private static final String MODE = "mode";
    
    /**
    * @see BuilderXMLMarshallerBase#marshal(Object, Document)
    */
    public Element marshal(Object o, Document doc)
            throws MarshallingException {
        Element result = null;
        
        // Anything that is not a VSBuilder, including null, yields a null result rather than an
        // exception.
        if (o instanceof VSBuilder) {
            VSBuilder builder = (VSBuilder) o;

            Element rootElement = super.marshal(builder, doc);
            appendChildTextElement(rootElement, COMMAND_PATH, builder.getCommandPath());
            appendChildTextElement(rootElement, SLN_FILE, builder.getSolutionFile());
            appendChildTextElement(rootElement, COMMAND, builder.getCommand());
            appendChildTextElement(rootElement, MODE, builder.getMode());
            Element buildParamsElement = doc.createElement(BUILD_PARAM_LIST);
            
            // The list element is appended only when the array is non-null. An empty array still
            // produces an empty build-param-list element.
            if (builder.getBuildParamArray() != null) {
                String [] paramArray = builder.getBuildParamArray();
                for (String element : paramArray) {
                    appendChildTextElement(buildParamsElement, BUILD_PARAM , element);
                }
                
                rootElement.appendChild(buildParamsElement);
            }
            
            result = rootElement;
        }
        
        return result;
    }

    /**
    * @see BuilderXMLMarshallerBase#unmarshal(Element)
    */
    public Object unmarshal(Element element)
            throws MarshallingException {
        VSBuilder result = null;
        ClassMetaData<VSBuilder> md = ClassMetaData.get(VSBuilder.class);
        
        // A null element returns null. Otherwise the tag must be "builder" and the class attribute
        // must match VSBuilder's fully qualified name exactly, or an IllegalArgumentException is
        // thrown before any instance is created.
        if (element != null) {
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be "
                        + "unmarshalled into an instance of "
                        + VSBuilder.class.getName());
            }
            
            String className = element.getAttribute("class");
            if (!VSBuilder.class.getName().equals(className)) {
                throw new IllegalArgumentException("XML element cannot be "
                        + "unmarshalled into an instance of "
                        + VSBuilder.class.getName());
            }

            result = (VSBuilder) super.unmarshal(element);
            // Values are injected through field metadata instead of setters, so this method calls
            // neither setDirty nor the trimming in setBuildParamArray.
            injectChildElementText(element, COMMAND_PATH, result, 
                    md.getFieldMetaData("commandPath"));
            
            injectChildElementText(element, SLN_FILE, result, 
                    md.getFieldMetaData("solutionFile"));
            
            injectChildElementText(element, COMMAND, result, 
                    md.getFieldMetaData("command"));
            
            injectChildElementText(element, MODE, result, 
                    md.getFieldMetaData("mode"));
            
            Element buildParamsElement = DOMUtils.getFirstChild(
                    element, BUILD_PARAM_LIST);
            // Without a build-param-list element, the parameters stay as the base unmarshal left
            // them. With one, the text of each build-param child is collected into a new array in
            // list order, and an empty list gives an empty array.
            if (buildParamsElement != null) {
                List paramElementList 
                    = DOMUtils.getChildElementList(
                        buildParamsElement, BUILD_PARAM);
                
                List paramList = new ArrayList();
                for (int i=0;i < paramElementList.size();i++) {
                    Element paramElement = (Element) paramElementList.get(i);
                    paramList.add(DOMUtils.getChildText(paramElement));
                }
                
                String [] paramArray = new String[paramList.size()];
                paramList.toArray(paramArray);
                
                FieldMetaData fmd = md.getFieldMetaData("buildParams");
                fmd.injectValue(result, paramArray);
            }
        }
        
        return result;
    }
}
