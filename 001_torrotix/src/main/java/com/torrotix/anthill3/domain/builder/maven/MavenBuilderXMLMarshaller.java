/*
 * Marshals a MavenBuilder to a DOM element and back, on top of BuilderXMLMarshallerBase, which
 * builds and reads the shared builder element. marshal always appends maven-home and
 * maven_version. It appends java-home, build-param-list, jvm-params, mvn-params, build-file-path
 * and goal only when their values are non-null, each value in a CDATA section. unmarshal checks
 * that the element is a "builder" whose class attribute names MavenBuilder, lets the superclass
 * create the object, then reads each child that is present; absent children leave the builder's
 * defaults. The element names differ from those of MavenBuilderXMLImporterExporter, for example
 * mvn-params rather than maven-params.
 */
package com.torrotix.anthill3.domain.builder.maven;

import com.torrotix.anthill3.domain.builder.BuilderXMLMarshallerBase;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshaller for Maven builder objects.
 */
public class MavenBuilderXMLMarshaller extends BuilderXMLMarshallerBase {

    private static final String JAVA_HOME = "java-home";
    private static final String MAVEN_HOME = "maven-home";
    private static final String BUILD_PARAM_LIST = "build-param-list";
    private static final String BUILD_PARAM = "build-param";
    private static final String JVM_PARAMS = "jvm-params";
    private static final String MVN_PARAMS = "mvn-params";
    private static final String BUILD_PATH = "build-file-path";
    private static final String GOAL = "goal";
    private static final String MAVEN_VERSION = "maven_version";
    /**
     * Text values of the maven_version element: "one" when usingMavenTwo is false, "two" when it
     * is true.
     */
    private static final String VERSION_ONE = "one";
    private static final String VERSION_TWO = "two";
    
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        // Stays null when the object is not a MavenBuilder, so other types are marshalled as null
        // instead of failing.
        Element result = null;
        
        if (o instanceof MavenBuilder) {
            MavenBuilder builder = (MavenBuilder)o;
            Element rootElement = super.marshal(builder, doc);
            
            // Appended even when the value is null, as an empty element, unlike the optional
            // elements below.
            Element mavenHomeElement = doc.createElement(MAVEN_HOME);
            if (builder.getMavenHomeVar() != null) {
                mavenHomeElement.appendChild(doc.createCDATASection(
                        builder.getMavenHomeVar()));
            }

            rootElement.appendChild(mavenHomeElement);
            // marshall maven version
            Element mavenVersionElement = doc.createElement(MAVEN_VERSION);
            // Example: usingMavenTwo false writes "one", true writes "two".
            String mavenVersion = VERSION_ONE;
            if (builder.isUsingMavenTwo()) {
                mavenVersion = VERSION_TWO;
            }
            mavenVersionElement.appendChild(doc.createCDATASection(mavenVersion));
            rootElement.appendChild(mavenVersionElement);
            
            Element javaHomeElement = doc.createElement(JAVA_HOME);
            // Omitted when null, so on unmarshal the builder keeps its "${env/JAVA_HOME}" default.
            if (builder.getJavaHomeVar() != null) {
                javaHomeElement.appendChild(doc.createCDATASection(
                        builder.getJavaHomeVar()));
                rootElement.appendChild(javaHomeElement);
            }
            
            Element buildParamsElement = doc.createElement(BUILD_PARAM_LIST);
            
            // The setter never stores null, so the list element is normally written, with no
            // children when the array is empty.
            if (builder.getBuildParamArray() != null) {
                String[] paramArray = builder.getBuildParamArray();
                for (int i = 0; i < paramArray.length; i++) {
                    Element paramElement = doc.createElement(BUILD_PARAM);
                    
                    paramElement.appendChild(doc.createCDATASection(
                            paramArray[i]));
                    
                    buildParamsElement.appendChild(paramElement);
                }
                
                rootElement.appendChild(buildParamsElement);
            }
            Element jvmParamsElement = doc.createElement(JVM_PARAMS);
            
            // The fields are read directly, which works because the protected fields are visible
            // within the same package.
            if (builder.jvmParams != null) {
                jvmParamsElement.appendChild(doc.createCDATASection(
                        builder.jvmParams));
                
                rootElement.appendChild(jvmParamsElement);
            }
            Element mvnParamsElement = doc.createElement(MVN_PARAMS);
            
            if (builder.mvnParams != null) {
                mvnParamsElement.appendChild(doc.createCDATASection(
                        builder.mvnParams));
                
                rootElement.appendChild(mvnParamsElement);
            }
            Element buildFilePathElement = doc.createElement(BUILD_PATH);
            
            if (builder.buildFilePath != null) {
                buildFilePathElement.appendChild(doc.createCDATASection(builder.buildFilePath));
                
                rootElement.appendChild(buildFilePathElement);
            }
            
            Element goalElement = doc.createElement(GOAL);
            
            if (builder.goal != null) {
                goalElement.appendChild(doc.createCDATASection(builder.goal));
                
                rootElement.appendChild(goalElement);
            }
            
            result = rootElement;
        }
        
        return result;
    }
    

    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        // A null element yields null rather than an exception.
        MavenBuilder result = null;
        
        if (element != null) {
            // The tag name and then the class attribute must match, otherwise
            // IllegalArgumentException is thrown rather than MarshallingException.
            if (!"builder".equals(element.getTagName())) {
                throw new IllegalArgumentException(
                        "XML element cannot be unmarshalled into an instance of "
                        + MavenBuilder.class.getName());
            }
            
            String className = element.getAttribute("class");
            if (!MavenBuilder.class.getName().equals(className)) {
                throw new IllegalArgumentException(
                        "XML element cannot be unmarshalled into an instance of "
                        + MavenBuilder.class.getName());
            }
            
            result = (MavenBuilder)super.unmarshal(element);
            
            Element mavenHomeElement = DOMUtils.getFirstChild(element, MAVEN_HOME);
            
            if (mavenHomeElement != null) {
                // Goes through the setter, so the builder is marked dirty only if the text differs
                // from the current value.
                result.setMavenHomeVar(DOMUtils.getChildText(mavenHomeElement));
            }
            
            Element javaHomeElement = DOMUtils.getFirstChild(element, JAVA_HOME);
            
            if (javaHomeElement != null) {
                result.setJavaHomeVar(DOMUtils.getChildText(javaHomeElement));
            }
            
            Element buildParamsElement = DOMUtils.getFirstChild(element, BUILD_PARAM_LIST);
            if (buildParamsElement != null) {
                // Collects the text of each build-param child in document order; the setter then
                // trims every entry.
                List paramElementList = DOMUtils.getChildElementList(buildParamsElement, BUILD_PARAM);

                List paramList = new ArrayList();
                for (int i = 0; i < paramElementList.size(); i++) {
                    Element paramElement = (Element) paramElementList.get(i);
                    paramList.add(DOMUtils.getChildText(paramElement));
                }
                
                String[] paramArray = new String[paramList.size()];
                paramList.toArray(paramArray);

                result.setBuildParamArray(paramArray);
            }
            
            Element jvmParamsElement = DOMUtils.getFirstChild(element, JVM_PARAMS);
            if (jvmParamsElement != null) {
                // Unlike the home variables and parameters above, these four fields are assigned
                // directly, so setDirty is not called and the text is not trimmed.
                result.jvmParams = DOMUtils.getChildText(jvmParamsElement);
            }
            Element mvnParamsElement = DOMUtils.getFirstChild(element, MVN_PARAMS);
            if (mvnParamsElement != null) {
                result.mvnParams = DOMUtils.getChildText(mvnParamsElement);
            }
            Element buildPathElement = DOMUtils.getFirstChild(element, BUILD_PATH);
            if (buildPathElement != null) {
                result.buildFilePath = DOMUtils.getChildText(buildPathElement);
            }
            Element goalElement = DOMUtils.getFirstChild(element, GOAL);
            if (goalElement != null) {
                result.goal = DOMUtils.getChildText(goalElement);
            }
            Element versionElement = DOMUtils.getFirstChild(element, MAVEN_VERSION);
            if (versionElement != null) {
                // Only the exact text "two" sets Maven 2. "one" or any other text sets false, and
                // a missing element keeps the default of true.
                result.usingMavenTwo = VERSION_TWO.equals(DOMUtils.getChildText(versionElement));
            }
        }
        
        return result;
    }

    public void setTargetClass(Class targetClass) {
        
    }
}
