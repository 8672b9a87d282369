/*
 * Converts NantBuilder objects to and from a DOM element, layering Nant-specific children on top
 * of the common builder element that BuilderXMLMarshallerBase produces and reads. marshal asks the
 * base for the root element, then appends one CDATA-wrapped child per non-null setting. unmarshal
 * accepts only a builder element whose class attribute names NantBuilder. It lets the base create
 * the object, then copies each child it finds into the matching field, mostly through
 * FieldMetaData injection rather than setters.
 */
package com.torrotix.anthill3.domain.builder.nant;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NantBuilderXMLMarshaller
    extends BuilderXMLMarshallerBase {
    
    /**
     * Child tag names shared by marshal and unmarshal. Renaming one changes the stored format, and
     * documents that use the old name stop loading that setting.
     */
    private static final String MONO_HOME = "mono-home";
    private static final String NANT_HOME = "nant-home";
    private static final String BUILD_PARAM_LIST = "build-param-list";
    private static final String BUILD_PARAM = "build-param";
    private static final String BUILD_PATH = "build-file-path";
    private static final String TARGET = "target";
    private static final String SCRIPT_CONTENT = "script-content";
    private static final String NANT_PARAMS = "nant-params";
    

    /**
     * Default constructor
     */
    public NantBuilderXMLMarshaller() {
        super();
    }
    
    /**
     * Converts an object into an XML element
     * It is the responsibility of the programmer to convert all attributes
     * into child elements and attributes of the given root element. 
     * 
     * @param o an object to marshal into an XML element
     * @param doc an object implementing the Document interface to be used 
     *        when creating a new element. (NOTE: elements must always 
     *        be created using the Document rather than instantiating 
     *        an Element object)
     *        
     * @return An XML element, or null if the method cannot marshal this 
     *         object
     *         
     * @throw an exception if an error occurs during the marshalling process.
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        // Stays null for any object that is not a NantBuilder, which the contract above treats as
        // "cannot marshal".
        Element result = null;
        if (o instanceof NantBuilder) {
            NantBuilder nantBuilder = (NantBuilder) o;
            // The base produces the root element holding the common builder data, and the Nant
            // children are appended after it.
            Element rootElement =  super.marshal(nantBuilder, doc);
            // Each child element is created up front but attached only when its value is non-null,
            // so a null setting leaves no tag in the output.
            Element nantHome = doc.createElement(NANT_HOME);
            if (nantBuilder.getNantHomeVar() != null) {
                nantHome.appendChild(doc.createCDATASection(nantBuilder.getNantHomeVar()));
                rootElement.appendChild(nantHome);
            }
            Element monoHome = doc.createElement(MONO_HOME);
            if (nantBuilder.getMonoHomeVar() != null) {
                monoHome.appendChild(doc.createCDATASection(nantBuilder.getMonoHomeVar()));
                rootElement.appendChild(monoHome);
            }
            
            Element buildParams = doc.createElement(BUILD_PARAM_LIST);
            // getBuildParamArray returns a copy, so it is fetched again for the loop. An empty
            // array still produces an empty build-param-list element.
            if (nantBuilder.getBuildParamArray() != null) {
                String[] arrayBuildParams = nantBuilder.getBuildParamArray();
                for (int i = 0; i < arrayBuildParams.length; i++) {
                    Element buildParam = doc.createElement(BUILD_PARAM);
                    // The parameter text goes into a CDATA section rather than a plain text node.
                    buildParam.appendChild(doc.createCDATASection(arrayBuildParams[i]));
                    buildParams.appendChild(buildParam);
                }
                rootElement.appendChild(buildParams);
            }
            
            Element buildPath = doc.createElement(BUILD_PATH);
            // Path and target are read from the protected fields directly, which package access
            // allows; the values match what their getters return.
            if (nantBuilder.buildFilePath != null) {
                buildPath.appendChild(doc.createCDATASection(nantBuilder.buildFilePath));
                rootElement.appendChild(buildPath);
            }
            
            Element targetElem = doc.createElement(TARGET);
            if (nantBuilder.target != null) {
                targetElem.appendChild(doc.createCDATASection(nantBuilder.target));
                rootElement.appendChild(targetElem);            
            }
            
            Element scriptContent = doc.createElement(SCRIPT_CONTENT);
            if (nantBuilder.getScriptContent() != null) {
                scriptContent.appendChild(doc.createCDATASection(nantBuilder.getScriptContent()));
                rootElement.appendChild(scriptContent);  
            }
            
            Element nantParams = doc.createElement(NANT_PARAMS);
            if (nantBuilder.getNantParams() != null) {
                nantParams.appendChild(doc.createCDATASection(nantBuilder.getNantParams()));
                rootElement.appendChild(nantParams);  
            }
            
            result = rootElement;
        }
        return result;
    }

    /**
     * Converts an XML element to an object
     * 
     * @param element an XML element to unmarshal
     *        
     * @return An object, or null if the method cannot unmarshal this 
     *         element
     *         
     * @throw an exception if an error occurs during the marshalling process.
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        NantBuilder result = null;
        // Field metadata for NantBuilder, used below to inject values by field name. The name
        // strings must match the fields declared in NantBuilder.
        ClassMetaData md = ClassMetaData.get(NantBuilder.class);
        FieldMetaData fmd = null;
        // A null element is not an error: the method just returns null.
        if (element != null) {
            // The tag must be builder and the class attribute must name NantBuilder exactly;
            // anything else is rejected with an exception rather than returned as null.
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " +
                                                    NantBuilder.class.getName());
            }
            String className = element.getAttribute("class");
            if (NantBuilder.class.getName().equals(className)) {
                // The base reads the common builder data and supplies the instance that the Nant
                // fields are written into.
                result = (NantBuilder) super.unmarshal(element);
                Element nantHomeElem = DOMUtils.getFirstChild(element, NANT_HOME);
                // When nant-home is absent, the field keeps whatever value the base-created
                // instance already has.
                if (nantHomeElem != null) {
                    String nantHome = DOMUtils.getChildText(nantHomeElem);
                    fmd = md.getFieldMetaData("nantHomeVar");
                    fmd.injectValue(result, nantHome);
                }
                
                Element monoHomeElem = DOMUtils.getFirstChild(element, MONO_HOME);
                if (monoHomeElem != null) {
                    String monoHome = DOMUtils.getChildText(monoHomeElem);
                    fmd = md.getFieldMetaData("monoHomeVar");
                    fmd.injectValue(result, monoHome);
                }
                else {
                    String monoHome = "";
                    fmd = md.getFieldMetaData("monoHomeVar");
                    fmd.injectValue(result, monoHome);
                }
                
                Element buildparams = DOMUtils.getFirstChild(element, BUILD_PARAM_LIST);

                // Build-param children are gathered in document order. A missing list leaves the
                // parameters as created, while an empty list injects a zero-length array.
                if (buildparams != null) {
                    List buildParamVector = DOMUtils.getChildElementList(buildparams, BUILD_PARAM);
                    List<String> arrayBuildParams = new ArrayList<String>();
                    for (int i = 0; i < buildParamVector.size(); i++) {
                        Element e = (Element) buildParamVector.get(i);
                        arrayBuildParams.add(DOMUtils.getChildText(e));
                    }
                    String[] strArray = new String[arrayBuildParams.size()];
                    arrayBuildParams.toArray(strArray);
                    fmd = md.getFieldMetaData("buildParams");
                    fmd.injectValue(result, strArray);
                }
                Element buildPathXML = DOMUtils.getFirstChild(element, BUILD_PATH);
                if(buildPathXML != null) {
                    String buildPath = DOMUtils.getChildText(buildPathXML);
                    fmd = md.getFieldMetaData("buildFilePath");
                    fmd.injectValue(result, buildPath);
                }
                
                Element targetElem = DOMUtils.getFirstChild(element, TARGET);
                if (targetElem != null) {
                    String target = DOMUtils.getChildText(targetElem);
                    fmd = md.getFieldMetaData("target");
                    fmd.injectValue(result, target);
                }
                
                Element scriptContentElem = DOMUtils.getFirstChild(element, SCRIPT_CONTENT);
                if (scriptContentElem != null) {
                    // Script content is assigned straight to the field, bypassing setScriptContent
                    // and its setDirty call.
                    result.scriptContent = DOMUtils.getChildText(scriptContentElem);
                }
                
                Element nantParamsElem = DOMUtils.getFirstChild(element, NANT_PARAMS);
                if (nantParamsElem != null) {
                    // Assigned directly, which bypasses setNantParams and its setDirty call.
                    result.nantParams = DOMUtils.getChildText(nantParamsElem);
                }
                
            }
            else {
                // A builder element that carries another class name, or no class attribute at all,
                // ends up here.
                throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " +
                                                    NantBuilder.class.getName());
            }
        }
        // Null only when the element passed in was null; every other path returns a builder or
        // throws.
        return result;
    }
}
