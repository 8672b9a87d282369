/*
 * Keeps the MSN service in step with stored settings. The persistence layer reports each stored
 * object to persistentStored, which passes MsnSettings instances to the service through
 * setMsnSettings. Deletions are ignored, so the service is not told when settings are removed.
 */
package com.torrotix.anthill3.services.im.msn;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.singleton.im.msn.MsnSettings;

class MsnSettingsChangeListener implements PersistentFactoryEventListener {
   
   private final MsnImServiceServer service;
   

   MsnSettingsChangeListener(MsnImServiceServer service) {
      this.service = service;
   }
   

   /**
    * Getter for service
    *
    * @return the service
    */
   MsnImServiceServer getService() {
      return this.service;
   }


   public void persistentStored(PersistentFactoryEvent event) throws Exception {
      Persistent persistent = event.getPersistent();
      
      // handle MsnSettings only
      if (MsnSettings.class.isAssignableFrom(persistent.getClass())) {
         MsnSettings state = (MsnSettings) persistent;
         getService().setMsnSettings(state);
      }
   }
   
   public void persistentDeleted(PersistentFactoryEvent event) throws Exception {
      // NOOP
   }
}
