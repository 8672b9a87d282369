package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.persistence.AbstractQueryFilter;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Defines the filters allowed for use over workflow query
 *
 */
public class WorkflowQueryFilter extends AbstractQueryFilter {
    private static final long serialVersionUID = 2L;

    public enum ActiveFilter {
        ONLY_ACTIVE,
        ONLY_INACTIVE,
        ALL
    };
    
    public enum TypeFilter {
        ORIGINATING,
        SECONDARY,
        ANY
    };
    
    /**
     * This enum should NOT be part of the Public API
     * @api no
     */
    public enum PropertyFilter {
        EQUALS,
        CONTAINS,
        MATCHES,
        EXISTS 
    };

    /**
     * This class should NOT be part of the Public API
     * @api no
     */
    static class PropertyFilterValue implements Serializable {
        private static final long serialVersionUID = 1;
        private final PropertyFilter filterType;
        private final String value;

        /**
         * @param value the property value to filter
         * @param filterType the kind of comparison to apply
         */
        public PropertyFilterValue(String value, PropertyFilter filterType) {
            super();

            this.filterType = filterType;
            this.value = value;
        }

        /**
         * @return the filterType
         */
        public PropertyFilter getFilterType() {
            return filterType;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }

    public enum ExecuteFilter {
        CURRENT_USER,
        ALL
    }

    private ActiveFilter activeFilter;
    private TypeFilter typeFilter;
    private String namePattern;
    private Map<String, PropertyFilterValue> properties;
    private ExecuteFilter executeFilter;

    {
        // This instance initializer runs for both constructors, so every filter starts
        // unrestricted: all active states, any type, no name pattern, no property filters and
        // workflow from all users.
        activeFilter = ActiveFilter.ALL;
        typeFilter = TypeFilter.ANY;
        namePattern =  null;
        properties = new HashMap<String, PropertyFilterValue>();
        executeFilter = ExecuteFilter.ALL;
    }

    /**
     * Constructor
     */
    public WorkflowQueryFilter() {
        // Page number 0 with Integer.MAX_VALUE rows per page means one page can hold every match.
        super(0, Integer.MAX_VALUE);
    }

    /**
     * Constructs the WorkflowQueryFilter.
     * @param pageNumber  The page number
     * @param rowsPerPage  The number of rows per page
     */
    public WorkflowQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

    /**
     * Sets the name Pattern for filtering.
     * 
     * @param namePattern - the name pattern to set
     */
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }

    /**
     * @return the namePattern
     */
    public String getNamePattern() {
        return namePattern;
    }

    /**
     * @param activeFilter - The filter on active state to set
     */
    public void setActiveFilter(ActiveFilter activeFilter) {
        this.activeFilter = activeFilter;
    }

    /**
     * @return The filter on active state.
     */
    public ActiveFilter getActiveFilter() {
        return activeFilter;
    }

    /**
     * @return The filter on workflow type
     */
    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    /**
     * @param typeFilter - the filter on workflow type to set
     */
    public void setTypeFilter(TypeFilter typeFilter) {
        this.typeFilter = typeFilter;
    }

    /**
     * Add a filter to query workflow.  The filter string must
     * match the full content of the workflow property value.
     * 
     * @param propertyName the property name to search for
     * @param propertyValue the property value to filter
     * 
     * @deprecated Use {@link #addPropertyFilter(String, String, PropertyFilter)} instead with a PropertyFilter.EQUALS argument.
     */
    @Deprecated
    public void addPropertyFilter(String propertyName, String propertyValue) {
        // Delegates with EQUALS, so the value must match the whole property value.
        addPropertyFilter(propertyName, propertyValue, PropertyFilter.EQUALS);
    }

    /**
     * Add a filter to query workflow.  The property value may be null
     * only for the EXISTS filter.
     * 
     * @param propertyName the property name to search for
     * @param propertyValue the property value to filter
     * @param filter the PropertyFilter to use
     * 
     */
    public void addPropertyFilter(String propertyName, String propertyValue, PropertyFilter filter) {
        // Validate.notEmpty rejects a null name with NullPointerException and an empty name with
        // IllegalArgumentException.
        Validate.notEmpty(propertyName, "Property Filter property name can not be empty");
        Validate.notNull(filter, "Property Filter filter type must be specified");
        
        // EXISTS checks only that the property is present, so it alone accepts a null value. An
        // empty string is still accepted for every kind.
        if (filter != PropertyFilter.EXISTS) {
            Validate.notNull(propertyValue, "Property Filter property value can not be null");
        }
        
        PropertyFilterValue valueWithFilter = new PropertyFilterValue(propertyValue, filter); 
        
        // Filters are keyed by property name, so a second filter on the same name replaces the
        // first.
        properties.put(propertyName, valueWithFilter);
    }
    
    /**
     * Remove a the associated property name filter.
     * @param propertyName The property name to remove
     */
    public void removePropertyFilter(String propertyName) {
        // Removing a name that has no filter does nothing.
        properties.remove(propertyName);
    }
    
    /**
     * Remove all of the property filters.
     */
    public void clearPropertyFilters() {
        properties.clear();
    }
    
    /**
     * @return an unmodifiable map of the property value to property name filters.
     */
    Map<String, PropertyFilterValue> getPropertyFilters() {
        // This is a read-only view, not a copy, so later add, remove and clear calls show through
        // it.
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Returns an enum governing whether workflow executed as the current user should be returned.
     *
     * @return An enum governing whether workflow executed as the current user should be returned.
     */
    public ExecuteFilter getExecuteFilter() {
        return executeFilter;
    }

    /**
     * Sets an enum governing whether workflow executed as the current user should be returned.
     * <p>The default value for this property is {@link ExecuteFilter#ALL}.
     *
     * @param executeFilter Whether to retrieve workflow executed only by the current user, or workflow executed by all users.
     */
    public void setExecuteFilter(ExecuteFilter executeFilter) {
        this.executeFilter = executeFilter;
    }

}
