package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

/**
 * Resource Type is the template object used to create security resources.
 * All Resources have a type.
 * The type contains allowed ResourceAction objects that
 * the associated ResourceRole objects may grant/deny to a resource.
 */
public class ResourceType extends AbstractPersistent
{
    /**
     * Package-private so that same-package code, such as the XML marshaller, can pick the isNew
     * flag passed to the persistent base.
     */
    private static final long serialVersionUID = 1L;

    
    // CONSTANTS //

    public static final long TYPE_PROJECT = 1L;
    public static final long TYPE_SYSTEM_FUNCTION = 2L;
    public static final long TYPE_ENVIRONMENT = 3L;
    public static final long TYPE_WORKFLOW = 4L;
    public static final long TYPE_CODESTATON = 5L;
    public static final long TYPE_REPOSITORY = 6L;
    public static final long TYPE_FOLDER = 7L;
    public static final long TYPE_LIBRARY_WORKFLOW = 8L;
    public static final long TYPE_LIBRARY_JOB = 9L;
    public static final long TYPE_SCRIPT_GROUP = 10L;
    public static final long TYPE_AGENT = 11L;
    public static final long TYPE_LIFE_CYCLE_MODEL = 12L;
    public static final long TYPE_ENV_GROUP = 13L;
    public static final long TYPE_DIST_SERVER = 14L;
    public static final long TYPE_AGENT_RELAY = 15L;
    public static final long TYPE_ARTIFACT_SET = 16L;
    public static final long TYPE_REQUEST_PLAN = 17L;

    
    // ATTRIBUTES //
    
    private String name;
    /**
     * The actions array is held privately. getActions and setActions each clone it, so callers
     * never share this array, though the ResourceAction elements themselves are shared.
     */
    private ResourceAction[] actions;
    
    
    // CONSTRUCTORS //
    
    /**
     * Constructor
     */
    public ResourceType()
    {
        super();
    }

    
    /**
     * Constructor
     */
    ResourceType(boolean isNew)
    {
        super(isNew);
    }
    
    
    // PUBLIC METHOD //
    
    @Override
    public String getName()
    {
        return name;
    }


    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }


    /**
     * Returns an array of the actions the resource-type can use.
     * @see #setActions(ResourceAction[])
     */
    public ResourceAction[] getActions()
    {
        return actions == null ? null : actions.clone();
    }
    
    
    /**
     * Sets the actions that roles can use for the resource-type. 
     * @param actions an array of actions that are allowed to be used. 
     */
    public void setActions(ResourceAction[] actions)
    {
        this.actions = actions == null ? null : actions.clone();
    }


    /**
     * Returns a ResourceAction with the name actionName from the actions of this object.
     * @param actionName
     * @see #getActions()
     */
    public ResourceAction getActionByName(String actionName)
    {
        // The actions must be set first, because a null array throws NullPointerException here.
        // Matching is exact and case-sensitive, the first match wins, and null is returned when no
        // action has the name.
        ResourceAction action = null;
        for (ResourceAction actionTemp : actions)
        {
            if (actionTemp.getName().equals(actionName))
            {
                action = actionTemp;
                break;
            }
        }
        return action;
    }
}
