/*
 * A user's saved, named view filter. It holds the owning user as a persistent handle plus a cached
 * User, an optional grouping, and a list of criteria. Name and grouping setters mark the filter
 * dirty only when the value actually changes. Criteria go through add, remove and clear, so that
 * each criteria's owner and this filter's dirty flag stay in step with the list.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentArrayList;

public class CurrentActivityFilter 
extends AbstractPersistent {
    private static final long serialVersionUID = 1L;
    
    ////
    //// Instance
    ////
    
    protected Handle userHandle;
    /**
     * Transient, so it is null after deserialization. getUser rebuilds it from userHandle on first
     * use.
     */
    protected transient User user;
    protected String name;
    protected CurrentActivityGroupBy groupBy;
    // do not set directly, use the add remove interfaces
    protected PersistentArrayList<CurrentActivityFilterCriteria> criteriaList = 
        new PersistentArrayList<CurrentActivityFilterCriteria>();
    
    public CurrentActivityFilter(User user) {
        setUser(user);
    }
    
    /**
     * Leaves userHandle and user unset and only records the new flag.
     */
    protected CurrentActivityFilter(boolean isNew) {
        setNew(isNew);
    }

    public User getUser() {
        // Dereferences the handle at most once and caches the result. With no handle, it returns
        // whatever user holds, possibly null.
        if (userHandle != null && user == null) {
            user = (User) userHandle.dereference();
        }
        return user;
    }

    protected void setUser(User user) {
        // Stores both the handle and the object, so getUser needs no dereference. It does not mark
        // the filter dirty.
        this.userHandle = Handle.valueOf(user);
        this.user = user;
    }
    
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Setting an equal name again leaves the dirty flag untouched.
        if (! ObjectUtil.isEqual(this.name, name)) {
            this.name = name;
            setDirty();
        }
    }
    
    /**
     * 
     * @return grouBy may be null
     */
    public CurrentActivityGroupBy getGroupBy() {
        return groupBy;
    }
    
    /**
     * 
     * @param groupBy may be null
     */
    public void setGroupBy(CurrentActivityGroupBy groupBy) {
        if (! ObjectUtil.isEqual(this.groupBy, groupBy)) {
            this.groupBy = groupBy;
            setDirty();
        }
    }

    public void addFilterCriteria(CurrentActivityFilterCriteria criteria) {
        // Rejects a criteria owned by another filter. One with no owner, or already owned by this
        // filter, is accepted.
        if (criteria.getOwner() != null && (! criteria.getOwner().equals(this)) ) {
            throw new IllegalArgumentException(
                "Can not set a peristent dependent filter criteria of a filter on a different filter. " +
                "Create a new filter criteria object.");
        }
        criteriaList.add(criteria);
        // The owner is set only after the criteria has been added to the list.
        criteria.setOwner(this);
        setDirty();
    }

    public void removeFilterCriteria(CurrentActivityFilterCriteria criteria) {
        // Only a criteria actually found in the list marks the filter dirty. The removed criteria
        // keeps its owner reference.
        if (criteriaList.remove(criteria)) {
            setDirty();
        }
    }
    
    public void clearFilterCriteria() {
        // Clearing an already empty list leaves the filter clean.
        if (! criteriaList.isEmpty()) {
            setDirty();
            criteriaList.clear();
        }
    }
    
    public CurrentActivityFilterCriteria[] getFilterCriteria(){
        // Returns a new array, so changing it does not change the list. The criteria objects
        // themselves are shared with the list.
        return criteriaList.toArray(
                new CurrentActivityFilterCriteria[criteriaList.size()]);
    }
}
