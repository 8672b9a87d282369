/*
 * Converts a SingleSignOnAuthorizationRealm to and from a DOM "realm" element. The header name,
 * delimiter and mapping expression are written as text children, followed by a roleMappings list
 * in which each entry holds the SSO role name and the Anthill role id. unmarshal builds the realm
 * with false and assigns fields directly, so the setters' dirty marking is not triggered.
 */
package com.torrotix.anthill3.domain.authorization.sso;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SingleSignOnAuthorizationRealmXMLMarshaller
        extends AbstractXMLMarshaller<SingleSignOnAuthorizationRealm> {

    private static final long serialVersionUID = 1L;

    /**
     * Element names
     */
    private static final String AUTH_REALM = "realm";
    private static final String ROLE_HEADER_NAME = "roleHeaderName";
    private static final String ROLE_MAPPINGS = "roleMappings";
    private static final String ROLE_MAPPING = "roleMapping";
    private static final String SSO_ROLE = "role";
    private static final String ANTHILL_ROLE = "anthillRole";
    private static final String DELIMITER = "delimiter";
    /**
     * This element name is the one used in the marshalled XML for the mapping expression.
     */
    private static final String MAPPING_EXPRESSION = "mapping-expression";


    @Override
    public Element marshal(SingleSignOnAuthorizationRealm realm, Document doc) {
        // There is no null check, unlike unmarshal, so realm must be non-null.
        Element result = doc.createElement(AUTH_REALM);

        appendChildTextElement(result, ROLE_HEADER_NAME, realm.getRolesHeaderName());
        appendChildTextElement(result, DELIMITER, realm.getDelimiter());
        appendChildTextElement(result, MAPPING_EXPRESSION, realm.getMappingExpression());

        Element roleMappingsElement = doc.createElement(ROLE_MAPPINGS);
        for(SingleSignOnRoleMapping roleMapping : realm.getRoleMappings()) {
            Element roleMappingElement = doc.createElement(ROLE_MAPPING);
            appendChildTextElement(roleMappingElement, SSO_ROLE, roleMapping.getSingleSignOnRoleName());
            // Only the role id is stored. unmarshal turns it back into a handle that resolves
            // lazily.
            appendChildLongElement(roleMappingElement, ANTHILL_ROLE, roleMapping.getAnthillRoleId());
            roleMappingsElement.appendChild(roleMappingElement);
        }

        // The roleMappings element is appended even when the realm has no mappings.
        result.appendChild(roleMappingsElement);

        return result;
    }

    @Override
    public SingleSignOnAuthorizationRealm unmarshal(Element realmElem) throws MarshallingException {
        SingleSignOnAuthorizationRealm realm = null;

        if(realmElem != null) {
            realm = new SingleSignOnAuthorizationRealm(false);

            // The third argument is the value the new realm already holds: null for the header
            // name, "," for the delimiter and "" for the expression.
            realm.rolesHeaderName = readChildElementText(realmElem, ROLE_HEADER_NAME, realm.rolesHeaderName);
            realm.delimiter = readChildElementText(realmElem, DELIMITER, realm.delimiter);
            realm.mappingExpression = readChildElementText(realmElem, MAPPING_EXPRESSION, realm.mappingExpression);

            ArrayList<SingleSignOnRoleMapping> roleMappings = new ArrayList<SingleSignOnRoleMapping>();
            // A missing roleMappings element leaves the realm with an empty list rather than null.
            Element mappingListElement = DOMUtils.getFirstChild(realmElem, ROLE_MAPPINGS);
            if(mappingListElement != null) {
                Element[] mappingElements = DOMUtils.getChildElementArray(mappingListElement, ROLE_MAPPING);
                for(Element mappingElement : mappingElements) {
                    SingleSignOnRoleMapping mapping = new SingleSignOnRoleMapping();
                    Long ahpRoleId = readChildElementLong(mappingElement, ANTHILL_ROLE);
                    // Only a handle is created here. No Role is loaded until the mapping's
                    // getAnthillRole dereferences it.
                    mapping.anthillRoleHandle = newHandle(Role.class, ahpRoleId);
                    mapping.singleSignOnRoleName = readChildElementText(mappingElement, SSO_ROLE);
                    roleMappings.add(mapping);
                }
            }
            realm.roleMappings = roleMappings;
        }

        return realm;
    }

}
