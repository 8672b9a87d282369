package com.torrotix.anthill3.domain.audit;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One changed field of an audit entity, with its old and new values held as strings. Equality uses
 * only the parent entity and the field name, not the values.
 */
public class AuditField implements Serializable {

    // Attributes ////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    /**
     * Parent reference.
     */
    protected AuditEntity auditEntity = null;

    /**
     * Database fields.
     */
    protected String fieldName = null;

    protected String oldValue = null;
    protected String newValue = null;

    /**
     * Other fields.
     */
    protected boolean isNew = true;


    // Constructors //////////////////////////////////////////////////////////////

    /**
     * Protected constructor.
     */
    protected AuditField(boolean isNew) {
        super();
        this.isNew = isNew;
    }


    // Public ////////////////////////////////////////////////////////////////////

    /**
     * Create an audit field.
     * @param fieldName the field name.
     * @param oldValue the old value.
     * @param newValue the new value.
     */
    public AuditField(String fieldName, String oldValue, String newValue) {
        super();
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;

        // Never keep password values in the audit trail
        if ("password".equalsIgnoreCase(this.fieldName)) {
            this.oldValue = "[password-removed]";
            this.newValue = "[password-removed]";
        }
    }

    /**
     * Get the parent entity.
     * @return the parent entity or null.
     */
    public AuditEntity getParent() {
        return auditEntity;
    }

    /**
     * Get the field name.
     * @return the field name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Get the new value.
     * @return the new value.
     */
    public String getNewValue() {
        return newValue;
    }

    /**
     * Get the old value.
     * @return the old value.
     */
    public String getOldValue() {
        return oldValue;
    }

    /**
     * Get the isNew flag.
     * @return the isNew flag.
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Evaluates equality of this AuditField to the specified object.
     * @param o the other object.
     * @return true if the other object is equivalent to this AuditField object; false otherwise.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        else if (o == this) {
            return true;
        }
        else if (!(o instanceof AuditField)) {
            return false;
        }
        else {
            AuditField compare = (AuditField)o;
            // Two fields with the same name under the same parent are equal even when their values
            // differ. The parent is compared with AuditEntity.equals, so this is identity until
            // the parent has an id.
            return new EqualsBuilder()
                    .append(this.auditEntity, compare.auditEntity)
                    .append(this.fieldName, compare.fieldName)
                    .isEquals();
        }
    }

    /**
     * Calculates the hash code for this AuditField.
     * @return the hash code for this AuditField.
     */
    public int hashCode() {
        // Must use the same members as equals, so that equal fields hash alike.
        return new HashCodeBuilder()
                .append(this.auditEntity)
                .append(this.fieldName)
                .toHashCode();
    }

    /**
     * Returns a string representation of this AuditField.
     * @return a string representation of this AuditField.
     */
    public String toString() {
        String result = "AuditField {";
        result += "\n  fieldName: " + getFieldName();
        result += "\n  oldValue:  " + getOldValue();
        result += "\n  newValue:  " + getNewValue();
        result += "\n}";
        return result;
    }


    // Protected /////////////////////////////////////////////////////////////////

    /**
     * Set the parent entity.
     * @param auditEty the parent entity.
     */
    protected void setParent(AuditEntity auditEty) {
        this.auditEntity = auditEty;
    }
}
