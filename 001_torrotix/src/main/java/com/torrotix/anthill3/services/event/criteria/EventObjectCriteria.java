package com.torrotix.anthill3.services.event.criteria;

/**
 * An {@link EventObjectCriteria} is checked against an entire {@link EventObject}
 * whereas a plain {@link Criteria} is checked against an {@link EventObject#getSource()}.
 */
public interface EventObjectCriteria {

}
