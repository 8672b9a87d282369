/*
 * Keeps the Yahoo service in step with stored settings. The persistence layer reports each stored
 * object to persistentStored, which passes YahooSettings instances to the service through
 * setYahooSettings. Deletions are ignored, so the service is not told when settings are removed.
 */
package com.torrotix.anthill3.services.im.yahoo;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.singleton.im.yahoo.YahooSettings;

class YahooSettingsChangeListener implements PersistentFactoryEventListener {
   
   private final YahooImServiceServer service;
   

   YahooSettingsChangeListener(YahooImServiceServer service) {
      this.service = service;
   }
   

   /**
    * Getter for service
    *
    * @return the service
    */
   YahooImServiceServer getService() {
      return this.service;
   }


   public void persistentStored(PersistentFactoryEvent event) throws Exception {
      Persistent persistent = event.getPersistent();
      
      // handle YahooSettings only
      if (YahooSettings.class.isAssignableFrom(persistent.getClass())) {
         YahooSettings state = (YahooSettings) persistent;
         getService().setYahooSettings(state);
      }
   }
   
   public void persistentDeleted(PersistentFactoryEvent event) throws Exception {
      // NOOP
   }
}
