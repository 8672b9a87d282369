/*
 * Holds one shared constant, NUM_ROWS, fixed at ten rows.
 */
package com.torrotix.anthill3.dashboard.operations;

public class OperationsDashboard {
    //fields------------------------------------------------------------
    public static final int NUM_ROWS = 10;
}
