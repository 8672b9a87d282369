package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.persistent.Named;

import java.util.Date;
import java.util.Properties;

/**
 * Anything a TriggerCode points to. TriggerCode rejects owners whose class does not implement
 * this.
 */
public interface Triggerable extends Named {
    /**
     * TriggerableRunnable always passes null for owner.
     */
    public void trigger(
            Date triggerDate, Properties customProperties, Object owner);
    
    /**
     *  Must be triggerable for HTTP triggering to work.
     * @return is the triggerable able to be triggered?
     * 
     */
    public boolean isTriggerable();
}
