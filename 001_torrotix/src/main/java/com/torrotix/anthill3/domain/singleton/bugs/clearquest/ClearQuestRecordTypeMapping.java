package com.torrotix.anthill3.domain.singleton.bugs.clearquest;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * One record type mapping owned by a ClearQuest instance. Each setter compares with
 * StringUtils.equals, which treats two nulls as equal. So storing an unchanged value, null
 * included, never marks the mapping dirty.
 */
public class ClearQuestRecordTypeMapping 
        extends AbstractPersistentDependent implements Serializable {

    /**
     * Clearquest record type.
     */
    private String recordType = null;
    
    /**
     * Status to bug state mapping.
     */
    private String statusMapping = null;
    
    /**
     * Bug name to cq record type name mapping.
     */
    private String nameMapping = null;
    
    /**
     * Bug description to cq record description mapping.
     */
    private String descriptionMapping = null;
    
    /**
     * @return the recordType
     */
    public String getRecordType() {
        return this.recordType;
    }
    
    /**
     * @param newRecordType the recordType to set
     */
    public void setRecordType(String newRecordType) {
        if (!StringUtils.equals(this.recordType, newRecordType)) {
            this.setDirty();
            this.recordType = newRecordType;
        }
    }
    
    /**
     * @return the statusMapping
     */
    public String getStatusMapping() {
        return this.statusMapping;
    }
    
    /**
     * @param newStatusMapping the statusMapping to set
     */
    public void setStatusMapping(String newStatusMapping) {
        if (!StringUtils.equals(this.statusMapping, newStatusMapping)) {
            this.setDirty();
            this.statusMapping = newStatusMapping;
        }
    }
    
    /**
     * @return the nameMapping
     */
    public String getNameMapping() {
        return this.nameMapping;
    }
    
    /**
     * @param newNameMapping the nameMapping to set
     */
    public void setNameMapping(String newNameMapping) {
        if (!StringUtils.equals(this.nameMapping, newNameMapping)) {
            this.setDirty();
            this.nameMapping = newNameMapping;
        }
    }
    
    /**
     * @return the descriptionMapping
     */
    public String getDescriptionMapping() {
        return this.descriptionMapping;
    }
    
    /**
     * @param newDescriptionMapping the descriptionMapping to set
     */
    public void setDescriptionMapping(String newDescriptionMapping) {
        if (!StringUtils.equals(this.descriptionMapping, newDescriptionMapping)) {
            this.setDirty();
            this.descriptionMapping = newDescriptionMapping;
        }
    }
}
