package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;

public abstract class AbstractMarshallingStrategy implements MarshallingStrategy {
    /**
     * A class counts as marshallable when the factory returns a marshaller without throwing. Null
     * and any exception give false.
     */
    protected boolean isMarshallable(Class klass) {
        if (klass == null) {
            return false;
        }
        try {
            // See if there's a marshaller for this class
            XMLMarshallerFactory.getInstance().getXMLMarshaller(klass);
            // If the above doesn't throw an exception, then this class
            // is marshallable
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
