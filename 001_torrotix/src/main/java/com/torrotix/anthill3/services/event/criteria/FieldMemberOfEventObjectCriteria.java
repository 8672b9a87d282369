package com.torrotix.anthill3.services.event.criteria;

import java.util.Collection;

/**
 * Criteria based on whether the value of a specific field is a member of
 * the given collection.  Also, this criteria applies to an 
 * EventObject instead of the event object's source.
 */
public class FieldMemberOfEventObjectCriteria extends FieldCriteria implements EventObjectCriteria {
    final String fieldName;
    final Collection<?> collection;
    
    /**
     * The EventObjectCriteria marker makes fieldName resolve against the event itself. The
     * collection is stored by reference, so later changes affect matching.
     */
    public FieldMemberOfEventObjectCriteria(String fieldName, Collection<?> collection) {
        this.fieldName = fieldName;
        this.collection = collection;
    }
    
    @Override
    public boolean matches(Object object) {
        return matchesFieldMemberOf(object, this.fieldName, this.collection);
    }

}
