/*
 * Converts an LDAPAuthorizationRealm to and from a DOM "realm" element. marshal writes the role
 * lookup settings as text and boolean child elements, then a roleMappings list in which each
 * roleMapping holds an LDAP role name and an Anthill role id. unmarshal reads the same element
 * names back into a realm built with false and rebuilds each mapping's role as a handle from the
 * stored id. Both directions use the same name constants, so renaming one changes the XML format
 * for reading and writing alike.
 */
package com.torrotix.anthill3.domain.authorization.ldap;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LDAPAuthorizationRealmXMLMarshaller 
extends AbstractXMLMarshaller<LDAPAuthorizationRealm> {
    private static final long serialVersionUID = 1L;

    /**
     * Element names
     */
    private static final String AUTH_REALM = "realm";
    private static final String LDAP_ROLE_ATTR = "roleAttribute";
    private static final String LDAP_ROLE_ATTR_RECURSION = "roleAttributeRecursion";
    private static final String LDAP_ROLE_NAME = "roleName";
    private static final String LDAP_ROLE_BASE = "roleBase";
    private static final String LDAP_ROLE_SEARCH_SUBTREE = "roleSearchSubtree";
    private static final String LDAP_RECURSIVE_GROUP_SEARCH = "isRecursiveGroupSearch";
    private static final String LDAP_ROLE_SEARCH = "roleSearch";
    private static final String ROLE_MAPPINGS = "roleMappings";
    private static final String ROLE_MAPPING = "roleMapping";
    private static final String LDAP_ROLE = "ldapRole";
    private static final String ANTHILL_ROLE = "anthillRole";
    
    private static final Logger log = Logger.getLogger(
            LDAPAuthorizationRealmXMLMarshaller.class.getName());
    
    /**
     * The parameter is already typed as LDAPAuthorizationRealm, so the instanceof test fails only
     * for a null realm. In that case null is returned and doc is left untouched.
     */
    public Element marshal(LDAPAuthorizationRealm realm, Document doc) {
        
        Element result = null;
        LDAPAuthorizationRealm ldapRealm = null;
        
        if (realm instanceof LDAPAuthorizationRealm) {
            
            ldapRealm = realm;
            
            result = doc.createElement(AUTH_REALM);
            
            appendChildTextElement(result, LDAP_ROLE_ATTR, ldapRealm.getRoleAttribute());
            appendChildBooleanElement(result, LDAP_ROLE_ATTR_RECURSION, ldapRealm.isUsingRoleAttributeRecursion());
            appendChildTextElement(result, LDAP_ROLE_NAME, ldapRealm.getRoleName());
            appendChildTextElement(result, LDAP_ROLE_BASE, ldapRealm.getRoleBase());
            appendChildBooleanElement(result, LDAP_ROLE_SEARCH_SUBTREE, ldapRealm.getRoleSearchSubtree());
            appendChildBooleanElement(result, LDAP_RECURSIVE_GROUP_SEARCH, ldapRealm.isRecursiveGroupSearch());
            appendChildTextElement(result, LDAP_ROLE_SEARCH, ldapRealm.getRoleSearch());
            
            Element ldapRoleMappings = doc.createElement(ROLE_MAPPINGS);
            // Each element is cast to LDAPRoleMapping, so the realm's mapping collection must hold
            // only that type. Anything else throws ClassCastException partway through building the
            // element.
            for (Object element : ldapRealm.getRoleMappings()) {
                LDAPRoleMapping roleMapping = (LDAPRoleMapping) element;
                
                Element ldapRoleMapping = doc.createElement(ROLE_MAPPING);
                appendChildTextElement(ldapRoleMapping, LDAP_ROLE, roleMapping.getLDAPRoleName());
                // Only the role id is written, not the role name. Reading it back therefore needs
                // a Role with that id to exist before the mapping can resolve.
                appendChildLongElement(ldapRoleMapping, ANTHILL_ROLE, roleMapping.getAnthillRoleId());
                ldapRoleMappings.appendChild(ldapRoleMapping);
            }
            
            // The roleMappings element is appended even when there are no mappings, so an empty
            // list is written as an empty element rather than left out.
            result.appendChild(ldapRoleMappings);
        }
        
        return result;
    }

    /**
     * Returns null when given a null element, which mirrors marshal's null result for a null
     * realm.
     */
    public LDAPAuthorizationRealm unmarshal(Element realmElem) 
            throws MarshallingException {
        LDAPAuthorizationRealm realm = null;
        
        if (realmElem != null) {
            realm = new LDAPAuthorizationRealm(false);
            
            // Fields are assigned directly rather than through setters. This relies on sharing a
            // package with LDAPAuthorizationRealm.
            realm.roleAttribute = readChildElementText(realmElem, LDAP_ROLE_ATTR);
            realm.roleAttributeRecursion = readChildElementBoolean(realmElem, LDAP_ROLE_ATTR_RECURSION);
            realm.roleName = readChildElementText(realmElem, LDAP_ROLE_NAME);
            realm.roleBase = readChildElementText(realmElem, LDAP_ROLE_BASE);
            realm.roleSearchSubtree = readChildElementBoolean(realmElem, LDAP_ROLE_SEARCH_SUBTREE);
            realm.isRecursiveGroupSearch = readChildElementBoolean(realmElem, LDAP_RECURSIVE_GROUP_SEARCH);
            realm.roleSearch = readChildElementText(realmElem, LDAP_ROLE_SEARCH);
            
            ArrayList<LDAPRoleMapping> roleMappings = new ArrayList<LDAPRoleMapping>();
            // If the roleMappings element is missing, the realm gets an empty list rather than
            // null.
            Element childElement = DOMUtils.getFirstChild(realmElem, ROLE_MAPPINGS);
            if (childElement != null) {
                Element[] roleMappingElems = DOMUtils.getChildElementArray(childElement, ROLE_MAPPING);
                for (Element amElem : roleMappingElems) {
                    LDAPRoleMapping roleMapping = new LDAPRoleMapping();
                    // Only a handle is built from the stored id. LDAPRoleMapping dereferences it
                    // lazily on the first getAnthillRole or getAnthillRoleName call, so no Role is
                    // loaded while unmarshalling.
                    roleMapping.anthillRoleHandle = newHandle(Role.class, readChildElementLong(amElem, ANTHILL_ROLE));
                    roleMapping.ldapRoleName = readChildElementText(amElem, LDAP_ROLE);
                    roleMappings.add(roleMapping);
                }
            }
            realm.roleMappings = roleMappings;
        }
        
        return realm;
    }
}
