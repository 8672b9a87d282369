package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.persistence.AbstractQueryFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to perform filtered queries on Codestation projects.
 */
public class CodestationProjectQueryFilter extends AbstractQueryFilter {

    /**
     * Filters are serializable. A fixed id keeps serialized forms readable across builds of this
     * class.
     */
    private static final long serialVersionUID = 1L;
    
    private String namePattern = null;
    /**
     * One value per property name.
     */
    private Map<String, String> properties = new HashMap<String, String>();
    
    public CodestationProjectQueryFilter() {
        // Page 0 with Integer.MAX_VALUE rows per page, so in effect one page holding every match.
        super(0, Integer.MAX_VALUE);
    }
    
    public CodestationProjectQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

    /**
     * Sets the pattern to use in restricting the returned projects.
     * @param namePattern the pattern to use. May be null.
     */
    public void setNamePattern(String namePattern) { 
        this.namePattern = namePattern;
    }

    /**
     * @return the name pattern, may be null.
     */
    public String getNamePattern() {
        return namePattern;
    }
    
    /**
     * Adds a filter for the specified property.
     * 
     * @param propertyName the name of the property for which to filter. Must not be null or blank.
     * @param propertyValue the value of the property to filter by, may be null.
     */
    public void addPropertyFilter(String propertyName, String propertyValue) {
        // Adding a name that is already present replaces its value.
        properties.put(propertyName, propertyValue);
    }
    
    /**
     * Removes a property filter. 
     * @param propertyName the property name for which to filter. Must not be null or blank.
     */
    public void removePropertyFilter(String propertyName) {
        properties.remove(propertyName);
    }
    
    /**
     * Removes all property filters.
     */
    public void clearPropertyFilters() {
        properties.clear();
    }
    
    /**
     * Returns an unmodifiable map of property filters. 
     * The map may be empty.
     * 
     * @return an unmodifiable map of property filters. May be empty.
     */
    public Map<String, String> getPropertyFilters() {
        // This is a read-only view, not a copy, so later add, remove or clear calls show through
        // it.
        return Collections.unmodifiableMap(properties);
    }
}
