/*
 * Converts a ClearQuestRecordTypeMapping to and from a cq-record-type-config element. The element
 * has four text children: the record type and the status, name and description mappings. Writing
 * uses the shared text-element helper. Reading creates the instance through class metadata and
 * injects each child's text into its field by name.
 */
package com.torrotix.anthill3.domain.singleton.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearQuestRecordTypeMappingXMLMarshaller 
        extends AbstractXMLMarshaller<ClearQuestRecordTypeMapping> {
    /**
     * ClearQuest Record Type XML constants.
     */
    protected static final String CQ_RECORD_TYPE_CONFIG = "cq-record-type-config";
    private static final String RECORD_TYPE = "record-type";
    private static final String STATUS_MAPPING = "status-mapping";
    private static final String NAME_MAPPING = "name-mapping";
    private static final String DESCRIPTION_MAPPING = "description-mapping";

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(ClearQuestRecordTypeMapping clearQuestRecordTypeMapping, Document doc) 
            throws MarshallingException {
        Element result = null;

        // The element is created before the null check, so a null mapping still yields an empty
        // cq-record-type-config element rather than null. The AccuWork and Bugzilla marshallers
        // return null in that case.
        result = doc.createElement(CQ_RECORD_TYPE_CONFIG);
        if (clearQuestRecordTypeMapping != null) {
            
            this.appendChildTextElement(result, 
                    RECORD_TYPE, 
                    clearQuestRecordTypeMapping.getRecordType());
            
            this.appendChildTextElement(result, 
                    STATUS_MAPPING, 
                    clearQuestRecordTypeMapping.getStatusMapping());
            
            this.appendChildTextElement(result, 
                    NAME_MAPPING, 
                    clearQuestRecordTypeMapping.getNameMapping());
                
            this.appendChildTextElement(result, 
                    DESCRIPTION_MAPPING, 
                    clearQuestRecordTypeMapping.getDescriptionMapping());
        }

        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(Element)
     */
    @Override
    public ClearQuestRecordTypeMapping unmarshal(Element element) throws MarshallingException {
        ClearQuestRecordTypeMapping result = null;
        
        try {
            // A null element returns null without touching the class metadata.
            if (element != null) {
                ClassMetaData<ClearQuestRecordTypeMapping> cmd = ClassMetaData.get(
                        ClearQuestRecordTypeMapping.class);
                // The instance is built through the metadata instead of a constructor, and that
                // call may throw PersistenceException, which is wrapped below.
                result = cmd.createNewInstance();
                
                // Field names are plain strings that must match the fields of
                // ClearQuestRecordTypeMapping, so a rename there must be mirrored here.
                this.injectChildElementText(element, 
                        RECORD_TYPE,
                        result, 
                        cmd.getFieldMetaData("recordType"));

                this.injectChildElementText(element, 
                        STATUS_MAPPING,
                        result, 
                        cmd.getFieldMetaData("statusMapping"));
                
                this.injectChildElementText(element, 
                        NAME_MAPPING,
                        result, 
                        cmd.getFieldMetaData("nameMapping"));
                
                this.injectChildElementText(element, 
                        DESCRIPTION_MAPPING,
                        result, 
                        cmd.getFieldMetaData("descriptionMapping"));
            }
        }
        catch (PersistenceException e) {
            // Only PersistenceException is wrapped; anything else thrown in the block propagates
            // unchanged.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
