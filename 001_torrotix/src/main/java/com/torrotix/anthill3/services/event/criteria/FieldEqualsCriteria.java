package com.torrotix.anthill3.services.event.criteria;

/**
 * Criteria based on the value of a specific field within some object. The field
 * value must equal the given value.
 */
public class FieldEqualsCriteria extends FieldCriteria {
    final String fieldName;
    final Object value;
    
    /**
     * Not an EventObjectCriteria, so matchesEventObject checks this against the event's source,
     * not the event itself.
     */
    public FieldEqualsCriteria(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }
    
    @Override
    public boolean matches(Object object) {
        return matchesFieldEquals(object, this.fieldName, this.value);
    }

}
