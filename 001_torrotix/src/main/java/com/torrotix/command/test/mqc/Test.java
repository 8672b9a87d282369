package com.torrotix.command.test.mqc;

import java.io.Serializable;

/**
 * A test of a Quality Center test set, with its last run.
 */
public class Test implements Serializable {

    private static final long serialVersionUID = 2300316785001460954L;

    private final String name;
    private final Run lastRun;

    public Test(String name, Run lastRun) {
        this.name = name;
        this.lastRun = lastRun;
    }

    public String getName() {
        return name;
    }

    public Run getLastRun() {
        return lastRun;
    }
}
