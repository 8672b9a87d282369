/*
 * Abstract persistent dashboard base type; its only addition is NUM_ROWS, set to 10.
 */
package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.persistent.Persistent;

public abstract class Dashboard implements Persistent {
    
    
    public static final int NUM_ROWS = 10;
    
    public Dashboard() {
        
    }
    
}
