/*
 * Matches when PropertyLookup returns a non-null value for the given name, ignoring the object
 * argument. Each call replaces the result message rather than appending to it.
 */
package com.torrotix.anthill3.domain.script.job;

import com.torrotix.anthill3.runtime.scripting.helpers.PropertyLookup;
import com.torrotix.logic.Criteria;

class PropertyExistsCriteria extends Criteria {
    private final String name;

    PropertyExistsCriteria(String name) {
        // A null name is rejected at construction, so matches never looks up a null key.
        if (name == null) {
            throw new IllegalArgumentException("Property name can not be null");
        }
        this.name = name;
    }


    @Override
    public boolean matches(Object object) {
        String value = PropertyLookup.getValue(name);
        boolean matches = (value != null);

        if(matches){
            setResultMessage("'" + name + "' property exists.\n");
        }
        else {
            setResultMessage("'" + name + "' property does not exist.\n");
        }
        return matches;
    }

}
