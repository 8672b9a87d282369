package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.AbstractQueryFilter;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;

/**
 * Query filter used to specify user searches for BuildLife objects.
 */
public class BuildLifeQueryFilter 
        extends AbstractQueryFilter {
    /**
     * Columns that results can be sorted by.
     */
    public static enum SortKey {
        START_DATE, ID
    }

    public static enum SortDirection {
        ASC, DESC
    }

    private static final long serialVersionUID = 1L;

    // Instance Variables
    Handle parentOfFilter = null;

    /**
     * Defaults to newest start date first.
     */
    private SortKey sortKey = SortKey.START_DATE;
    private SortDirection sortDir = SortDirection.DESC;

    public BuildLifeQueryFilter() {
        // Page 0 with Integer.MAX_VALUE rows per page, so all matching rows fit on one page.
        super(0, Integer.MAX_VALUE);
    }
    
    public BuildLifeQueryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
    
    /**
     * Sets the parent of this build life.  i.e. Only builds below
     * the give parent will be returned.
     *
     * @param parentOfFilter The parent of this build life.
     */
    public void setParentOfFilter(CodestationCompatableBuildLife parentOfFilter) {
        // The argument must also implement Persistent, or the cast throws ClassCastException.
        this.parentOfFilter
                = Handle.valueOf((Persistent) parentOfFilter);
    }

    protected Handle getParentOfFilter() {
        return parentOfFilter;
    }

    /**
     * Sets key and direction together. Neither is checked for null.
     */
    public void setSorting(SortKey key, SortDirection dir) {
        sortKey = key;
        sortDir = dir;
    }
    
    public void setSortKey(SortKey sortKey) {
        this.sortKey = sortKey;
    }
    
    public SortKey getSortKey() {
        return sortKey;
    }
    
    public void setSortDir(SortDirection sortDir) {
        this.sortDir = sortDir;
    }

    public SortDirection getSortDir() {
        return sortDir;
    }    
}
