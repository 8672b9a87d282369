/*
 * Reads the security requirements XML into a two-level map from secured class name to action name
 * to SecurityRequirements, and refuses to write it back. unmarshal walks each
 * security-requirement-configuration element. For each nested security-requirement it builds one
 * SecurityRequirement from the handle-class, handle-id and resource-action text, then wraps them
 * all in a secured SecurityRequirements. That one object is filed under every action listed in
 * required-action. Configurations for the same class share one inner map.
 */
package com.torrotix.anthill3.services.security;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class marshals XML data for the SecurityRequirementsService
 */
public class SecurityRequirementsServiceXMLMarshaller extends
        AbstractXMLMarshaller<Map<String, Map<String, SecurityRequirements>>> {
    
    private static final long serialVersionUID = 1L;

    private static final String SEC_REQS_CONFIGS = "security-requirement-configurations";
    private static final String SEC_REQS_CONFIG = "security-requirement-configuration";
    private static final String SECURED_CLASS = "secured-class";
    private static final String REQUIRED_ACTION = "required-action";
    private static final String SEC_REQS = "security-requirements";
    private static final String SEC_REQ = "security-requirement";
    private static final String HANDLE_CLASS = "handle-class";
    private static final String HANDLE_ID = "handle-id";
    private static final String RESOURCE_ACTION = "resource-action";

    @Override
    public Element marshal(Map<String, Map<String, SecurityRequirements>> o, Document doc)
            throws MarshallingException {
        throw new MarshallingException(
                "SecurityRequirementsServiceXMLMarshaller only supports the unmarshal process.");
    }

    public Map<String, Map<String, SecurityRequirements>> unmarshal(Element element)
            throws MarshallingException {
        Map<String, Map<String, SecurityRequirements>> configMap =
            new HashMap<String, Map<String, SecurityRequirements>>();
        
        // A null root, or a root with another tag name, is not an error: the empty map is
        // returned, and the service then finds no class secured.
        try {
            //<security-requirement-configurations>
            if (element != null && element.getTagName().equals(SEC_REQS_CONFIGS)) {
                
                //<security-requirement-configuration>
                Element confElements[] = DOMUtils.getChildElementArray(
                        element, SEC_REQS_CONFIG);
                
                for (int i=0; i<confElements.length; i++) {
                    //<secured-class>
                    Element securedClassElement = DOMUtils.getFirstChild(
                            confElements[i], SECURED_CLASS);
                    String securedClass = DOMUtils.getChildText(securedClassElement);
                    
                    // Put the requirements in the map
                    Map<String, SecurityRequirements> classMap = configMap.get(securedClass);
                    // A second configuration naming the same class adds to the existing inner map;
                    // if it lists an action already present, the later entry replaces the earlier
                    // one.
                    if (classMap == null) {
                        classMap = new HashMap<String, SecurityRequirements>();
                        configMap.put(securedClass, classMap);
                    }
                    
                    //<required-action>
                    Element requiredActionElement = DOMUtils.getFirstChild(
                            confElements[i], REQUIRED_ACTION);
                    String requiredActions = DOMUtils.getChildText(requiredActionElement);
    
                    //<security-requirements>
                    Element secReqsElement = DOMUtils.getFirstChild(
                            confElements[i], SEC_REQS);
                    
                    // <security-requirement>  Wrapped in an array for the securityRequirements object
                    Element secReqElements[] = DOMUtils.getChildElementArray(
                            secReqsElement, SEC_REQ);
                    // Array length equals the number of security-requirement children, so a
                    // configuration with none still yields a secured object holding an empty
                    // array.
                    SecurityRequirement[] requirements = new SecurityRequirement[secReqElements.length];
                    
                    for (int j = 0; j < secReqElements.length; j++) {
                        //<handle-class>
                        Element handleClassElement = DOMUtils.getFirstChild(
                                secReqElements[j], HANDLE_CLASS);
                        String handleClass = DOMUtils.getChildText(handleClassElement);
                        
                        //<handle-id>
                        Element handleIdElement = DOMUtils.getFirstChild(
                                secReqElements[j], HANDLE_ID);
                        // handle-id text must parse as a long; text such as 12a throws
                        // NumberFormatException, which the outer catch turns into a
                        // MarshallingException.
                        Long handleId = Long.valueOf(DOMUtils.getChildText(handleIdElement));
                        
                        //<resource-action>
                        Element resourceActionElement = DOMUtils.getFirstChild(
                                secReqElements[j], RESOURCE_ACTION);
                        String resourceAction = DOMUtils.getChildText(resourceActionElement);
                        
                        // The constructor declares ClassNotFoundException; like every other
                        // failure here, it aborts the whole read through the outer catch.
                        requirements[j] = new SecurityRequirement(handleClass, handleId, resourceAction);
                    }
                    // true marks this object as secured, so its requirements are evaluated instead
                    // of passing by default.
                    SecurityRequirements secRequirements = new SecurityRequirements(true, requirements);
                    
                    // Register the security requirements object under each comma-separated required action
                    StringTokenizer tokenizer = new StringTokenizer(requiredActions, ",", false);
                    // Tokens are not trimmed: read,write registers read and write, but read, write
                    // registers read and a key with a leading space; empty tokens between commas
                    // are skipped.
                    while (tokenizer.hasMoreTokens()) {
                        String requiredAction = tokenizer.nextToken();
                        // Every listed action maps to the same SecurityRequirements instance.
                        classMap.put(requiredAction, secRequirements);
                    }
                }
            }
            
            return configMap;
        }
        catch (Exception e) {
            // Any failure, from DOM access to number parsing, discards the partial map and
            // surfaces as one MarshallingException.
            throw new MarshallingException(e);
        }
    }
}
