package com.torrotix.anthill3.services.event.criteria;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

/**
 * Criteria based on the value of a specific field within some object
 */
public abstract class FieldCriteria extends Criteria {

    /**
     * Get the value of the specified field from the specified object
     *  
     * @param fieldName the field name
     * @param object the object to use
     * @return the value of the field
     * @throws SecurityException A Security exception occured generating the method name 
     * @throws NoSuchMethodException A correct method name can not be generated
     * @throws IllegalArgumentException A method call is made improperly
     * @throws IllegalAccessException A method call was made on a private method
     * @throws InvocationTargetException The invoked method reflected by this Method 
     * object threw an exception
     */
    protected Object getFieldValue(String fieldName, Object object) throws SecurityException, NoSuchMethodException, 
    															IllegalArgumentException, IllegalAccessException, 
    															InvocationTargetException {
        Object result = null;
        
        // The getter name is built by upper-casing the first character, e.g. "status" becomes
        // "getStatus". A null fieldName throws NullPointerException and an empty one throws
        // StringIndexOutOfBoundsException.
        String properMethodName = "get" + fieldName.substring(0, 1).toUpperCase() + 
                                        fieldName.substring(1);
        Method method = null;
        try {
        	// Only public, no-argument methods are found, including inherited ones.
        	method = object.getClass().getMethod(properMethodName);
        	result = method.invoke(object);
        }
        catch (Exception e) {
        	// Any failure of the get- attempt falls back to the is- form, including an exception
        	// thrown by the getter itself. Exceptions from this second attempt reach the caller.
        	properMethodName = "is" + fieldName.substring(0, 1).toUpperCase() + 
                               fieldName.substring(1);
        	method = object.getClass().getMethod(properMethodName);
        	result = method.invoke(object);
        }
        
        return result;
    }


    /**
     * Check if the given field matches the given value.
     * 
     * @param object the object contianing the field
     * @param fieldName the name of the field
     * @param value the value for the field to equal
     * @return true if the field matches the value; false otherwise
     */
    protected boolean matchesFieldEquals(Object object, String fieldName, Object value) {
        boolean result = true;
        
        // A null object, or a null or empty field name, never matches.
        if (object != null && fieldName != null && fieldName.length() != 0) {
            Object actualValue = null;
            try {
                actualValue = getFieldValue(fieldName, object);
            }
            catch (Exception e) {
            	// If we catch an exception, assume false
                result = false;
            }
	    
            if (result) {
                // A null value matches only a null field value. Otherwise the given value's equals
                // decides, so Integer 1 does not equal Long 1.
                if (value != null) {
                    result = value.equals(actualValue);
                }
                else {
                    if (actualValue != null) {
                        result = false;
                    }
                    else {
                        result = true;
                    }
                }
            }
	}
        else {
            result = false;
        }
        
        return result;
    }

    /**
     * Check if the value of the given field is contained in the given collection.
     * 
     * @param object the object contianing the field
     * @param fieldName the name of the field
     * @param collection the collection the field value must be a member of
     * @return true if the field value is in the collection; false otherwise
     */
    protected boolean matchesFieldMemberOf(Object object, String fieldName, Collection<?> collection) {
        boolean result = false;
        
        // Any failure yields false rather than an exception, including a null object, a null
        // collection, or a missing getter.
        try {
            Object actualValue = getFieldValue(fieldName, object);
            result = collection.contains(actualValue);
        }
        catch (Exception e) {
            result = false;
        }
        
        return result;        
    }
}
