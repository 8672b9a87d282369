package com.torrotix.anthill3.dashboard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a query intended to use a Page query (for paged results). 
 */
public final class PageQueryResult <T> implements Serializable {

    private static final long serialVersionUID = 1L;


    private final int itemCount;
    private final Page requestPage;
    private final Page page;
    private final List<T> pageItems;
    
    /**
     * Class Constructor.
     * @param itemCount The count of items that met the Page criteria,
     * must be >= 0.
     * @param requestPage The Page that was requested as a query object.
     * @param pageItems The collection of paged items.
     */
    public PageQueryResult(
            int itemCount,
            Page requestPage,
            List<? extends T> pageItems) {
        
        // itemCount is the total before paging, so it may exceed pageItems.size().
        if (itemCount < 0) {
            throw new IllegalArgumentException("itemCount < 0");
        }
        if (requestPage == null) {
            throw new NullPointerException("requestPage");
        }
        if (pageItems == null) {
            throw new NullPointerException("pageItems");
        }
        
        this.itemCount = itemCount;
        this.requestPage = requestPage;
        // Describes what was actually returned: the requested offset with the delivered size. A
        // request at offset 40 for 20 items that returns 7 gives offset 40, length 7. An empty
        // list gives length 0, which Page treats as unpaged.
        this.page = new Page(requestPage.getOffset(), pageItems.size());
        
        // Copied before wrapping, so later changes to the caller's list do not show through.
        this.pageItems = Collections.unmodifiableList( new ArrayList<T>(pageItems) );
    }

    /**
     * @return The item count before paging.
     */
    public int getItemCount() {
        return itemCount;
    }
    
    /**
     * @return The resulting page requested.
     */
    public Page getPage() {
        return page;
    }
    
    /**
     * @return The Page requested in the query.
     */
    public Page getRequestPage() {
        return requestPage;
    }

    /**
     * @return An unmodifiable list of items.
     */
    public List<T> getPageItems() {
        return pageItems;
    }


}
