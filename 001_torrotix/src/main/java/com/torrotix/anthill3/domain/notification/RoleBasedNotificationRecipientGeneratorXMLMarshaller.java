/*
 * Converts a role-based recipient generator to and from a roles element holding one role-id child
 * per role. Marshalling writes each role's id as text; unmarshalling decodes each id, restores the
 * role through the role factory and places the resulting list into the new generator's roleList
 * field through persistence field metadata.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RoleBasedNotificationRecipientGeneratorXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String ROLES = "roles";
    private static final String ROLE_ID = "role-id";

    /**
     * Returns null, not an element, when given any object other than a role-based generator.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {

        Element result = null;

        if (obj instanceof RoleBasedNotificationRecipientGenerator) {
            RoleBasedNotificationRecipientGenerator fnrg =
                (RoleBasedNotificationRecipientGenerator) obj;

            //  <roles>
            //      <role-id>345</role-id>
            //      <role-id>346</role-id>
            //  </roles>
            result = doc.createElement(ROLES);

            Role[] roles = fnrg.getRoles();

            for (int r = 0; r < roles.length; r++) {
                Element roleElement = doc.createElement(ROLE_ID);
                roleElement.appendChild(doc.createTextNode(String.valueOf(roles[r].getId())));
                result.appendChild(roleElement);
            }
        }

        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {

        // Created with isNew false, the restoring constructor; if the element is null or not named
        // roles, this generator is returned with no roles.
        RoleBasedNotificationRecipientGenerator result = new RoleBasedNotificationRecipientGenerator(false);

        try {
            if (element != null && element.getTagName().equals(ROLES)) {
                Element[] roleElements = DOMUtils.getChildElementArray(element, ROLE_ID);

                // Convert the role-id elements into a list of roles
                List roleList = new LinkedList();
                for (int r = 0; r < roleElements.length; r++) {
                    // Long.decode also accepts hex and octal forms, so 0x10 yields 16; a malformed
                    // id raises NumberFormatException, which the catch below wraps.
                    Long roleId = Long.valueOf(Long.decode(DOMUtils.getChildText(roleElements[r])).longValue());
                    Role role = RoleFactory.getInstance().restore(roleId);
                    // Ids for which restore returns null are skipped rather than failing the load.
                    if (role != null) {
                        roleList.add(role);
                    }
                }

                ClassMetaData cmd = ClassMetaData.get(result.getClass());
                // The string must match the generator's field name exactly.
                FieldMetaData fmd = cmd.getFieldMetaData( "roleList" );

                // hack: inject roles into marshalled object now that they have been restored
                fmd.injectValue(result, roleList);
            }

            return result;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
