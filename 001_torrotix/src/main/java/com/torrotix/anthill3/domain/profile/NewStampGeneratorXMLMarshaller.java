package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Supports marshalling NewStampGenerators.
 */
public class NewStampGeneratorXMLMarshaller extends AbstractXMLMarshaller {

    /** Logger */
    private static final Logger log =
        Logger.getLogger(NewStampGeneratorXMLMarshaller.class);

    /** Name of the stamp-generator tag */
    public static final String STAMP_GENERATOR = "stamp-generator";
    
    /** Name of the token child tag */
    private static final String TOKEN = "token";
    
    

    /**
     * Marshal a target object.
     *
     * @param  o  Target object.
     * @param  doc  Parent DOM document.
     * @return  Returns the marshalled XML element.
     * @throws MarshallingException  if the object is malformed or another
     *     error occurs.
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        // Only the token is written, not the context script. Any object that is not a
        // NewStampGenerator returns null.
        Element result = null;
        if (o instanceof NewStampGenerator) {
            NewStampGenerator generator = (NewStampGenerator) o;
            result = doc.createElement(STAMP_GENERATOR);

            // token (value)
            String token = generator.getValue();
            if (token != null) {
                result.appendChild(
                        createTextElement(doc, TOKEN, token));
            }
        }
        return result;
    }

    /**
     * Unmarshal a DOM element.
     *
     * @param  element  XML element containing the marshalled object.
     * @return  Returns the unmarshalled object.
     * @throws MarshallingException  if the object is malformed or another
     *     error occurs.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        NewStampGenerator result = null;
        ClassMetaData md = ClassMetaData.get(NewStampGenerator.class);

        try {
            // A null element or a differently named tag returns null instead of throwing.
            if (element != null && element.getTagName().equals(STAMP_GENERATOR)) {
                result = new NewStampGenerator();

                // Blank or whitespace-only token text becomes null. The value is injected through
                // metadata rather than setValue, so the new object is not marked dirty.
                String value = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, TOKEN));
                md.injectFieldValue(result, "value", value);
            }

            return result;
        }
        catch (Exception e) {
            log.debug(e.getMessage(), e);
            throw new MarshallingException(e);
        }
    }
}
