/*
 * Looks up scripted workflow case selectors in the current unit of work: by id, all at once sorted
 * by name, or by name through a delegate. It also reports which notification schemes refer to a
 * selector, which ScriptedWorkflowCaseSelector.delete uses to refuse deletion while any scheme
 * names it. Every method reads UnitOfWork.getCurrent, so a unit of work must be active when they
 * are called.
 */
package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ScriptedWorkflowCaseSelectorFactory extends Factory {

    /**
     * Created eagerly at class load and shared by all callers; the constructor is protected so
     * only subclasses can make others.
     */
    private static ScriptedWorkflowCaseSelectorFactory instance = 
        new ScriptedWorkflowCaseSelectorFactory();
    
    public static ScriptedWorkflowCaseSelectorFactory getInstance() {
        return instance;
    }
    
    protected ScriptedWorkflowCaseSelectorFactory() {
    }
    
    public ScriptedWorkflowCaseSelector restore( Long id ) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ScriptedWorkflowCaseSelector result = 
            scope.restore( ScriptedWorkflowCaseSelector.class, id );
        
        return result;
    }
    
    public ScriptedWorkflowCaseSelector[] restoreAll()
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ScriptedWorkflowCaseSelector[] result = null;

        // restoreAll returns a Persistent array, so its elements are copied into a typed array
        // before being sorted in memory by name; an empty result gives an empty array.
        Persistent[] temp = scope.restoreAll(ScriptedWorkflowCaseSelector.class);
        
        result = new ScriptedWorkflowCaseSelector[temp.length];
        
        System.arraycopy(temp, 0, result, 0, temp.length);
        
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    public ScriptedWorkflowCaseSelector restoreForName( String name )
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(ScriptedWorkflowCaseSelector.class, name);
        
        return (ScriptedWorkflowCaseSelector) uow.executeDelegate( delegate );
    }

    /**
     * @return the names of notification schemes that use this selector.
     */
    public String[] getNotificationSchemeNamesForCaseSelector(
        ScriptedWorkflowCaseSelector selector) 
    throws PersistenceException {
        // Wraps the selector in a Handle so both overloads share the same lookup.
        return getNotificationSchemeNamesForCaseSelector(new Handle(
            selector));
    }

    /**
     * @return the names of notification schemes that use the selector,
     *         or an empty array if the selector has no id yet.
     */
    public String[] getNotificationSchemeNamesForCaseSelector(
        Handle selectorHandle) 
    throws PersistenceException {
        // A selector with no id returns an empty array without running the query, so deleting a
        // never-saved selector is not blocked.
        if (selectorHandle.getId() == null) {
            return new String[0];
        }
        // The delegate is given the method name, a single Long parameter type and the id as
        // argument; its result is cast to String[].
        Delegate delegate = new GenericNonPersistentDelegate(ScriptedWorkflowCaseSelector.class,
                "getNotificationSchemeNamesForCaseSelector", 
                new Class[] {Long.class}, selectorHandle.getId());
        return (String[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
