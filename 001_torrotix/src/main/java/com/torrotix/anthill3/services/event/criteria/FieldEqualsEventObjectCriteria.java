package com.torrotix.anthill3.services.event.criteria;

/**
 * Criteria based on the value of a specific field within some object. The field
 * value must equal the given value. Also, this criteria applies to an 
 * EventObject instead of the event object's source.
 */
public class FieldEqualsEventObjectCriteria extends FieldCriteria implements EventObjectCriteria {
    final String fieldName;
    final Object value;
    
    /**
     * Implementing EventObjectCriteria makes matchesEventObject pass the whole event, so fieldName
     * names a getter on the event itself.
     */
    public FieldEqualsEventObjectCriteria(String fieldName, Object value) {
        this.fieldName = fieldName;
        this.value = value;
    }
    
    @Override
    public boolean matches(Object object) {
        return matchesFieldEquals(object, this.fieldName, this.value);
    }

}
