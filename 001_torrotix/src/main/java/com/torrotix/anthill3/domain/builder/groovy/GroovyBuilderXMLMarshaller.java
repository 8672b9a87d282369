/*
 * Converts a GroovyBuilder to and from a "builder" XML element. This layout differs from the one
 * GroovyBuilderXMLImporterExporter uses: parameters sit under build-param-list rather than
 * build-params, and every value is written as CDATA. marshal adds one child per non-null value to
 * the element built by the base class. unmarshal checks the tag and class attribute, lets the base
 * class build the object, then writes each child that is present into its matching field.
 */
package com.torrotix.anthill3.domain.builder.groovy;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroovyBuilderXMLMarshaller
extends BuilderXMLMarshallerBase {

    private static final String GROOVY_SCRIPT = "groovy-script";

    private static final String GROOVY_HOME = "groovy-home";

    private static final String BUILD_PARAM_LIST = "build-param-list";

    private static final String BUILD_PARAM = "build-param";
    
    private static final String SCRIPT_CONTENT = "script-content";
    
    @Override
    public Element marshal(Object o, Document doc)
   throws MarshallingException {
        Element result = null;
        
        // Any object that is not a GroovyBuilder yields null rather than an exception.
        if (o instanceof GroovyBuilder) {
            GroovyBuilder builder = (GroovyBuilder) o;
            
            Element rootElement = super.marshal(builder, doc);
            
            // groovy home
            Element groovyHomeElement = doc.createElement(GROOVY_HOME);
            
            if (builder.getGroovyHome() != null) {
                // CDATA keeps characters such as < and & literal in the output, so scripts and
                // paths need no entity escaping.
                groovyHomeElement.appendChild(doc.createCDATASection(builder.getGroovyHome()));
                // The child is appended only for a non-null value. When the element is missing on
                // unmarshal, the field keeps whatever super.unmarshal left in it.
                rootElement.appendChild(groovyHomeElement);
            }

            Element scriptElement = doc.createElement(GROOVY_SCRIPT);
            if (builder.getGroovyScript() != null) {
                scriptElement.appendChild(doc.createCDATASection(builder.getGroovyScript()));
                rootElement.appendChild(scriptElement);
            }

            Element buildParamsElement = doc.createElement(BUILD_PARAM_LIST);
            if (builder.getBuildParamArray() != null) {
                String[] paramArray = builder.getBuildParamArray();
                // One build-param child per entry, in array order; {"-a", "-b"} produces two
                // children.
                for (String element : paramArray) {
                    Element paramElement = doc.createElement(BUILD_PARAM);
                    paramElement.appendChild(doc.createCDATASection(element));
                    buildParamsElement.appendChild(paramElement);
                }

                rootElement.appendChild(buildParamsElement);
            }

            Element scriptContentElement = doc.createElement(SCRIPT_CONTENT);
            if (builder.getScriptContent() != null) {
                scriptContentElement.appendChild(doc.createCDATASection(builder.getScriptContent()));
                rootElement.appendChild(scriptContentElement);
            }

            result = rootElement;
        }
        
        return result;
    }
    
    @Override
    public Object unmarshal(Element element)
    throws MarshallingException {
        GroovyBuilder result = null;

        // groovyHome, groovyScript and buildParams are set by field name through this metadata,
        // not by calling the builder's setters here.
        ClassMetaData<GroovyBuilder> md = ClassMetaData.get(GroovyBuilder.class);
        
        if (element != null) {
            //check if the xml represents a Groovy builder
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + GroovyBuilder.class.getName());
            }
            
            String className = element.getAttribute("class");
            
            if (!GroovyBuilder.class.getName().equals(className)) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + GroovyBuilder.class.getName());
            }

            // The base class creates the instance and reads the common builder attributes; only
            // the Groovy-specific children are handled below.
            result = (GroovyBuilder) super.unmarshal(element);
            
            // groovy home
            Element groovyHomeElement = DOMUtils.getFirstChild(element, GROOVY_HOME);
            if (groovyHomeElement != null) {
                String nantHome = DOMUtils.getChildText(groovyHomeElement);
                FieldMetaData fmd = md.getFieldMetaData("groovyHome");
                fmd.injectValue(result, nantHome);
            }
            
            Element commandLineElement = DOMUtils.getFirstChild(element, GROOVY_SCRIPT);
            if (commandLineElement != null) {
                FieldMetaData fm = md.getFieldMetaData("groovyScript");
                fm.injectValue(result, DOMUtils.getChildText(commandLineElement));
            }
            
            Element buildParamsElement = DOMUtils.getFirstChild(element, BUILD_PARAM_LIST);
            if (buildParamsElement != null) {
                // Collects the text of each build-param child in document order. An empty list
                // yields a zero-length array, not null.
                List<Element> paramElementList = DOMUtils.getChildElementList(buildParamsElement, BUILD_PARAM);
                List<String> paramList = new ArrayList<String>();
                for (Element paramElement : paramElementList) {
                    paramList.add(DOMUtils.getChildText(paramElement));
                }
                String paramArray[] = new String [paramList.size()];
                paramList.toArray(paramArray);
                
                FieldMetaData fmd = md.getFieldMetaData("buildParams");
                fmd.injectValue(result, paramArray);
            }

            Element scriptContentElement = DOMUtils.getFirstChild(element, SCRIPT_CONTENT);
            if (scriptContentElement != null) {
                // scriptContent is a protected field that this class can reach because both share
                // a package, so it is assigned directly.
                result.scriptContent = DOMUtils.getChildText(scriptContentElement);
            }
        }
        
        // Null when the input element is null.
        return result;
    }
}
