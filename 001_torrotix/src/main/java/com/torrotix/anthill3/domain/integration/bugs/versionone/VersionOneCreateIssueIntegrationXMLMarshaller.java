/*
 * Persists a VersionOne create-issue integration as XML for storage. marshal adds text children
 * for team, theme, timebox and fixed-in-build to the parent's root element. unmarshal lets the
 * parent build the object, then copies each child's text into the matching field through the
 * class's field metadata.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionOneCreateIssueIntegrationXMLMarshaller
    extends CreateIssueIntegrationXMLMarshaller {
    
    /*--------- Constants  -----------*/

    private static final String TEAM = "team";

    private static final String THEME = "theme";

    private static final String TIMEBOX = "timebox";

    private static final String FIXED_IN_BUILD = "fixed-in-build";


    /*--------- Public Methods ------------*/

    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;

        VersionOneCreateIssueIntegration publisher = (VersionOneCreateIssueIntegration)obj;
        Element rootElement = super.marshal(obj, doc);
        // Children are appended after whatever the parent's root element already holds, in the
        // order team, theme, timebox, fixed-in-build.
        appendChildTextElement(rootElement, TEAM, publisher.getTeam());
        appendChildTextElement(rootElement, THEME, publisher.getTheme());
        appendChildTextElement(rootElement, TIMEBOX, publisher.getTimebox());
        appendChildTextElement(rootElement, FIXED_IN_BUILD, publisher.getFixedInBuild());
        result = rootElement;

        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        VersionOneCreateIssueIntegration result = null;
        // A null element yields null, and if the parent returns null no fields are injected.
        if (element != null) {
            result = (VersionOneCreateIssueIntegration) super.unmarshal(element);

            if (result != null) {
                // Field metadata is looked up by field name, which differs from the element name
                // for the fixed-in-build value: fixedInBuild versus fixed-in-build.
                ClassMetaData md = ClassMetaData.get(VersionOneCreateIssueIntegration.class);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("team");
                injectChildElementText(element, TEAM, result, fmd);

                fmd = md.getFieldMetaData("theme");
                injectChildElementText(element, THEME, result, fmd);

                fmd = md.getFieldMetaData("timebox");
                injectChildElementText(element, TIMEBOX, result, fmd);

				fmd = md.getFieldMetaData("fixedInBuild");
				injectChildElementText(element, FIXED_IN_BUILD, result, fmd);

            }
        }
        return result;
    }
    
}
