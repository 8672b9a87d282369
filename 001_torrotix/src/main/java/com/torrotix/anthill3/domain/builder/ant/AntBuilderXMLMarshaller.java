/*
 * Converts an AntBuilder to and from a DOM element in a layout separate from the versioned
 * importer, with its own child names such as build-file-path and build-param-list. Marshal lets
 * the base class create the root element with the common builder data, then appends one CDATA
 * child for each Ant field that is not null. Unmarshal checks the tag and class attribute, lets
 * the base class create and fill the instance, then copies each child that is present. Fields
 * whose element is absent keep whatever value the base-created instance already holds, so a null
 * field and a missing one read back the same way.
 */
package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AntBuilderXMLMarshaller extends BuilderXMLMarshallerBase {

    /**
     * Child element names shared by marshal and unmarshal; changing any one stops documents
     * already written from being read back into that field.
     */
    private static final String JAVA_HOME = "java-home";

    private static final String ANT_HOME = "ant-home";

    private static final String BUILD_PARAM_LIST = "build-param-list";

    private static final String BUILD_PARAM = "build-param";

    private static final String JVM_PARAMS = "jvm-params";

    private static final String ANT_PARAMS = "ant-params";

    private static final String BUILD_PATH = "build-file-path";

    private static final String TARGET = "target";
    
    private static final String SCRIPT_CONTENT = "script-content";

    /**
     * The target class argument is ignored; this marshaller works only with AntBuilder.
     */
    public void setTargetClass(Class targetClass) {
    }

    /**
     * Returns null for anything that is not an AntBuilder, without calling the base class.
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;

        if (o instanceof AntBuilder) {
            AntBuilder builder = (AntBuilder) o;
            Element rootElement = super.marshal(builder, doc);

            // ant-home
            Element antHomeElement = doc.createElement(
                    ANT_HOME);
            // Each element is created up front but attached only when its value is non-null, so a
            // null field leaves no child and unmarshal later skips it.
            if (builder.getAntHomeVar() != null) {
                antHomeElement.appendChild(doc.createCDATASection(
                        builder.getAntHomeVar()));
                rootElement.appendChild(antHomeElement);
            }

            // java-home
            Element javaHomeElement = doc.createElement(
                    JAVA_HOME);
            if (builder.getJavaHomeVar() != null) {
                javaHomeElement.appendChild(doc.createCDATASection(
                        builder.getJavaHomeVar()));
                rootElement.appendChild(javaHomeElement);
            }

            // build-param-list
            Element buildParamsElement = doc.createElement(
                    BUILD_PARAM_LIST);
            // The getter returns a copy, so this check and the loop each read a fresh clone; an
            // empty array still produces an empty build-param-list element.
            if (builder.getBuildParamArray() != null) {
                String[] paramArray = builder.getBuildParamArray();
                for (int i = 0; i < paramArray.length; i++) {
                    Element paramElement = doc.createElement(
                            BUILD_PARAM);
                    // Each parameter goes into its own build-param child in array order, which
                    // unmarshal restores.
                    paramElement.appendChild(doc.createCDATASection(
                            paramArray[i]));
                    buildParamsElement.appendChild(paramElement);
                }
                rootElement.appendChild(buildParamsElement);
            }

            // jvm-params
            Element jvmParamsElement = doc.createElement(
                    JVM_PARAMS);
            // These fields are read directly rather than through getters; the class shares the
            // package with AntBuilder, whose fields are protected.
            if (builder.jvmParams != null) {
                jvmParamsElement.appendChild(doc.createCDATASection(
                        builder.jvmParams));
                rootElement.appendChild(jvmParamsElement);
            }

            // ant-params
            Element antParamsElement = doc.createElement(
                    ANT_PARAMS);
            if (builder.antParams != null) {
                antParamsElement.appendChild(doc.createCDATASection(
                        builder.antParams));
                rootElement.appendChild(antParamsElement);
            }

            // build-path
            Element buildFilePathElement = doc.createElement(
                    BUILD_PATH);
            if (builder.buildFilePath != null) {
                buildFilePathElement.appendChild(doc.createCDATASection(
                        builder.buildFilePath));
                rootElement.appendChild(buildFilePathElement);
            }

            // target
            Element targetElement = doc.createElement(
                    TARGET);
            if (builder.target != null) {
                targetElement.appendChild(doc.createCDATASection(
                        builder.target));
                rootElement.appendChild(targetElement);
            }
            
            // script-content
            Element scriptContentElement = doc.createElement(
                    SCRIPT_CONTENT);
            // A null script content is omitted, but an empty string is still written as an empty
            // CDATA section.
            if (builder.getScriptContent() != null) {
                scriptContentElement.appendChild(doc.createCDATASection(
                        builder.getScriptContent()));
                rootElement.appendChild(scriptContentElement);
            }

            result = rootElement;
        }

        return result;
    }

    /**
     * Returns null for a null element; otherwise the tag must be builder and the class attribute
     * must name AntBuilder exactly, else IllegalArgumentException is thrown, so an element naming
     * a subclass is rejected here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object unmarshal(Element element) throws MarshallingException {
        AntBuilder result = null;

        if (element != null) {
            if (!("builder".equals(
                    element.getTagName()))) {
                throw new IllegalArgumentException("XML element cannot be "
                        + "unmarshalled into an instance of "
                        + AntBuilder.class.getName());
            }
            String className = element.getAttribute(
                    "class");
            if (!(AntBuilder.class.getName().equals(
                    className))) {
                throw new IllegalArgumentException("XML element cannot be "
                        + "unmarshalled into an instance of "
                        + AntBuilder.class.getName());
            }
            // The checks above run first, so the base class only sees elements that name
            // AntBuilder, and the cast relies on that.
            result = (AntBuilder) super.unmarshal(
                    element);

            // ant-home
            Element antHomeElement = DOMUtils.getFirstChild(
                    element, ANT_HOME);
            if (antHomeElement != null) {
                result.setAntHomeVar(DOMUtils.getChildText(
                        antHomeElement));
            }

            // java-home
            Element javaHomeElement = DOMUtils.getFirstChild(
                    element, JAVA_HOME);
            if (javaHomeElement != null) {
                result.setJavaHomeVar(DOMUtils.getChildText(
                        javaHomeElement));
            }

            // build-param-list
            Element buildParamsElement = DOMUtils.getFirstChild(
                    element, BUILD_PARAM_LIST);
            // Only an existing list replaces the params. An empty list yields an empty array, and
            // setBuildParamArray trims each entry, so whitespace around a parameter is lost on a
            // round trip.
            if (buildParamsElement != null) {
                List paramElementList = DOMUtils.getChildElementList(
                        buildParamsElement, BUILD_PARAM);
                List paramList = new ArrayList();
                for (int i = 0; i < paramElementList.size(); i++) {
                    Element paramElement = (Element) paramElementList.get(i);
                    paramList.add(DOMUtils.getChildText(
                            paramElement));
                }
                String[] paramArray = new String[paramList.size()];
                paramList.toArray(paramArray);
                result.setBuildParamArray(paramArray);
            }

            // jvm-params
            Element jvmParamsElement = DOMUtils.getFirstChild(element, JVM_PARAMS);
            if (jvmParamsElement != null) {
                // Assigned straight to the field, unlike the setter calls above, so setDirty is
                // not called for jvm-params, ant-params, build-file-path, target or
                // script-content.
                result.jvmParams = DOMUtils.getChildText(
                        jvmParamsElement);
            }

            // ant-params
            Element antParamsElement = DOMUtils.getFirstChild(element, ANT_PARAMS);
            if (antParamsElement != null) {
                result.antParams = DOMUtils.getChildText(
                        antParamsElement);
            }

            // build-path
            Element buildPathElement = DOMUtils.getFirstChild(element, BUILD_PATH);
            if (buildPathElement != null) {
                result.buildFilePath = DOMUtils.getChildText(
                        buildPathElement);
            }

            // target
            Element targetElement = DOMUtils.getFirstChild(element, TARGET);
            if (targetElement != null) {
                result.target = DOMUtils.getChildText(
                        targetElement);
            }
            
            // script-content
            Element scriptContentElement = DOMUtils.getFirstChild(element, SCRIPT_CONTENT);
            if (scriptContentElement != null) {
                result.scriptContent = DOMUtils.getChildText(scriptContentElement);
            }
        }

        return result;
    }
}
