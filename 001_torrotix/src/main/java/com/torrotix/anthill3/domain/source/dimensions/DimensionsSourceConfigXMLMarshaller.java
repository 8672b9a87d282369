/*
 * Converts a DimensionsSourceConfig to and from a DOM element named source-config. marshal writes
 * the class name as an attribute and lets the inherited appendCommonElements add the shared source
 * fields. It then appends one CDATA child for each non-null field: workset name, baseline name,
 * part name, template id and product id. unmarshal reverses this by building an empty config,
 * letting injectCommonElements restore the shared fields, then injecting each specific child's
 * text through the class metadata by field name. The element names here and the field-name strings
 * in unmarshal must stay in step with each other and with DimensionsSourceConfig.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DimensionsSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
    
    /**
     * Tag and attribute names are shared by marshal and unmarshal, so changing one breaks reading
     * of XML already written under the old name.
     */
    private static final String DIMENSIONS_SOURCE_CONFIG = "source-config";
    private static final String CLASS = "class";
    private static final String WORKSET_NAME = "workset-name";
    private static final String BASELINE_NAME = "baseline-name";
    private static final String PART_NAME = "part-name";
    private static final String TEMPLATE_ID = "template-id";
    private static final String PRODUCT_ID = "product-id";
    
    
    /**
     * Extracts the contents of the dimensions source config into an XML element.
     * 
     * @param  o    dimensions source config to translate
     * @param  doc  XML Document used to create the elements
     * @return      XML representation of the dimensions source config
     * @throws MarshallingException
     */
    public Element marshal(Object o, Document doc) 
            throws MarshallingException {
        Element result = null;
        DimensionsSourceConfig source = null;

        // A null config yields a null element rather than an exception, while a non-null object
        // that is not a DimensionsSourceConfig fails at the cast with an unwrapped
        // ClassCastException.
        if (o != null) {
            source = (DimensionsSourceConfig) o;
            result = doc.createElement(DIMENSIONS_SOURCE_CONFIG);
            
            // The runtime class is recorded, so a subclass instance is written under its own class
            // name.
            result.setAttribute(CLASS, source.getClass().getName());

            // Common elements are appended first, so they come before the specific children in the
            // output.
            appendCommonElements(result, source);

            // The element is created up front but attached only when the value is non-null, so a
            // null workset name leaves no workset-name child, which unmarshal treats as absent.
            Element worksetNameElement = doc.createElement(WORKSET_NAME);

            if (source.getWorksetName() != null) {
            	// CDATA keeps characters such as < and & in the value from needing escapes.
            	worksetNameElement.appendChild(doc.createCDATASection(source.getWorksetName()));
                result.appendChild(worksetNameElement);
            }

            Element baselineNameElement = doc.createElement(BASELINE_NAME);

            if (source.getBaselineName() != null) {
            	baselineNameElement.appendChild(doc.createCDATASection(source.getBaselineName()));
                result.appendChild(baselineNameElement);
            }

            Element partNameElement = doc.createElement(PART_NAME);

            if (source.getPartName() != null) {
            	partNameElement.appendChild(doc.createCDATASection(source.getPartName()));
                result.appendChild(partNameElement);
            }

            Element templateIdElement = doc.createElement(TEMPLATE_ID);

            if (source.getTemplateId() != null) {
            	templateIdElement.appendChild(doc.createCDATASection(source.getTemplateId()));
                result.appendChild(templateIdElement);
            }

            Element productIdElement = doc.createElement(PRODUCT_ID);

            if (source.getProductId() != null) {
            	productIdElement.appendChild(doc.createCDATASection(source.getProductId()));
                result.appendChild(productIdElement);
            }
        }
        return result;
    }

    /**
     * Pulls apart the XML and creates the dimensions source config.
     * 
     * @param  element  XML representation of the dimensions source config
     * @return          Dimensions source config created
     * @throws MarshallingException
     */
    public Object unmarshal(Element element) 
            throws MarshallingException {
        DimensionsSourceConfig result = null;
        
        // Field metadata sets values by field name, so the strings injected below must match field
        // names declared in DimensionsSourceConfig.
        ClassMetaData md = ClassMetaData.get(DimensionsSourceConfig.class);
        FieldMetaData fmd = null;

        try {
            if (element != null) {
            	// Fields that are missing from the XML keep whatever value this constructor leaves
            	// them with.
            	result = new DimensionsSourceConfig(false);
                
                injectCommonElements(element, result, md);
                
                // Only the first workset-name child is read and any later duplicates are ignored.
                // A missing child or null text leaves the field untouched.
                Element worksetNameElement = DOMUtils.getFirstChild(element, WORKSET_NAME);
                if (worksetNameElement != null) {
                    String worksetName = DOMUtils.getChildText(worksetNameElement);

                    if (worksetName != null) {
                        fmd = md.getFieldMetaData("worksetName");
                        fmd.injectValue(result, worksetName);
                    }
                }

                Element baselineNameElement = DOMUtils.getFirstChild(element, BASELINE_NAME);
                if (baselineNameElement != null) {
                    String baselineName = DOMUtils.getChildText(baselineNameElement);

                    if (baselineName != null) {
                        fmd = md.getFieldMetaData("baselineName");
                        fmd.injectValue(result, baselineName);
                    }
                }

                Element partNameElement = DOMUtils.getFirstChild(element, PART_NAME);
                if (partNameElement != null) {
                    String partName = DOMUtils.getChildText(partNameElement);

                    if (partName != null) {
                        fmd = md.getFieldMetaData("partName");
                        fmd.injectValue(result, partName);
                    }
                }

                Element templateIdElement = DOMUtils.getFirstChild(element, TEMPLATE_ID);
                if (templateIdElement != null) {
                    String templateId = DOMUtils.getChildText(templateIdElement);

                    if (templateId != null) {
                        fmd = md.getFieldMetaData("templateId");
                        fmd.injectValue(result, templateId);
                    }
                }

                Element productIdElement = DOMUtils.getFirstChild(element, PRODUCT_ID);
                if (productIdElement != null) {
                    String productId = DOMUtils.getChildText(productIdElement);

                    if (productId != null) {
                        fmd = md.getFieldMetaData("productId");
                        fmd.injectValue(result, productId);
                    }
                }
            }
        } 
        catch (Exception e) {
            // Any failure while injecting, including one from the metadata lookup, surfaces as a
            // MarshallingException that wraps the cause.
            throw new MarshallingException(e);
        }
        return result;
    }
}
