/*
 * Base for paged query filters: holds a zero-based page number and page size, checked at
 * construction, and derives the offset of the page's first record.
 */
package com.torrotix.anthill3.persistence;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public abstract class AbstractQueryFilter implements Serializable, QueryFilter {
    private static final long serialVersionUID = 1L;
    private int pageNumber;
    private int rowsPerPage;
    
    public AbstractQueryFilter(
        int pageNumber, 
        int rowsPerPage) {
        
        super();
        
        this.pageNumber = pageNumber;
        this.rowsPerPage = rowsPerPage;
        
        // Validate.isTrue throws IllegalArgumentException for a negative page or a page size below
        // one.
        Validate.isTrue(pageNumber >= 0, "Page number must be non-negative: ", pageNumber);
        Validate.isTrue(rowsPerPage > 0, "Rows-per-page number must be at least 1: ", rowsPerPage);
    }
    
    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public int getPageNumber() {
        return pageNumber;
    }
    
    /**
     * For example, 20 rows per page and page 3 give record 60.
     */
    public int getStartRecord() {
        return (getRowsPerPage() * getPageNumber());
    }
}
