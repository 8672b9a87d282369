package com.torrotix.commons.util.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What page of a query to return, in which order, and the values to filter named fields by.
 * Pages are numbered from 1.
 */
public class QueryFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNumber = 1;
    private int rowsPerPage = 25;
    private String orderField;
    private boolean descending;
    private final Map<String, List<String>> field2values = new LinkedHashMap<String, List<String>>();

    public QueryFilter() {
    }

    public QueryFilter(int pageNumber, int rowsPerPage, String orderField, boolean descending) {
        setPageNumber(pageNumber);
        setRowsPerPage(rowsPerPage);
        this.orderField = orderField;
        this.descending = descending;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        if (pageNumber < 1) {
            throw new IllegalArgumentException("Page numbers start at 1: " + pageNumber);
        }
        this.pageNumber = pageNumber;
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(int rowsPerPage) {
        if (rowsPerPage < 1) {
            throw new IllegalArgumentException("Rows per page must be positive: " + rowsPerPage);
        }
        this.rowsPerPage = rowsPerPage;
    }

    public String getOrderField() {
        return orderField;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }

    /**
     * Adds a value to filter the field by.
     */
    public void addFilterValue(String field, String value) {
        List<String> values = field2values.get(field);
        if (values == null) {
            values = new ArrayList<String>();
            field2values.put(field, values);
        }
        values.add(value);
    }

    /**
     * The names of the fields that have filter values, in the order they were first added.
     */
    public Set<String> getFilterFieldNames() {
        return field2values.keySet();
    }

    /**
     * The values for the field, in the order added; empty if there are none.
     */
    public List<String> getFilterValues(String field) {
        List<String> values = field2values.get(field);
        return values == null ? new ArrayList<String>() : values;
    }
}
