/*
 * Holds a test set's name and its tests in the order they were added; QualityCenterCommand.parse
 * fills it line by line.
 */
package com.torrotix.command.test.mqc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Quality Center test set and its tests.
 */
public class TestSet implements Serializable {

    private static final long serialVersionUID = 6480325014972125633L;

    private final String name;
    private final List<Test> testList = new ArrayList<Test>();

    public TestSet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list itself, not a copy; parse adds each test through it.
     */
    public List<Test> getTestList() {
        return testList;
    }
}
