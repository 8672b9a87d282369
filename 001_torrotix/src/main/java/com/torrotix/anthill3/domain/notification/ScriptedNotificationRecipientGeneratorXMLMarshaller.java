/*
 * Stores a scripted recipient generator's script as a CDATA section inside a script element and
 * rebuilds the generator from that element. Unmarshalling reads the element's text and sets the
 * generator's script field by name through persistence field metadata.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The marshaller for scripted notifications.
 */
public class ScriptedNotificationRecipientGeneratorXMLMarshaller extends AbstractXMLMarshaller {

    private static final String SCRIPT = "script";

    public ScriptedNotificationRecipientGeneratorXMLMarshaller() {
        super();
    }

    /**
     * Other object types yield null. CDATA keeps characters such as < and & in the script literal
     * instead of escaping them.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;

        if (obj instanceof ScriptedNotificationRecipientGenerator) {
            ScriptedNotificationRecipientGenerator snrg =
                (ScriptedNotificationRecipientGenerator) obj;

            //  <script>function getLatestModificationUserName () {}</script>
            result = doc.createElement(SCRIPT);
            result.appendChild(doc.createCDATASection(snrg.getScript()));
        }

        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        ScriptedNotificationRecipientGenerator result =
            new ScriptedNotificationRecipientGenerator(false);

        try {
            // A null element or one with another tag leaves the restored generator with a null
            // script.
            if (element != null && element.getTagName().equals(SCRIPT)) {
                String script = DOMUtils.getChildText(element);
                ClassMetaData cmd = ClassMetaData.get(result.getClass());
                FieldMetaData fmd = cmd.getFieldMetaData( "script" );

                // hack: inject script into marshalled object now that it has been restored
                fmd.injectValue(result, script);
            }

            return result;
        }
        catch (Exception e) {
            // Any exception from reading the text or injecting the field is wrapped in a
            // MarshallingException.
            throw new MarshallingException(e);
        }
    }
}
