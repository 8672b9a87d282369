package com.torrotix.anthill3.services.trigger;

import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.TriggerFactory;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.event.EventFilter;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.exception.ExceptionService;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds one EventListener for each event trigger whose script produced a filter. It also indexes
 * triggers by script so that a changed script can re-register them. All map access goes through
 * the synchronized methods.
 */
public class EventTriggerService {
    private static final Logger log =
        Logger.getLogger(EventTriggerService.class.getName());

    
    /**
     * Singleton instance.
     */
    private static final EventTriggerService instance =
        new EventTriggerService();

    /**
     * Private constructor 
     */
    private EventTriggerService() {
        try {
            // Loads every event trigger when the singleton is created. A trigger that fails to
            // register is reported and skipped, so the rest still register.
            EventTrigger[] triggers = TriggerFactory.getInstance().restoreAllEventTriggers();
            
            for (EventTrigger trigger : triggers) {
                try {
                    registerEventTrigger(trigger);
                }
                catch (Exception e) {
                    ExceptionService.getInstance().handleSystemException(e);
                }
            }
        }
        catch (Exception e) {
            ExceptionService.getInstance().handleSystemException(e);
        }
    }

    /**
     * Accessor for the singleton instance.
     * @return the singleton instance
     */
    public static EventTriggerService getInstance() {
        return instance;
    }
    
    /**
     * EventListener that is bound to a particular EventTrigger.
     * Activates when it receives an EventObject that verifies with its criteria.
     */
    public static class FilteredEventListener implements EventListener {
        /**
         * Holds a Handle rather than the trigger, so each event dereferences the trigger inside
         * the unit of work used for that event.
         */
        Handle triggerHandle = null;
        EventFilter filter = null;

        FilteredEventListener(EventTrigger trigger, EventFilter filter) {
            this.triggerHandle = new Handle(trigger);
            this.filter = filter;
        }
        
        public void handleEvent(EventObject event) {
            UnitOfWork uow = null;
            boolean created = false;
            try {
                // Reuses the current unit of work if there is one. Otherwise it opens one as the
                // system user.
                if (UnitOfWork.hasCurrent()){
                    uow = UnitOfWork.getCurrent();
                } else {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    created = true;
                }
                
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
            
            try {
                EventTrigger trigger = (EventTrigger)this.triggerHandle.dereference();
                trigger.trigger(new Date(), null, event);
            } finally {
                if (created) {
                    uow.close();
                }
            }
        }

        public Class<?> getEventClass() {
            return filter.getEventClass();
        }

        public Criteria[] getCriteria() {
            return filter.getCriteria();
        }
        
    }
    
    /**
     * Map between EventTriggers and their registered EventListeners.
     * Only triggers whose generated filter was not null have an entry.
     * Guarded by this service's lock.
     */
    protected final HashMap<EventTrigger, EventListener> eventTrigger2listener 
                                        = new HashMap<EventTrigger, EventListener>();
    
    protected final HashMap<Script, Set<EventTrigger>> script2eventTriggers 
                                        = new HashMap<Script, Set<EventTrigger>>();

    /**
     * Generate an EventListener for the EventTrigger and add it to the
     * EventService for listening.
     * @param trigger
     * @throws Exception:  Thrown if the script does not properly
     * compile or execute.
     */
    protected synchronized void registerEventTrigger(EventTrigger trigger) throws Exception {
        // Removing first means a re-registration replaces the old listener instead of adding a
        // second one for the same id.
        removeEventTrigger(trigger.getId());    // make sure any old triggers are gone
        
        EventFilter newfilter = null;
            
        Script eventScript = trigger.getEventScript();
        
        // A trigger without a script gets no entry in either map and no listener.
        if (eventScript != null) {
            Set<EventTrigger> triggerSet = script2eventTriggers.get(eventScript);
            
            if (triggerSet == null) {
                triggerSet = new HashSet<EventTrigger>();
                script2eventTriggers.put(eventScript, triggerSet);
            }
            
            // Added to the script map before the script is evaluated. A trigger whose script
            // returns null or throws is therefore still re-registered when that script is stored
            // again.
            triggerSet.add(trigger);

            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("trigger", trigger);
            binding.put("workflow", trigger.getWorkflow());
            binding.put("project", trigger.getProject());
            
            // The script sees trigger, workflow and project and must return an EventFilter or
            // null. Null leaves the trigger without a listener.
            newfilter = (EventFilter) ScriptEvaluator.evaluate(eventScript.getBody(),
                                                               eventScript.getLanguage(),
                                                               binding);
            
            if (newfilter != null) {
                EventListener newlistener = new FilteredEventListener(trigger, newfilter);
                eventTrigger2listener.put(trigger, newlistener);
                EventService.getInstance().registerEventListener(newlistener);
            }
            
            log.debug("registered trigger " + trigger.getClass().getName() + " " + trigger.getId());
        }
    }
    
    /**
     * Unregisters the trigger with the given id and drops it from the
     * script to trigger map.
     * @param triggerId
     */
    protected synchronized void removeEventTrigger(Long triggerId) {
        // if there was prior registration for it, remove it
        EventTrigger removedTrigger = null;
        EventListener removedListener = null;
        
        // Matched by id, so a freshly restored instance finds the entry of the older one. The loop
        // breaks right after the remove, so iteration never continues over the changed map.
        for (EventTrigger eventTrigger : eventTrigger2listener.keySet()) {
            if (triggerId.equals(eventTrigger.getId())) {
                removedTrigger = eventTrigger;
                removedListener = eventTrigger2listener.get(removedTrigger);
                eventTrigger2listener.remove(removedTrigger);
                
                break;
            }
        }
        
        if (removedListener != null) {
            EventService.getInstance().removeEventListener(removedListener);
        }
        
        // also remove from the script to trigger map
       
        List<Script> removedScripts = new ArrayList<Script>();
        
        // Scripts left with no triggers are collected here and removed after the loop. Removing
        // them during the keySet iteration would throw ConcurrentModificationException.
        if (triggerId != null) {
            for (Script script : script2eventTriggers.keySet()) {
                Set<EventTrigger> triggerSet = script2eventTriggers.get(script);
                
                if (triggerSet != null) {
                    for (Iterator<EventTrigger> it = triggerSet.iterator(); it.hasNext();) {
                        if (triggerId.equals(it.next().getId())) {
                            it.remove();
                        }
                    }
                }
                
                if (triggerSet.isEmpty()) {
                    removedScripts.add(script);
                }
            }
        }
        
        for (Script removedScript : removedScripts) {
            script2eventTriggers.remove(removedScript);
        }
    }

    /**
     * Re-registers every EventTrigger that uses the given script.
     * @param script
     * @throws Exception:  Thrown if the script does not properly
     * compile or execute.
     */
    protected synchronized void updateEventTriggersWithScript(Script script) throws Exception {
        Set<EventTrigger> triggerSet = script2eventTriggers.get(script);
        
        // No entry means no registered trigger uses this script, and nothing happens.
        if (triggerSet != null) {
            // iterate over a copy, registering a trigger changes the set
            for (EventTrigger trigger : new ArrayList<EventTrigger>(triggerSet)) {
                // Each trigger is loaded again by class and id, so registration uses its current
                // stored state rather than the instance held in the map.
                trigger = (EventTrigger) new Handle(trigger.getClass(), trigger.getId()).dereference();
                registerEventTrigger(trigger);
            }
        }
    }
}
