/*
 * Callback that receives the id of a build life that has completed.
 */
package com.torrotix.anthill3.services.build;

public interface BuildEventListener {

    public void buildComplete(Long buildLifeId);
}
