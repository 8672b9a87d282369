/*
 * Sorts test cases so failures come first, then by name ignoring case;
 * TestSuite.getSortedTestCases uses it.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

/**
 * Orders failed tests before successful ones, then by name ignoring case.
 */
public class TestCaseComparator implements Comparator<TestCase> {

    /**
     * Constructor
     */
    public TestCaseComparator() {
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(TestCase test1, TestCase test2) {

        if (test1 == test2) {
            return 0;
        }

        // Null sorts before any test case. Two nulls are caught by the identity check above and
        // compare as equal.
        if (test1 == null) {
            return -1;
        }
        else if (test2 == null) {
            return 1;
        }

        boolean test1Success = test1.isSuccess();
        boolean test2Success = test2.isSuccess();
        // A failed test sorts before a passed one whatever their names. Names decide the order
        // only when both tests have the same outcome.
        if (!test1Success && test2Success) {
            return -1;
        }
        else if (test1Success && !test2Success) {
            return 1;
        }
        
        return StringUtil.compareIgnoreCase(test1.getName(), test2.getName());
    }
}
