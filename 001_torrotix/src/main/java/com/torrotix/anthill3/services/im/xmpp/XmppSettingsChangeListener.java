/*
 * Keeps the XMPP service in step with stored settings. The persistence layer reports each stored
 * object to persistentStored, which passes JabberSettings instances to the service through
 * setXmppSettings. Deletions are ignored, so the service is not told when settings are removed.
 */
package com.torrotix.anthill3.services.im.xmpp;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEvent;
import com.torrotix.anthill3.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.anthill3.domain.singleton.im.jabber.JabberSettings;

class XmppSettingsChangeListener implements PersistentFactoryEventListener {
   
   private final XmppImServiceServer service;
   

   XmppSettingsChangeListener(XmppImServiceServer service) {
      this.service = service;
   }
   

   /**
    * Getter for service
    *
    * @return the service
    */
   XmppImServiceServer getService() {
      return this.service;
   }


   public void persistentStored(PersistentFactoryEvent event) throws Exception {
      Persistent persistent = event.getPersistent();
      
      // handle JabberSettings only
      if (JabberSettings.class.isAssignableFrom(persistent.getClass())) {
         JabberSettings state = (JabberSettings) persistent;
         getService().setXmppSettings(state);
      }
   }
   
   public void persistentDeleted(PersistentFactoryEvent event) throws Exception {
      // NOOP
   }
}
