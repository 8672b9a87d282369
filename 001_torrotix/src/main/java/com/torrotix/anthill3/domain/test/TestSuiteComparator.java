package com.torrotix.anthill3.domain.test;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

/**
 * Orders suites by success percentage, then by name ignoring case, then by id, then by class name.
 */
public class TestSuiteComparator implements Comparator<TestSuite> {
    /**
     * Compares two test suites
     * @return 0 if they are equal
     *         a negative value if suite1 should be earlier in a list, in other words, is less than
     *         a positive value if suite1 should be later in a list, in other words, is more than
     */
    public int compare(TestSuite suite1, TestSuite suite2) {
        // The same reference, including both being null, is equal.
        if (suite1 == suite2) {
            return 0;
        }
        else if (suite1 == null) {
            // nonNull object is more than null
            return -1;
        }
        else if (suite2 == null) {
            // nonNull object is more than null
            return 1;
        }
        
        int 
            result = 
                ObjectUtil.compare(suite1.getSuccessPercentage(), suite2.getSuccessPercentage());
                
        if (result == 0) {
            result = StringUtil.compareIgnoreCase(suite1.getName(), suite2.getName());
            if (result == 0) {
                result = ObjectUtil.compare(suite1.getId(), suite2.getId());
                if (result == 0) {
                    result = suite1.getClass().toString().compareTo(suite2.getClass().toString());
                    // Only unsaved suites (null id) whose other keys are all equal reach the
                    // identity hashes, so two distinct unsaved objects are kept apart. Saved
                    // suites with the same id and class compare equal.
                    if (result == 0 && suite1.getId() == null) {
                        result = System.identityHashCode(suite1) - System.identityHashCode(suite2);
                    }
                }
            }
        }
        
        return result;
    }
}
