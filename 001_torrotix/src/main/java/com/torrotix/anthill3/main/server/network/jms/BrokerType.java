/*
 * Names the three ways the broker can be run; toString gives the display text, and only
 * OutOfProcess reports itself as restartable.
 */
package com.torrotix.anthill3.main.server.network.jms;

public enum BrokerType {

    InProcess("In Process"),
    OutOfProcess("Out of Process"),
    Unmanaged("Unmanaged");
    
    private final String desc;
    
    private BrokerType(String desc) {
        this.desc = desc;
    }
    
    public boolean isRestartable() {
        return OutOfProcess.equals(this);
    }
    
    @Override
    public String toString() {
        return desc;
    }
}
