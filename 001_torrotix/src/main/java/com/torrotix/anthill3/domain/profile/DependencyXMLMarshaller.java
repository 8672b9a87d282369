/*
 * Converts a Dependency to and from a "dependency" XML element. marshal writes stamp and label
 * values, five boolean flags and a map-list that holds, for each artifact set, its Handle, its
 * directories and its transitive flag. unmarshal reads the same layout back and assigns fields of
 * Dependency directly. It also accepts an older config-map text block, parsed into a
 * set-name-to-directory map kept in oldMap. Changing an element name breaks reading XML written
 * with the old one.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DependencyXMLMarshaller extends AbstractXMLMarshaller<Dependency> {
    
    
    /**
     * Serial version id
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Tag names shared by marshal and unmarshal; both sides must agree for a round trip.
     */
    private static final String DEPENDENCY = "dependency";
    
    private static final String STAMP_VALUE = "stamp-value";
    private static final String LABEL_VALUE = "label-value";
    
    /**
     * @deprecated by map list
     */
    private static final String CONFIG_MAP = "config-map";
    
    /**
     * A map-list holds one map-element per artifact set, each containing one artifact-set handle,
     * zero or more dir elements and one transitive flag.
     */
    private static final String MAP_LIST = "map-list";
    private static final String MAP_ELEMENT = "map-element";
    private static final String ARTIFACT_SET = "artifact-set";
    private static final String DIR = "dir";
    private static final String TRANSITIVE = "transitive";
    
    private static final String USE_EXISTING_ON_FAIL = "use-existing-on-fail";
    
    private static final String ALWAYS_FORCE = "always-force";
    private static final String CASCADE_FORCE = "cascade-force";
    private static final String USE_STAMP_ON_PUSH = "use-stamp-on-push";
    private static final String IGNORE_IF_NOT_FOUND = "ignore-if-not-found";

    
    
    
    
    
    /**
     * Returns null when the dependency has no dependent, so no element is produced for it.
     */
    public Element marshal(Dependency instance, Document doc)
            throws MarshallingException {
        Element result = null;
        
        if (instance.getDependent() != null) {
            Element dependencyElement = doc.createElement(DEPENDENCY);
            
            String[] stampValues = instance.getStampValues();
            appendChildTextArrayElement(dependencyElement, STAMP_VALUE, stampValues);
            String[] labelValues = instance.getLabelValues();
            appendChildTextArrayElement(dependencyElement, LABEL_VALUE, labelValues);
            
            // Flags are written with String.valueOf, giving "true" or "false", which
            // Boolean.valueOf reads back on unmarshal.
            Element failElement = doc.createElement(USE_EXISTING_ON_FAIL);
            failElement.appendChild(doc.createTextNode(String.valueOf(instance.isUsingExistingOnFail())));
            dependencyElement.appendChild(failElement);
            
            Element forceElement = doc.createElement(ALWAYS_FORCE);
            forceElement.appendChild(doc.createTextNode(String.valueOf(instance.isAlwaysForce())));
            dependencyElement.appendChild(forceElement);
            
            Element cascadeElement = doc.createElement(CASCADE_FORCE);
            cascadeElement.appendChild(doc.createTextNode(String.valueOf(instance.isCascadeForce())));
            dependencyElement.appendChild(cascadeElement);
            
            Element useStampOnPushElement = doc.createElement(USE_STAMP_ON_PUSH);
            useStampOnPushElement.appendChild(doc.createTextNode(String.valueOf(instance.isUsingStampOnPush())));
            dependencyElement.appendChild(useStampOnPushElement);
            
            // Written through the inherited boolean helper, unlike the four flags above, which are
            // built by hand.
            appendChildBooleanElement(dependencyElement, IGNORE_IF_NOT_FOUND, 
                    instance.isIgnoreIfNotFound());
            
            Element mapListElement = doc.createElement(MAP_LIST);
            CodestationCompatableArtifactSet[] sets = instance.getArtifactSets();
            for (int i = 0; i < sets.length; ++i) {
                CodestationCompatableArtifactSet set = sets[i];
                // Each artifact set must also be a Persistent, or this cast throws
                // ClassCastException; the set is stored by Handle, not by value.
                Handle setHandle = new Handle((Persistent) set);
                String[] dirs = instance.getSetDirs(set);
                boolean transitive = instance.isSetTransitive(set);
                
                Element mapElement = doc.createElement(MAP_ELEMENT);
                
                Element setElement = doc.createElement(ARTIFACT_SET);
                XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                setElement.appendChild(handleMarshaller.marshal(setHandle, doc));
                mapElement.appendChild(setElement);
                
                // Directories are written in array order, for example dirs {"lib", "ext"} gives
                // two dir elements, "lib" then "ext".
                for (int j = 0; j < dirs.length; ++j) {
                    Element dirElement = doc.createElement(DIR);
                    dirElement.appendChild(doc.createTextNode(dirs[j]));
                    mapElement.appendChild(dirElement);
                }
                
                // The transitive flag is always written, so XML produced here never relies on the
                // read-side default.
                Element transitiveElement = doc.createElement(TRANSITIVE);
                transitiveElement.appendChild(doc.createTextNode(String.valueOf(transitive)));
                mapElement.appendChild(transitiveElement);
                
                mapListElement.appendChild(mapElement);
            }
            dependencyElement.appendChild(mapListElement);

            result = dependencyElement;
        }
        
        return result;
    }
    
    
    public Dependency unmarshal(Element dependencyElement) throws MarshallingException {
        Dependency result = null;
        
        try {
            if (dependencyElement != null && 
                    dependencyElement.getTagName().equals(DEPENDENCY)) {
                result = new Dependency(false);
                
                // Each list of child values is copied into a String[] that is assigned directly to
                // the dependency's field.
                List<String> stampValues = DOMUtils.getChildElementValues(dependencyElement, STAMP_VALUE);
                result.stampValues = 
                    stampValues.toArray(new String[stampValues.size()]);
                
                List<String> labelValues = DOMUtils.getChildElementValues(dependencyElement, LABEL_VALUE);
                result.labelValues = 
                    labelValues.toArray(new String[labelValues.size()]);
                
                // These four flags are assigned only when their element is present, so older XML
                // that lacks one keeps the value set by the Dependency constructor.
                Element failElement = DOMUtils.getFirstChild(dependencyElement, USE_EXISTING_ON_FAIL);
                if (failElement != null) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, or null, yields false.
                    Boolean usingExistingOnFail = Boolean.valueOf(DOMUtils.getChildText(failElement));
                    result.usingExistingOnFail = usingExistingOnFail;
                }
                
                Element forceElement = DOMUtils.getFirstChild(dependencyElement, ALWAYS_FORCE);
                if (forceElement != null) {
                    Boolean alwaysForce = Boolean.valueOf(DOMUtils.getChildText(forceElement));
                    result.alwaysForce = alwaysForce;
                }
                
                Element cascadeElement = DOMUtils.getFirstChild(dependencyElement, CASCADE_FORCE);
                if (cascadeElement != null) {
                    Boolean cascadeForce = Boolean.valueOf(DOMUtils.getChildText(cascadeElement));
                    result.cascadeForce = cascadeForce;
                }
                
                Element useStampOnPushElement = DOMUtils.getFirstChild(dependencyElement, USE_STAMP_ON_PUSH);
                if (useStampOnPushElement != null) {
                    Boolean usingStampOnPush = Boolean.valueOf(DOMUtils.getChildText(useStampOnPushElement));
                    result.usingStampOnPush = usingStampOnPush;
                }
                
                // Unlike the flags above, this one is assigned even when its element is absent; in
                // that case Boolean.valueOf(null) gives false.
                result.ignoreIfNotFound = Boolean.valueOf(DOMUtils.getFirstChildText(dependencyElement, 
                        IGNORE_IF_NOT_FOUND));
                
                // The older format stores lines such as "Jars --> lib" and "Docs-->docs",
                // producing {Jars=lib, Docs=docs}; a line without exactly one "-->", or with a
                // blank side, is dropped, and a repeated set name keeps its last directory.
                Element configMapElement = DOMUtils.getFirstChild(dependencyElement, CONFIG_MAP);
                if (configMapElement != null) {
                    String configMapText = DOMUtils.getChildText(configMapElement);
                    if (configMapText != null) {
                        String[] configToDirArray = configMapText.split("\n");
                        
                        Map<String, String> configMap = new HashMap<String, String>();
                        String[] configpair = null;
                        for (int i = 0; i < configToDirArray.length; ++i) {
                            configpair = configToDirArray[i].split("-->");
                            if (configpair.length == 2) {
                                String setName = StringUtils.trimToNull(configpair[0]);
                                String dir = StringUtils.trimToNull(configpair[1]);
                                if ((setName != null) && (dir != null)) {
                                    configMap.put(setName, dir);
                                }
                            }
                        }
                        
                        // The older map is kept keyed by set name in oldMap, separate from the
                        // handle-keyed configMap built below.
                        result.oldMap = configMap;
                    }
                }
                
                // Without a map-list element, configMap is left as the constructor set it.
                Element mapListElement = DOMUtils.getFirstChild(dependencyElement, MAP_LIST);
                if (mapListElement != null) {
                    Map<Handle, Dependency.ConfigMappingElement> configMap = new HashMap<Handle, Dependency.ConfigMappingElement>();
                    Element[] mapElements = DOMUtils.getChildElementArray(mapListElement, MAP_ELEMENT);
                    for (int i = 0; i < mapElements.length; ++i) {
                        Element mapElement = mapElements[i];
                        
                        Element setElement = DOMUtils.getFirstChild(mapElement, ARTIFACT_SET);
                        // The set's handle is read from a child named "handle"; a map-element
                        // without that structure passes null or a different element to the Handle
                        // marshaller.
                        Element handleElement = DOMUtils.getFirstChild(setElement, "handle");
                        XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
                        Handle setHandle = handleMarshaller.unmarshal(handleElement);
                        
                        Element[] dirElements = DOMUtils.getChildElementArray(mapElement, DIR);
                        String[] dirs = new String[dirElements.length];
                        for (int j = 0; j < dirElements.length; ++j) {
                            dirs[j] = DOMUtils.getChildText(dirElements[j]);
                        }
                        
                        // Defaults to true when the transitive element is missing, so older
                        // mappings are treated as transitive.
                        boolean transitive = true;
                        Element transitiveElement = DOMUtils.getFirstChild(mapElement, TRANSITIVE);
                        if (transitiveElement != null) {
                            transitive = Boolean.valueOf(DOMUtils.getChildText(transitiveElement));
                        }
                        
                        // Entries are keyed by set Handle, and the same Handle is also stored
                        // inside the mapping element.
                        configMap.put(setHandle, new Dependency.ConfigMappingElement(setHandle, dirs, transitive));
                    }
                    
                    result.configMap = configMap;
                }
            }
            
            // Returns null for a null element or one whose tag is not "dependency".
            return result;
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; only checked exceptions are wrapped in
            // MarshallingException below.
            throw e;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
