package com.torrotix.jdkfactory;

import java.util.Collections;
import java.util.Comparator;

/**
 * Gives access to java.util operations through an object, so that code using it can be given a
 * different factory in tests.
 */
public class JavaUtilFactory {
    /**
     * @return a comparator imposing the reverse of the natural ordering
     */
    public <T> Comparator<T> reverseOrder() {
        return Collections.reverseOrder();
    }
}
