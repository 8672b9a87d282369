/*
 * Persistent security function that carries a name and a deletable flag, together with a fixed
 * catalogue of function ids and a prebuilt Handle for each. The static helpers check the "read"
 * permission on one of those handles through the Authority singleton. hasPermission returns a
 * boolean and turns a checked PersistenceException into an unchecked PersistenceRuntimeException,
 * while assertPermission passes the call straight through. The deprecated constants are aliases
 * that share the same objects as their current names.
 */
package com.torrotix.anthill3.domain.security;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;

public class SystemFunction extends AbstractPersistent {

    /**
     * Get a handle for the SystemFunction with the given Id.
     * @param areaClass - the class the handle refers to.
     * @param id - the id of the SystemFunction to get a handle for.
     * @return a handle for the SystemFunction with the given Id.
     */
    private static Handle newHandle(Class<?> areaClass, Long id) {
        // The static Handle fields below call this during class initialization, and each of them
        // passes SystemFunction.class as the class.
        return new Handle(areaClass, id);
    }
    
    /**
     * Check whether the current user has read permission on the given function.
     * @param function - function to check permissions on
     * @return boolean permission
     */
    public static boolean hasPermission(Handle function) {
        try {
            // Only the "read" permission is checked. The result comes directly from Authority for
            // the current user.
            return Authority.getInstance().hasPermission(
                    function, "read");
        }
        catch (PersistenceException e) {
            // The exception is wrapped in an unchecked one, so callers can use this in expressions
            // without a throws clause.
            throw new PersistenceRuntimeException(e);
        }
    }

    /**
     * Ensure the current user has read permission on the given function.
     * @param function - function to check permissions on
     */
    public static void assertPermission(Handle function) {
        // Unlike hasPermission, there is no try/catch here, because the delegated call is made
        // without handling PersistenceException.
        Authority.getInstance().assertPermission(
                function, "read");
    }

    private static final long serialVersionUID = 476921062181761922L;
    
    /**
     * Ids 5, 8, 12, 13 and 14 are not defined here. Each id below has a matching Handle field, so
     * an id and its handle must be changed together.
     */
    public static final Long ADMIN_TAB_ID = Long.valueOf(1);
    public static final Long SYSTEM_TAB_ID = Long.valueOf(2);
    public static final Long REPORTING_TAB_ID = Long.valueOf(3);
    public static final Long AUDITING_ID = Long.valueOf(4);
    public static final Long REPO_ADMIN_ID = Long.valueOf(6);
    public static final Long ENV_ADMIN_ID = Long.valueOf(7);
    public static final Long SCHEDULE_ADMIN_ID = Long.valueOf(9);
    public static final Long NOTIFICATION_ADMIN_ID = Long.valueOf(10);
    public static final Long STAMP_ADMIN_ID = Long.valueOf(11);
    public static final Long SCRIPT_ADMIN_ID = Long.valueOf(15);
    public static final Long REPORT_ADMIN_ID = Long.valueOf(16);
    public static final Long SECURITY_ADMIN_ID = Long.valueOf(17);
    public static final Long LIFE_CYCLE_MODEL_ADMIN_ID = Long.valueOf(18);
    public static final Long INTEGRATION_ADMIN_ID = Long.valueOf(19);
    public static final Long SERVER_ADMIN_ID =  Long.valueOf(20);
    public static final Long RESTART_WORKFLOW_ID =  Long.valueOf(21);
    public static final Long PRIORITIZE_WORKFLOW_ID =  Long.valueOf(22);
    public static final Long DELETE_RUNTIME_HISTORY_ID =  Long.valueOf(23);
    public static final Long MANUALLY_ADD_STAMP_ID =  Long.valueOf(24);

    /**
     * Each alias is assigned the very same Long object as its replacement, so both == and equals
     * hold between the old and new names.
     */
    @Deprecated
    public static final Long ADMINISTRATION_ID = ADMIN_TAB_ID;
    @Deprecated
    public static final Long SYSTEM_ADMIN_ID = SYSTEM_TAB_ID;
    @Deprecated
    public static final Long REPORTING_ID = REPORTING_TAB_ID;
    @Deprecated
    public static final Long AGENT_ADMIN_ID = ENV_ADMIN_ID;
    @Deprecated
    public static final Long DELETE_BUILD_LIFE_ID = DELETE_RUNTIME_HISTORY_ID;
    
    /**
     * Static fields are initialized in textual order, so the id constants must stay declared above
     * these handle fields.
     */
    public static final Handle ADMINISTRATION_TAB = 
        newHandle(SystemFunction.class, ADMIN_TAB_ID);
    public static final Handle SYSTEM_TAB = 
        newHandle(SystemFunction.class, SYSTEM_TAB_ID);
    public static final Handle REPORTING_TAB = 
        newHandle(SystemFunction.class, REPORTING_TAB_ID);
    public static final Handle AUDITING = 
        newHandle(SystemFunction.class, AUDITING_ID);
    public static final Handle REPO_ADMIN = 
        newHandle(SystemFunction.class, REPO_ADMIN_ID);
    public static final Handle ENV_ADMIN = 
        newHandle(SystemFunction.class, ENV_ADMIN_ID);
    public static final Handle SCHEDULE_ADMIN = 
        newHandle(SystemFunction.class, SCHEDULE_ADMIN_ID);
    public static final Handle NOTIFICATION_ADMIN = 
        newHandle(SystemFunction.class, NOTIFICATION_ADMIN_ID);
    public static final Handle STAMP_ADMIN = 
        newHandle(SystemFunction.class, STAMP_ADMIN_ID);
    public static final Handle SCRIPT_ADMIN = 
        newHandle(SystemFunction.class, SCRIPT_ADMIN_ID);
    public static final Handle REPORT_ADMIN =
        newHandle(SystemFunction.class, REPORT_ADMIN_ID);
    public static final Handle SECURITY_ADMIN = 
        newHandle(SystemFunction.class, SECURITY_ADMIN_ID);
    public static final Handle LIFE_CYCLE_MODEL_ADMIN = 
        newHandle(SystemFunction.class, LIFE_CYCLE_MODEL_ADMIN_ID);
    public static final Handle INTEGRATION_ADMIN = 
        newHandle(SystemFunction.class, INTEGRATION_ADMIN_ID);
    public static final Handle SERVER_ADMIN = 
        newHandle(SystemFunction.class, SERVER_ADMIN_ID);
    public static final Handle RESTART_WORKFLOW = 
        newHandle(SystemFunction.class, RESTART_WORKFLOW_ID);
    public static final Handle PRIORITIZE_WORKFLOW = 
        newHandle(SystemFunction.class, PRIORITIZE_WORKFLOW_ID);
    public static final Handle DELETE_RUNTIME_HISTORY =
        newHandle(SystemFunction.class, DELETE_RUNTIME_HISTORY_ID);
    public static final Handle MANUALLY_ADD_STAMP = 
        newHandle(SystemFunction.class, MANUALLY_ADD_STAMP_ID);

    /**
     * These aliases refer to the same Handle instances as the current constants, not to copies.
     */
    @Deprecated
    public static final Handle ADMINISTRATION = 
        ADMINISTRATION_TAB;
    @Deprecated
    public static final Handle SYSTEM_ADMIN = SYSTEM_TAB;
    @Deprecated
    public static final Handle REPORTING = REPORTING_TAB;
    @Deprecated
    public static final Handle AGENT_ADMIN = 
        ENV_ADMIN;
    @Deprecated
    public static final Handle DELETE_BUILD_LIFE = DELETE_RUNTIME_HISTORY;
    
    private String name;
    /**
     * This has no initializer, so it is false until setDeleteable or persistence code sets it.
     */
    private boolean deleteable;
    

    /**
     * Constructor
     * @param isNew - boolean new
     */
    public SystemFunction(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Constructor
     * @param id
     * @param name
     */
    public SystemFunction(Long id, String name) {
        // This constructor calls setId and assigns the name directly, so unlike setName it does
        // not call setDirty.
        setId(id);
        this.name = name;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.Persistent#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }
    
    /**
     * @param name - String
     */
    public void setName(String name) {
        // The object is marked dirty before the name is assigned, even when the new name equals
        // the old one.
        setDirty();
        this.name = name;
    }

    /**
     * @return boolean deleteable
     */
    public boolean isDeleteable() {
        return deleteable;
    }

    /**
     * @param deleteable - boolean
     */
    public void setDeleteable(boolean deleteable) {
        setDirty();
        
        // The flag is assigned after setDirty, and a call with an unchanged value still marks the
        // object dirty.
        this.deleteable = deleteable;
    }
}
