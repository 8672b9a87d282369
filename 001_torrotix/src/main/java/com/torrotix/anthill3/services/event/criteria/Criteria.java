package com.torrotix.anthill3.services.event.criteria;

import java.util.EventObject;

/**
 *  Criteria can be used to determine whether an object matches
 *  a set of conditions.
 */
public abstract class Criteria {

    /**
     * Check a given object against an array of critera
     * 
     * @param object the object to match
     * @param criteria the array of critera
     * @return true if the object matches, false otherwise
     */
    public static boolean matches(Object object, Criteria[] criteria) {
        // A null or empty array matches every object. The loop stops at the first criterion that
        // fails, so later criteria are never evaluated.
        boolean interested = true;
        
        for (int i = 0; criteria != null && i < criteria.length && interested; i++) {
            if (!criteria[i].matches(object)) {
                interested = false;
            }
        }
        
        return interested;
    }
    
    /**
     * Check an EventObject against an array of Criteria. If the {@link Criteria}
     * is an {@link EventObjectCriteria}, then it will be checked against the
     * entire {@link EventObject}; otherwise, it will be checked against the
     * {@link EventObject#getSource()}
     * 
     * @param eventObject the {@link EventObject}
     * @param criteria the array of {@link Criteria}
     * @return true if all {@link Criteria} match the {@link EventObject}
     */
    public static boolean matchesEventObject(EventObject eventObject, Criteria[] criteria) {
        boolean result = true;
        // A null array matches every event. EventObjectCriteria get the whole event and all others
        // get getSource(). The loop stops at the first failing criterion.
        if (criteria != null) {
            for (Criteria c : criteria) {
                if (c instanceof EventObjectCriteria) {
                    if (!c.matches(eventObject)) {
                        result = false;
                        break;
                    }
                }
                else {
                    if (!c.matches(eventObject.getSource())) {
                        result = false;
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    
    
    /**
     * Check a given object against a set of critera
     * 
     * @param object the object to match
     * @return true if the object matches, false otherwise
     */
    public abstract boolean matches(Object object);
}
