package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.persistence.AbstractQueryFilter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Query criteria for resources: a name pattern, a set of type names, and a sort that defaults to
 * NAME ascending.
 */
public class ResourceQueryFilter extends AbstractQueryFilter
{
    private static final long serialVersionUID = 1L;
    
    
    public static enum SortKey {
        NAME,
        TYPENAME
    }
    
    
    public static enum SortDirection {
        ASC,
        DESC
    }
    
    
    private String namePattern = null;
    private Set<String> types = new HashSet<String>();
    
    private SortKey sortKey = SortKey.NAME;
    private SortDirection sortDir = SortDirection.ASC;
    
    /**
     * Constructor
     */
    public ResourceQueryFilter() {
        // Page 0 with Integer.MAX_VALUE rows per page, so the default fetches all matches as one
        // page.
        super(0, Integer.MAX_VALUE);
    }
    
    /**
     * Constructor
     */
    public ResourceQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
    
    /**
     * @param namePattern the namePattern to set
     */
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }
    
    /**
     * @return the namePattern
     */
    public String getNamePattern() {
        return this.namePattern;
    }
    
    
    /**
     * Add a type to be filtered to.
     * 
     * @param typeName the name of the type to add to the filter.
     */
    public void addType(String typeName) {
        // Null or empty names are rejected with IllegalArgumentException. Duplicate names collapse
        // in the set.
        Validate.notEmpty(typeName);
        
        types.add(typeName);
    }
    
    
    /**
     * Remove a type from the filter.
     * 
     * @param typeName the name of the type to remove from the filter.
     */
    public void removeType(String typeName) {
        // Removing a name that is absent does nothing.
        types.remove(typeName);
    }
    
    
    /**
     * Clear the types from the filter.
     */
    public void clearTypes() {
        types.clear();
    }
    
    
    /**
     * Get a collection of the types to be filtered to.
     * 
     * @return the collection of the types in the filter.
     */
    protected Set<String> getTypes() {
        // A read-only view that still reflects later adds and removes.
        return Collections.unmodifiableSet(this.types);
    }
    
    
    /**
     * Set the sort properties of this filter.
     * 
     * @param key the SortKey to sort by.
     * 
     * @param dir the SortDirection to sort in.
     */
    public void setSorting(SortKey key, SortDirection dir) {
        // Neither argument is checked, so either may be set to null.
        this.sortKey = key;
        this.sortDir = dir;
    }

    
    /**
     * @param sortKey the sortKey to set
     */
    public void setSortKey(SortKey sortKey) {
        this.sortKey = sortKey;
    }


    /**
     * @return the sortKey
     */
    public SortKey getSortKey() {
        return this.sortKey;
    }


    /**
     * @param sortDir the sortDir to set
     */
    public void setSortDir(SortDirection sortDir) {
        this.sortDir = sortDir;
    }


    /**
     * @return the sortDir
     */
    public SortDirection getSortDir() {
        return this.sortDir;
    }
}
