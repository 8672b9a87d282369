/*
 * One condition of a filter: the field to test and a text value to match. Its owner is set when
 * CurrentActivityFilter.addFilterCriteria adds it. The field is fixed at construction, and only
 * the value can change later.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.commons.util.ObjectUtil;

public class CurrentActivityFilterCriteria
extends AbstractPersistentDependent {
    private static final long serialVersionUID = 1L;

    ////
    //// Instance
    ////
    
    protected CurrentActivityFilterBy filterBy;
    protected String filterValue;
    
    public CurrentActivityFilterCriteria(CurrentActivityFilterBy filterBy,
            String filterValue) {
        this.filterBy = filterBy;
        this.filterValue = filterValue;
    }

    public CurrentActivityFilterBy getFilterBy() {
        return filterBy;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        // An equal value leaves the criteria clean. Only a real change calls setDirty.
        if (! ObjectUtil.isEqual(this.filterValue, filterValue)) {
            this.filterValue = filterValue;
            setDirty();
        }
    }
}
