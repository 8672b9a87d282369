/*
 * Converts an AnthillLicense to and from XML. marshal writes an anthill-license element holding a
 * license child whose text is a CDATA section. unmarshal reads that license child back into a new
 * AnthillLicense. Both methods rely on this element shape, named by the two constants.
 */
package com.torrotix.anthill3.domain.license;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AnthillLicenseXMLMarshaller extends AbstractXMLMarshaller {
    
    private static final String ANTHILL_LICENSE = "anthill-license";
    private static final String LICENSE = "license";

    public AnthillLicenseXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(Object, Document)
     */
    public Element marshal(Object o, Document doc)
        throws MarshallingException {
        Element result = null;
        
        // Any object that is not an AnthillLicense, including null, yields a null element rather
        // than an exception.
        if (o instanceof AnthillLicense) {
            AnthillLicense license = (AnthillLicense) o;
            
            result = doc.createElement(ANTHILL_LICENSE);
            
            Element licenseElement = doc.createElement(LICENSE);
            // Because the text is written as CDATA, characters such as < and & need no entity
            // escaping in the output.
            licenseElement.appendChild(doc.createCDATASection(license.getLicense()));
            result.appendChild(licenseElement);
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(Element)
     */
    public Object unmarshal(Element element)
        throws MarshallingException {
        AnthillLicense result = null;
        
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(AnthillLicense.class);
        FieldMetaData fmd = null;
        
        // A null element gives a null result. Any other element yields a license object, even when
        // its license child is missing or blank.
        if (element != null) {
            result = new AnthillLicense(false);
            
            childElement = DOMUtils.getFirstChild(element, LICENSE);
            
            if (childElement != null) {
                String license = DOMUtils.getChildText(childElement);
                
                // Empty or whitespace-only text is skipped, leaving the license field unset.
                // Non-blank text is stored as read, without trimming.
                if (license != null && license.trim().length() > 0) {
                    // The text is written into the licenseStr field through the field metadata
                    // looked up from ClassMetaData.
                    fmd = md.getFieldMetaData("licenseStr");
                    fmd.injectValue(result, license);
                    
                    // validated for its side effects on the license object
                    result.isLicenseValid();
                }
            }
        }
        
        return result;
    }
}
