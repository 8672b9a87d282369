package com.torrotix.anthill3.domain.persistent.events;

import java.util.EventListener;

/**
 * Both callbacks may throw. PersistentFactoryEventSupport logs the exception and still notifies
 * the remaining listeners.
 */
public interface PersistentFactoryEventListener extends EventListener {

  /*******************************************************************************
   * Invoked when a Persistent object has been stored.
   *******************************************************************************/
    public void persistentStored(PersistentFactoryEvent event) throws Exception;
  
  /*******************************************************************************
   * Invoked when a Persistent object has been deleted.
   *******************************************************************************/
    public void persistentDeleted(PersistentFactoryEvent event) throws Exception;
}
