package com.torrotix.anthill3.domain.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ResourceTypeSummary is not a persistent object 
 * it will lists all resources for a particular type 
 * for which a role has access as accessObjects
 */
public class ResourceTypeSummary
implements Serializable
{
    // //
    // Class data
    // //

    /**
     * Serial Version UID
     * 
     * @see java.io.Serializable
     */
    private static final long serialVersionUID = 1L;

    // //
    // Instance data
    // //

    private ResourceType resourceType; 
    private List resourceSummaryList;
    /**
     * True while resourceSummaryList is known to be in name order. An empty list starts out
     * sorted.
     */
    private boolean sorted;
    
    
    public ResourceTypeSummary()
    {
        resourceSummaryList = new ArrayList();
        sorted = true;
    }


    /**
     * Returns the resourceType.
     * @return ResourceType
     */
    public ResourceType getResourceType()
    {
        return resourceType;
    }


    /**
     * Sets the resourceType.
     * @param resourceType The resourceType to set
     */
    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
    }


    /**
     * Returns the resourceSummaryList.
     * @return List of ResourceSummary objects.
     */
    public List getResourceSummaryList()
    {
        if (!sorted)
        {
            // Sorting is deferred to the first read after an add, so many adds cost a single sort.
            Collections.sort(resourceSummaryList, new ResourceSummary.NameComparator());
            sorted = true;
        }
        // The live list is returned, not a copy. Items added through it skip the sorted flag, so
        // additions belong in addResourceSummary.
        return resourceSummaryList;
    }
    
    /**
     * Add a ResourceSummary to the list
     */
    public void addResourceSummary(ResourceSummary resourceSummary) 
    {
        resourceSummaryList.add(resourceSummary);
        sorted = false;
    }
}
