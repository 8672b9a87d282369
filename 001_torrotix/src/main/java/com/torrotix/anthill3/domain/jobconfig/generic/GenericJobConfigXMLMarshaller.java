/*
 * Maps a GenericJobConfig to and from a DOM element. marshal writes only an empty
 * generic-job-config element, and unmarshal reads nothing from the element beyond checking that it
 * is non-null.
 */
package com.torrotix.anthill3.domain.jobconfig.generic;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenericJobConfigXMLMarshaller extends AbstractXMLMarshaller<GenericJobConfig> {

    private static final long serialVersionUID = 1L;
    private static final String MY_NAME = "generic-job-config";
    
    private static final Logger log = Logger.getLogger(GenericJobConfigXMLMarshaller.class);

    public Element marshal(GenericJobConfig job, Document doc) throws MarshallingException {
        Element result = null;

        result = doc.createElement(MY_NAME);

        return result;
    }
    
    public GenericJobConfig unmarshal(Element element) throws MarshallingException {
        GenericJobConfig result = null;

        // TODO Revisit this
        try {
            if (element != null) {
                // Any non-null element yields a GenericJobConfig built with isNew false, and a
                // null element gives null.
                result = new GenericJobConfig(false);
            }
        }
        // Rethrow runtime exceptions unwrapped.
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            // Checked exceptions are logged and wrapped in a MarshallingException that carries the
            // same message.
            log.error("Exception thrown while unmarshaling element: " + e.getMessage(), e);
            throw new MarshallingException("Exception thrown while unmarshaling element: " + e.getMessage(), e);
        }

        return result;
    }
    
}
