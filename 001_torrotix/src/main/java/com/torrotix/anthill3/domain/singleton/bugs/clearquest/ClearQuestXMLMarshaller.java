/*
 * Converts a ClearQuest configuration to and from a DOM element with child elements for
 * credentials, database settings, the issue URL and a list of record type mappings. marshal builds
 * the tree and stores the password encrypted with CryptStringUtil. unmarshal reads it back,
 * decrypts the password and writes each value through ClassMetaData field metadata by field name
 * rather than through setters. Each record type mapping is handed to
 * ClearQuestRecordTypeMappingXMLMarshaller in both directions. On reading, each mapping gets the
 * new ClearQuest as its owner, and the list is sorted by record type before it is stored.
 */
package com.torrotix.anthill3.domain.singleton.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearQuestXMLMarshaller 
    extends AbstractXMLMarshaller<ClearQuest> {
    /**
     * Tag names shared by marshal and unmarshal; changing one breaks reading of XML written before
     * the change.
     */
    private static final String CLEAR_QUEST = "clearquest";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String DATABASE_NAME = "database-name";
    private static final String DATABASE_SCHEMA = "database-schema";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String MAPPING_LIST = "mapping-list";

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object,
     *      org.w3c.dom.Document)
     */
    @Override
    public Element marshal(ClearQuest clearQuest, Document doc) 
            throws MarshallingException {

        // A null ClearQuest yields a null element, so callers must handle a null result.
        Element result = null;
        if (clearQuest != null) {
            result = doc.createElement(CLEAR_QUEST);

            // The user-name, password and password-script elements are always created, even when
            // empty, so a null value is written as an element with no content.
            Element userNameElement = doc.createElement(USER_NAME);
            if (clearQuest.getUsername() != null) {
                userNameElement.appendChild(doc.createCDATASection(clearQuest.getUsername()));
            }
            
            // The password is stored encrypted; unmarshal runs CryptStringUtil.decrypt on the same
            // text, so both sides must use the same scheme. Any encryption failure is rethrown as
            // a MarshallingException.
            Element passwordElement = doc.createElement(PASSWORD);
            if (clearQuest.getPassword() != null) {
                try {
                    passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(clearQuest.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
            if (clearQuest.getPasswordScript() != null) {
                passwordScriptElement.
                    appendChild(doc.createCDATASection(clearQuest.getPasswordScript()));
            }
            
            // Database name and schema are written as plain text nodes rather than CDATA sections,
            // and are passed to createTextNode without a null check.
            Element databaseNameElement = doc.createElement(DATABASE_NAME);
            databaseNameElement.appendChild(doc.createTextNode(clearQuest.getDatabaseName()));
            
            Element databaseSchemaElement = doc.createElement(DATABASE_SCHEMA);
            databaseSchemaElement.appendChild(doc.createTextNode(
                clearQuest.getDatabaseSchema()));
            
            // The issue URL element is only written when set, and it is appended before the other
            // children, so it appears first in the output.
            if (clearQuest.getServerIssueUrl() != null) {
                Element serverIssueUrlElement = doc.createElement(SERVER_ISSUE_URL);
                serverIssueUrlElement.appendChild(doc.createTextNode(clearQuest.getServerIssueUrl()));
                result.appendChild(serverIssueUrlElement);
            }
            
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(passwordScriptElement);
            result.appendChild(databaseNameElement);
            result.appendChild(databaseSchemaElement);
            
            // A new mapping marshaller is created for each mapping; each returned element is added
            // under mapping-list in array order. The array is not sorted here.
            ClearQuestRecordTypeMappingXMLMarshaller marshaller = null;
            Element mappingListElement = doc.createElement(MAPPING_LIST);
            ClearQuestRecordTypeMapping [] mappingArray = clearQuest.getRecordTypeMappingArray();
            for (int i = 0; i < mappingArray.length; i++) {
                Element moduleElement = null;
                marshaller = new ClearQuestRecordTypeMappingXMLMarshaller();
                moduleElement = marshaller.marshal(mappingArray[i], doc);
                mappingListElement.appendChild(moduleElement);
            }
            result.appendChild(mappingListElement);
        }
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public ClearQuest unmarshal(Element element) 
            throws MarshallingException {

        // A null element yields a null ClearQuest.
        ClearQuest result = null;
        Element childElement = null;
        
        // Field metadata is looked up by field name, so renaming a ClearQuest field without
        // updating the strings below makes that lookup fail inside the try block.
        ClassMetaData<ClearQuest> md = ClassMetaData.get(ClearQuest.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            result = new ClearQuest(false);
            
            try {
                // A missing child element leaves that field at the value the constructor gave it;
                // only the first matching child is read.
                childElement = DOMUtils.getFirstChild(element,USER_NAME);
                if (childElement != null) {
                    String userName = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("username");
                    fmd.injectValue(result, userName);
                }
                
                childElement = DOMUtils.getFirstChild(element,PASSWORD);
                if (childElement != null) {
                    // Decrypts the text that marshal encrypted; a decryption failure ends the
                    // whole unmarshal with a MarshallingException.
                    String password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }
                
                childElement = DOMUtils.getFirstChild(element,PASSWORD_SCRIPT);
                if (childElement != null) {
                    String passwordScript = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("passwordScript");
                    fmd.injectValue(result, passwordScript);
                }
                
                childElement = DOMUtils.getFirstChild(element,DATABASE_NAME);
                if (childElement != null) {
                    String databaseName = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("databaseName");
                    fmd.injectValue(result, databaseName);
                }
                
                childElement = DOMUtils.getFirstChild(element,DATABASE_SCHEMA);
                if (childElement != null) {
                    String databaseSchema = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("databaseSchema");
                    fmd.injectValue(result, databaseSchema);
                }
                
                childElement = DOMUtils.getFirstChild(element, SERVER_ISSUE_URL);
                if (childElement != null) {
                    String serverIssueUrl = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("serverIssueUrl");
                    fmd.injectValue(result, serverIssueUrl);
                }
                
                Element mappingListElement = DOMUtils.getFirstChild(element,MAPPING_LIST);
                
                if (mappingListElement != null) {
                    // Only children named cq-record-type-config are read; other elements under
                    // mapping-list are ignored.
                    List<Element> mappingList = DOMUtils.getChildElementList(mappingListElement,
                        "cq-record-type-config");
                    List<ClearQuestRecordTypeMapping> list = unmarshalRecordTypeMappings(
                        mappingList, result);
                    
                    // sort the record type mappings
                    sortRecordMappings(list);
                    
                    fmd = md.getFieldMetaData("cqRecordTypeMappings");
                    fmd.injectValue(result,list);
                }
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
    /**
     * Unmarshals each element in list order with one shared mapping marshaller and sets the given
     * ClearQuest as the owner of every mapping. An empty input list gives an empty, mutable list.
     */
    protected List<ClearQuestRecordTypeMapping> unmarshalRecordTypeMappings(
            List<Element> mappingList, ClearQuest clearQuest)
            throws MarshallingException {
        ClearQuestRecordTypeMappingXMLMarshaller marshaller = 
            new ClearQuestRecordTypeMappingXMLMarshaller();
        List<ClearQuestRecordTypeMapping> result = 
            new ArrayList<ClearQuestRecordTypeMapping>();
        
        for (int i = 0; i < mappingList.size(); i++) {
            Element mappingElement = mappingList.get(i);
            ClearQuestRecordTypeMapping mapping = marshaller.unmarshal(mappingElement);
            mapping.setOwner(clearQuest);
            result.add(mapping);
        }
        
        return result;
    }
    
    /**
     * Sorts the mappings by record type, ignoring case; a null record type sorts as empty.
     */
    protected void sortRecordMappings(
            List<ClearQuestRecordTypeMapping> recordMappingsList) {
        
        // Collections.sort is stable, so mappings with equal keys keep their document order. For
        // example, record types "defect", "Bug" and null sort as null (treated as ""), then "Bug",
        // then "defect".
        Collections.sort(recordMappingsList, new Comparator<ClearQuestRecordTypeMapping>() {
            public int compare(ClearQuestRecordTypeMapping mod0,
                    ClearQuestRecordTypeMapping mod1) {
                
                String mod0RecordType = (mod0.getRecordType() == null) ? "" : 
                    mod0.getRecordType();
                String mod1RecordType = (mod1.getRecordType() == null) ? "" : 
                    mod1.getRecordType();
                
                return mod0RecordType.compareToIgnoreCase(mod1RecordType);
            }
        });
    }
}
