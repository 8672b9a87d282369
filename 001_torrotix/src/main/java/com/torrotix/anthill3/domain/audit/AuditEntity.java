package com.torrotix.anthill3.domain.audit;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One audited entity inside a transaction: the owning entity's name and id, its deleted flag and
 * the fields that changed. Equality and hash code use the id once one is assigned and object
 * identity before that.
 */
public class AuditEntity implements Serializable {

    // Attributes ////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    /**
     * Parent reference.
     */
    protected AuditTransaction auditTrx = null;

    /**
     * Database fields.
     */
    protected Long id = null;
    protected String entityName = null;
    protected Long entityId = null;
    protected Long parentEntityId = null;
    protected boolean isEntityDeleted = false;
    protected List<AuditField> auditFieldList = new ArrayList<AuditField>();

    /**
     * Other fields.
     */
    protected boolean isNew = true;


    // Constructors //////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    protected AuditEntity(boolean isNew) {
        super();
        this.isNew = isNew;
    }

    /**
     * Constructor.
     * @param entityName the entity name.
     * @param entityId the entity ID.
     * @param isEntityDeleted true if the entity is deleted. False otherwise.
     */
    protected AuditEntity(String entityName, Long entityId, boolean isEntityDeleted) {
        super();
        this.isNew = true;
        this.entityName = entityName;
        this.entityId = entityId;
        this.isEntityDeleted = isEntityDeleted;
    }


    // Public ////////////////////////////////////////////////////////////////////

    /**
     * Get the parent transaction.
     * @return the parent transaction or null.
     */
    public AuditTransaction getParent() {
        return auditTrx;
    }

    /**
     * Get the object ID.
     * @return the object ID.
     */
    public Long getId() {
        return id;
    }

    /**
     * Get the entity ID.
     * @return the entity ID.
     */
    public Long getEntityId() {
        return entityId;
    }

    /**
     * Set the entity ID.
     */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * Get the entity name.
     * @return the entity name.
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Set the entity name.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Test if the entity is deleted.
     * @return true if the entity is deleted, false otherwise.
     */
    public boolean isEntityDeleted() {
        return isEntityDeleted;
    }

    /**
     * Test if the entity is created.
     * @return true if the entity is created, false otherwise.
     */
    public boolean isEntityCreated() {


        // A deleted entity never counts as created, even though it carries no fields.
        if (isEntityDeleted()) {
            return false;
        }

        // An entity counts as created when no field has an old value, where null and empty count
        // the same. An entity with no fields at all also counts as created. For example, name null
        // -> "a" is created, but name "a" -> "b" is modified.
        boolean created = true;
        for (int i = 0; i < auditFieldList.size(); i++) {
            AuditField field = auditFieldList.get(i);

            if (field.getOldValue() == null || field.getOldValue().length() == 0) {
                // This field is expected to be NULL when the entity is newly created.
                continue;
            }
            else {
                created = false;
                break;
            }
        }

        return created;
    }


    /**
     * Get a brief summary.
     * @return a brief summary.
     */
    public String getBriefSummary() {
        StringBuilder summary = new StringBuilder();

        if (isEntityDeleted()) {
            summary.append("Deleted ");
        }
        else if (isEntityCreated()) {
            summary.append("Created ");
        }
        else {
            summary.append("Modified ");
        }

        summary.append(getEntityName());

        // Created entities are summarised without their id. For example, "Modified Project with id
        // = '12'" but only "Created Project".
        if (!isEntityCreated() && getEntityId() != null) {
            summary.append(" with id = '");
            summary.append(getEntityId());
            summary.append("'");
        }

        return summary.toString();
    }

    /**
     * Set that the entity is deleted.
     * @param isEntityDeleted true if the entity is deleted, false otherwise.
     */
    public void setEntityDeleted(boolean isEntityDeleted) {
        this.isEntityDeleted = isEntityDeleted;
    }

    /**
     * Test if a field exists.
     * @param fieldName the field name.
     * @return true if the field exists, false otherwise.
     */
    public boolean hasField(String fieldName) {
        boolean hasField = false;

        for (int i = 0; i < auditFieldList.size(); i++) {
            AuditField field = auditFieldList.get(i);
            String auditFieldName = field.getFieldName();
            // fieldName must not be null, or this throws NullPointerException. The loop stops at
            // the first match.
            if (fieldName.equals(auditFieldName)) {
                hasField = true;
                break;
            }
        }

        return hasField;
    }

    /**
     * Get the audit field list.
     * @return the audit field list.
     */
    public List<AuditField> getAuditFieldList() {
        return Collections.unmodifiableList(auditFieldList);
    }

    /**
     * Get the isNew flag.
     * @return the isNew flag.
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Evaluates equality of this AuditEntity to the specified object.
     * @param o the other object.
     * @return true if this is equal to the other object; false otherwise.
     */
    public boolean equals(Object o) {
        boolean result = true;

        if (o == null || !this.getClass().equals(o.getClass())) {
            result = false;
        }
        else {
            // Before an id is assigned, only the same instance is equal. After that, any entity of
            // the same class with the same id is equal. hashCode below follows the same split and
            // must stay in step with this.
            if (id == null) {
                result = super.equals(o);
            }
            else {
                AuditEntity compare = (AuditEntity)o;
                result = id.equals(compare.id);
            }
        }

        return result;
    }

    /**
     * Calculates the hash code for this AuditEntity.
     * @return the hash code for this AuditEntity.
     */
    public int hashCode() {
        if (id == null) {
            return super.hashCode();
        }
        else {
            return id.hashCode() ^ getClass().hashCode();
        }
    }

    /**
     * Returns a string representation of this AuditEntity.
     * @return a string representation of this AuditEntity.
     */
    public String toString() {
        String result = "AuditEntity {";
                result += "\n  id:              " + id;
                result += "\n  entityName:      " + this.getEntityName();
                result += "\n  entityId:        " + this.getEntityId();
                result += "\n  isEntityDeleted: " + this.isEntityDeleted();
                result += "\n  auditFieldList [ " + auditFieldList + " ]";
                result += "\n}";
        return result;
    }


    // Protected /////////////////////////////////////////////////////////////////

    /**
     * Set the parent transaction.
     * @param auditTrx the parent transaction.
     */
    protected void setParent(AuditTransaction auditTrx) {
        this.auditTrx = auditTrx;
    }

    /**
     * Add an audit field.
     * @param auditFld the audit field.
     */
    protected void addAuditField(AuditField auditFld) {
        if (auditFld != null) {
            String name = auditFld.getFieldName();
            // A name ending in "Handle" (6 characters) is dropped when a field without the suffix
            // is already in the list. For example, "projectHandle" is rejected if "project" was
            // added earlier. If the handle field comes first, both are kept. A null field name
            // throws NullPointerException.
            if (name.endsWith("Handle")) {
                String persistentName = name.substring(0, name.length() - 6);
                if (this.hasField(persistentName)) {
                    // Reject the handle field because a persistent field with a
                    // similar name already exists.
                    return;
                }
                else {
                    auditFld.setParent(this);
                    auditFieldList.add(auditFld);
                }
            }
            else {
                auditFld.setParent(this);
                auditFieldList.add(auditFld);
            }
        }
    }

    /**
     * Create the audit fields.
     */
    protected void createAuditFields(Object entity, Map<Object, Object[]> object2StateMap) {
        // oldValues is indexed by the same position i as this metadata array, so state arrays in
        // object2StateMap must follow getFieldMetaDataArray order.
        FieldMetaData[] fieldMetaData = ClassMetaData.get(entity.getClass()).getFieldMetaDataArray();
        for (int i = 0; i < fieldMetaData.length; i++) {
            if (AuditHelper.isFieldAuditable(fieldMetaData[i])) {
                // An entity missing from the map has no old values, so every non-null new value is
                // recorded as a change from null.
                Object[] oldValues = object2StateMap.get(entity);

                String fieldName = fieldMetaData[i].getField().getName();
                String oldValue = null;
                if (oldValues != null && oldValues[i] != null) {
                    oldValue = this.stringForValue(oldValues[i]);
                }

                String newValue = null;
                Object newValueObj = fieldMetaData[i].extractValue(entity);
                if (newValueObj != null) {
                    newValue = this.stringForValue(newValueObj);
                }

                // For a new Persistent entity only non-null new values are recorded, always with a
                // null old value. isEntityCreated relies on this.
                if (entity instanceof Persistent && AuditHelper.isEntityNew(entity)) {
                    if (newValue != null) {
                        AuditField auditField = new AuditField(fieldName, null, newValue);
                        AuditEntity.this.addAuditField(auditField);
                    }
                }
                else if ((oldValue != null || newValue != null) && (oldValue == null || !oldValue.equals(newValue))) {
                    AuditField auditField = new AuditField(fieldName, oldValue, newValue);
                    AuditEntity.this.addAuditField(auditField);
                }
            }
        }
    }

    /**
     * Get the string value for an object.
     * @param obj the object.
     * @return the string value.
     */
    protected String stringForValue(Object obj) {
        StringBuilder value = new StringBuilder();

        // Arrays are rendered recursively with no spaces. For example, {1, {2, 3}, null} becomes
        // "[1,[2,3],null]".
        if (obj instanceof Object[]) {
            value.append("[");
            Object[] objArray = (Object[])obj;
            for (int i = 0; i < objArray.length; i++) {
                value.append(this.stringForValue(objArray[i]));
                if (i < objArray.length - 1) {
                    value.append(",");
                }
            }
            value.append("]");
        }
        else if (obj instanceof Persistent) {
            Persistent persistent = (Persistent)obj;
            String s = String.valueOf(persistent);
            // A toString that starts with the class name, such as the default "pkg.Class@1a2b"
            // form, is replaced by the entity's name.
            if (s.startsWith(persistent.getClass().getName())) {
                value.append(persistent.getName());
            }
            else {
                value.append(s);
            }
        }
        else if (obj instanceof PersistentDependent) {
            PersistentDependent persistent = (PersistentDependent)obj;
            String s = String.valueOf(persistent);
            // In the same case a dependent is rendered by its simple class name. For example,
            // "com.x.Foo@1a2b" becomes "Foo".
            if (s.startsWith(persistent.getClass().getName())) {
                s = persistent.getClass().getName();
                int lastPackage = persistent.getClass().getName().lastIndexOf(".") + 1;
                value.append(s.substring(lastPackage));
            }
            else {
                value.append(s);
            }
        }
        else {
            value.append(String.valueOf(obj));
        }

        return value.toString();
    }
}
