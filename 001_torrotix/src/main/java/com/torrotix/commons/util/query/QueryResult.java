package com.torrotix.commons.util.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the results of a query, with the total number of records the whole query matched
 * (-1 when unknown).
 */
public class QueryResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> results = new ArrayList<T>();
    private int totalRecords = -1;

    public QueryResult() {
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results == null ? new ArrayList<T>() : results;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }
}
