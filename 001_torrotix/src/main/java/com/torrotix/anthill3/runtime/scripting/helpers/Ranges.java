package com.torrotix.anthill3.runtime.scripting.helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Static helper methods to manipulate collections of <code>Range</code>s.
 *
 */
final class Ranges {
    
    /**
     * Calculate the intersection of each constituent with the clip range.  The
     * unclippable ranges are removed from the resulting collection.  Only 
     * ranges that overlap with the clip are returned.
     * 
     * @param ranges A collection of <code>Range</code> objects.
     * @param clip The clip range.
     * @return A new collection of ranges.
     */
    public static List clip(List ranges, Range clip) {
        // Ranges that do not overlap the clip are dropped. Input order is kept. A range that only
        // touches the clip can come back as EMPTY.
        List result = new ArrayList();
        
        Iterator i = ranges.iterator();
        while (i.hasNext()) {
            Range r = (Range) i.next();
            if (r.overlaps(clip)) {
                r = r.intersect(clip);
                result.add(r);
            }
        }
        
        return result;
    }
    
    /**
     * Test element for containment in the collection of ranges.  If 
     * <code>any</code> range overlaps the element, then return true.
     * 
     * @param ranges The collection of ranges.
     * @param element The element to test.
     * @return True if <code>any</code> range overlaps the element.
     */
    public static boolean contains(List ranges, Comparable element) {
        // An empty list gives false. The scan stops at the first range that contains the element.
        boolean result = false;
        
        Iterator i = ranges.iterator();
        while (i.hasNext()) {
            Range r = (Range) i.next();
            if (r.contains(element)) {
                result = true;
                break;
            }
        }
        
        return result;
    }

    /**
     * Merge any ranges that overlap and return the result.
     * 
     * @param ranges The collection of ranges to merge.
     * @return The new collection. 
     */
    public static List mergeAdjacent(List ranges) {
        // Only neighbouring entries are compared, so the list must be sorted by left bound. [1,
        // 2], [5, 6], [2, 3] comes back as three ranges. Touching ranges such as [1, 3) and [3, 5]
        // merge into [1, 5]. An empty list gives an empty list.
        List result = new ArrayList();
        
        Iterator i = ranges.iterator();
        if (i.hasNext()) {
            Range r = (Range) i.next();
            
            while (i.hasNext()) {
                Range r2 = (Range) i.next();
                if (r.overlaps(r2)) {
                    r = r.union(r2);
                    r2 = null;
                }
                else {
                    result.add(r);
                    r = r2;
                }
            }
            result.add(r);
        }
        
        return result;
    }
    
    /** Instantiation is forbidden. */
    private Ranges() { }
}
