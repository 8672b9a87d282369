package com.torrotix.anthill3.persistence;

/**
 * Generic query filter interface.
 */
public interface QueryFilter {
    /**
     * @return the number of rows per page
     */
    int getRowsPerPage();

    /**
     * @return the current page number
     */
    int getPageNumber();
}
