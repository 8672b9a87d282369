package com.torrotix.anthill3.domain.notification;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.ObjectUtil;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Decides per event by running a beanshell script that sees the event as "event".
 */
public class ScriptedWorkflowCaseSelector extends AbstractPersistent implements WorkflowCaseSelector {
    private static final long serialVersionUID = -2820493111579279738L;
    
    /**
     * Lets the script compare against WorkflowStatusEnum values without a full class name.
     */
    private static final String[] SCRIPT_IMPORTS = {"com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum"};
    
    String name = null;
    String description = null;
    String script = null;

    public ScriptedWorkflowCaseSelector() {
        super(true);
    }
    
    /**
     * Used with false when restoring an existing selector.
     */
    ScriptedWorkflowCaseSelector(boolean isNew) {
        super(isNew);
    }

    
    public boolean accept(EventObject event) {
        boolean result = false;
        // With no script every event is rejected.
        if (getScript() != null) {
            Map<String, Object> binding = new HashMap<String, Object>();
            binding.put("event", event);
            // The script must return a Boolean; any other type fails the cast.
            Boolean boolResult = (Boolean) ScriptEvaluator.evaluate(getScript(), "beanshell", binding, SCRIPT_IMPORTS);
            result = boolResult.booleanValue();
        }
        return result;
    }
    
    /**
     *  Getter for the name property.
     *  @return the current value of the name property
     */
    public String getName() {
        return this.name;
    }
    
    
    /**
     * Setter for the name property.
     * @param newName the new name value
     */
    public void setName( String newName ) {
        if ( !ObjectUtil.isEqual( this.name, newName ) ) {
            setDirty();
            
            this.name = newName;
        }
    }
    
    /**
     * Getter for the description property.
     * @return the current value of the description property
     */
    public String getDescription(){
        return this.description;
    }
    
    /**
    * Setter for the description property.
    * @param newDescription the new description value
    */
    public void setDescription( String newDescription ) {
        if ( !ObjectUtil.isEqual( this.description, newDescription ) ) {
            setDirty();
            
            this.description = newDescription;
        }
    }

    /**
     *  Getter for the script property.
     *  @return the current value of the script property
     */
    public String getScript() {
        return this.script;
    }


    /**
     * Setter for the script property.
     * @param newScript the new script value
     */
    public void setScript( String newScript ) {
        if ( !ObjectUtil.isEqual( this.script, newScript ) ) {
            setDirty();
            
            this.script = newScript;
        }
    }

    /**
     * Deletion is refused while any notification scheme still refers to this selector.
     */
    public void delete() 
    throws UnableToDeleteException {
        try {
            String[] schemeNames = ScriptedWorkflowCaseSelectorFactory.getInstance()
                .getNotificationSchemeNamesForCaseSelector(this);
            
            // The message lists every scheme, e.g. "in use by Notification Schemes - A, B".
            if (schemeNames.length > 0) {
                StringBuilder message = new StringBuilder(
                    "in use by Notification Schemes - ");
                message.append(schemeNames[0]);
                for (int i = 1; i < schemeNames.length; i++) {
                    message.append(", ");
                    message.append(schemeNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException error) {
            throw new UnableToDeleteException( error.getMessage(), error );
        }

        // Runs only after the in-use check has passed.
        super.delete();
    }
}
