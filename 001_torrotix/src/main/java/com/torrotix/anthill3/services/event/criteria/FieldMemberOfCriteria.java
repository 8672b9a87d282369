package com.torrotix.anthill3.services.event.criteria;

import java.util.Collection;

/**
 * Criteria based on whether the value of a specific field is a member of
 * the given collection.
 */
public class FieldMemberOfCriteria extends FieldCriteria {
    final String fieldName;
    final Collection<?> collection;
    
    /**
     * The collection is stored by reference, so later changes to it change what this criterion
     * matches.
     */
    public FieldMemberOfCriteria(String fieldName, Collection<?> collection) {
        this.fieldName = fieldName;
        this.collection = collection;
    }
    
    @Override
    public boolean matches(Object object) {
        return matchesFieldMemberOf(object, this.fieldName, this.collection);
    }

}
