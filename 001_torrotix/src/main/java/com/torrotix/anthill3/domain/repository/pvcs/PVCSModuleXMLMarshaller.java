/*
 * Converts a PVCSModule to and from a "pvcs-project-config" element, with a CDATA child for each
 * of the four text settings and a plain text child for the promotion flag. marshal leaves out any
 * text child whose value is null, and unmarshal keeps the constructor default for any child that
 * is absent. unmarshal writes each field through the PVCSModule class metadata by field name
 * instead of calling the setters.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PVCSModuleXMLMarshaller
    extends AbstractXMLMarshaller {

    private static final String PVCS_PROJECT_CONFIG = "pvcs-project-config";
    private static final String PROJECT = "project";
    private static final String BASE_PATH = "base-path";
    private static final String BRANCH = "branch";
    private static final String LABEL = "label";
    private static final String IS_PROMOTION_GROUP = "is-promotion-group";
    
    public PVCSModuleXMLMarshaller() {
        super();
    }

    /**
     * Returns null for null, and for any object that is not a PVCSModule.
     */
    public Element marshal(Object o, Document doc) {
        Element result = null;
        PVCSModule pvcsProjectConfig = null;
        
        if (o != null && o instanceof PVCSModule) {
            pvcsProjectConfig = (PVCSModule) o;
            
            result = doc.createElement(PVCS_PROJECT_CONFIG);
            
            // The element is created for every value but appended only when the value is non-null.
            // A null project therefore produces no "project" child, and reading it back yields the
            // default "/".
            Element moduleElement = doc.createElement(PROJECT);
            if (pvcsProjectConfig.getProject() != null) {
                moduleElement.appendChild(
                    doc.createCDATASection(pvcsProjectConfig.getProject()));
                result.appendChild(moduleElement);
            }

            Element basePathElement = doc.createElement(BASE_PATH);
            if (pvcsProjectConfig.getBasePath() != null) {
                basePathElement.appendChild(
                    doc.createCDATASection(pvcsProjectConfig.getBasePath()));
                result.appendChild(basePathElement);
            }

            Element branchElement = doc.createElement(BRANCH);
            if (pvcsProjectConfig.getBranch() != null) {
                branchElement.appendChild(
                    doc.createCDATASection(pvcsProjectConfig.getBranch()));
                result.appendChild(branchElement);
            }
            
            Element labelElement = doc.createElement(LABEL);
            if (pvcsProjectConfig.getLabel() != null) {
                labelElement.appendChild(
                    doc.createCDATASection(pvcsProjectConfig.getLabel()));
                result.appendChild(labelElement);
            }
            
            // The flag is always written, as "true" or "false", because a boolean cannot be null.
            Element promotionGroupElement = doc.createElement(IS_PROMOTION_GROUP);
            promotionGroupElement.appendChild(
                doc.createTextNode(
                    String.valueOf(pvcsProjectConfig.getIsPromotionGroup())));
            result.appendChild(promotionGroupElement);
        }
        return result;
    }

    public Object unmarshal(Element element) {
        PVCSModule result = null;
        Element childElement;
        String project = null;
        String basePath = null;
        String branch = null;
        String label = null;
        Boolean isPromotionGroup = null;
        
        // The names passed to getFieldMetaData must match the private field names declared in
        // PVCSModule, such as "isPromotionGroup" rather than the setter name.
        ClassMetaData cmd = ClassMetaData.get(PVCSModule.class);
        FieldMetaData fmd = null;
        
        try {
            // A null element returns null. Otherwise a new module starts from its defaults, and
            // each child that is present overrides one field.
            if (element != null) {
                result = new PVCSModule();
                
                childElement = DOMUtils.getFirstChild(element, PROJECT);
                if (childElement != null) {
                    project = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("project");
                    fmd.injectValue(result, project);
                }
                
                childElement = DOMUtils.getFirstChild(element, BASE_PATH);
                if (childElement != null) {
                    basePath = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("basePath");
                    fmd.injectValue(result, basePath);
                }
                
                childElement = DOMUtils.getFirstChild(element, BRANCH);
                if (childElement != null) {
                    branch = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("branch");
                    fmd.injectValue(result, branch);
                }
                
                childElement = DOMUtils.getFirstChild(element, LABEL);
                if (childElement != null) {
                    label = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("label");
                    fmd.injectValue(result, label);
                }
                
                childElement = DOMUtils.getFirstChild(element, IS_PROMOTION_GROUP);
                if (childElement != null) {
                    // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or
                    // empty text reads as false.
                    isPromotionGroup = 
                        Boolean.valueOf(DOMUtils.getChildText(childElement));
                    fmd = cmd.getFieldMetaData("isPromotionGroup");
                    fmd.injectValue(result, isPromotionGroup);
                }
            }
        }
        catch (Exception e) {
            // Any exception is printed and not rethrown, so the caller receives the module with
            // whatever fields were set before the failure.
            e.printStackTrace();
        }

        return result;
    }
}
