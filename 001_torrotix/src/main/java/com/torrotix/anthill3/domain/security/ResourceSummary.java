package com.torrotix.anthill3.domain.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Container for indicating a status summary on a particular 
 * resource type across the various supported roles.
 */
public class ResourceSummary implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Indicate that permission is being reported by role. */
    public static final int BY_ROLE = 0;
    
    /**
     * Indicate that permission is being reported by resource action. */
    public static final int BY_ACTION = 1;
    
    
    /**
     * Comparator class for comparing two ResourceSummarys by resource name.
     */
    public static class NameComparator 
    implements Comparator, Serializable 
    {
        private static final long serialVersionUID = -581720405690083272L;

        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2) {
            // A null resource or null name sorts before any name. Names compare
            // case-insensitively, so "alpha" comes before "Beta".
            int cmp;
            ResourceSummary r1 = (ResourceSummary) o1;
            ResourceSummary r2 = (ResourceSummary) o2;
            String pname = r1.getResource() == null ? null : r1.getResource().getName();
            String qname = r2.getResource() == null ? null : r2.getResource().getName();
            if (pname == null && qname == null) {
                cmp = 0;
            }
            else if (pname == null) {
                cmp = -1;
            }
            else if (qname == null) {
                cmp = 1;
            }
            else {
                cmp = pname.compareToIgnoreCase(qname);
            }
            return cmp;
        }
    }

    
    private Resource resource;
    private int summaryType;
    private List summaryList = new ArrayList();

    /**
     * Only BY_ROLE (0) or BY_ACTION (1) is accepted. The type is fixed for the object's lifetime,
     * so summaryList holds only one element type.
     */
    public ResourceSummary(int summaryType) {
        if (summaryType != ResourceSummary.BY_ROLE
            && summaryType != ResourceSummary.BY_ACTION) {
            throw new IllegalArgumentException("Unsupported summary type specified");
        }
        
        this.summaryType = summaryType;
    }

    /**
     * Resource.
     * @return Returns the resource.
     */
    public Resource getResource() {
        return this.resource;
    }
    /**
     * Resource.
     * @param resource The resource to set.
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Determine if is permission by role.
     * @return True if permission by role, False otherwise.
     */
    public boolean isByRole() {
        return this.summaryType == BY_ROLE;
    }
    
    /**
     * Determine if this is permission by action.
     * @return True if permission by action, False otherwise.
     */
    public boolean isByAction() {
        return this.summaryType == BY_ACTION;
    }
    
    /**
     * Add a role summary information. Only used if 
     * summary type is by role.
     */
    public void addRoleSummary(RoleSummary roleSummary) {
        // These guards keep the list to one element type so the cast in getActionSummary holds.
        if (!isByRole()) {
            throw new IllegalStateException("Wrong summary type");
        }
        this.summaryList.add(roleSummary);
    }
    
    /**
     * Add a resource action summary information. Only used if 
     * summary type is by action.
     */
    public void addResourceActionSummary(ResourceActionSummary actionSummary) {
        if (!isByAction()) {
            throw new IllegalStateException("Wrong summary type");
        }
        this.summaryList.add(actionSummary);
    }
    
    /**
     * Get summary list.
     * @return List of either RoleSummary or 
     * ResourceActionSummary depending on the summary type.
     */
    public List getSummaryList() {
        // Returns the live list. Items added directly through it skip the type guards.
        return this.summaryList;
    }
    
    /**
     * Get action summary information by action name.
     */
    public ResourceActionSummary getActionSummary(String action) {
        if (!isByAction()) {
            throw new IllegalStateException("Wrong summary type");
        }
        
        // A linear scan returning the first match, or null if none matches. Each stored action
        // must be non-null, since equals is called on it.
        ResourceActionSummary actionSummary = null;
        for (int i = 0; i < this.summaryList.size(); i++) {
            ResourceActionSummary temp = (ResourceActionSummary) this.summaryList.get(i);
            if (temp.getResourceAction().equals(action)) {
                actionSummary = temp;
                break;
            }
        }
        return actionSummary;
    }

}
