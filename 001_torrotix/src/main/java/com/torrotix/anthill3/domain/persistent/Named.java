package com.torrotix.anthill3.domain.persistent;

import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 *	Interface implemented by objects that have a name.
 */
public interface Named {
    /**
	 * Returns the name of this Persistent Object
	 */
	public String getName();
    
    /**
     * Assign a new name to this Persistent Object
     */
    public void setName(String name);
    
    /**
     * Compares two objects based on their names.
     */
    public static class NameComparator implements Comparator<Named>, Serializable {
        private static final long serialVersionUID = 1L;
        
        /**
         * Orders by name ignoring case, so names that differ only in case compare as 0. A null
         * Named is compared as if its name were null.
         */
        public int compare(Named p, Named q) {
            // both arguments may be null
            return StringUtil.compareIgnoreCase(
                (p == null) ? null : p.getName(),
                (q == null) ? null : q.getName());
        }
    }
}
