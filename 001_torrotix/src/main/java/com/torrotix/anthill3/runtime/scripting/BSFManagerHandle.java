/*
 * Holds a single BSFManager reference that stays null until setManager is called, and returns it
 * through getManager.
 */
package com.torrotix.anthill3.runtime.scripting;

import org.apache.bsf.BSFManager;

public class BSFManagerHandle {
    
    private BSFManager manager = null;

    
    public BSFManagerHandle() {
        // intentionally left empty
    }


    public BSFManager getManager() {
        return manager;
    }

    
    public void setManager(BSFManager manager) {
        this.manager = manager;
    }
}
