/*
 * ClearQuest bug-server settings: a database name and schema, plus an owned list of record type
 * mappings, on top of the BugServer credentials. The setters call setDirty only when a value
 * actually changes, using null-safe string comparison. Adding a mapping makes this instance its
 * owner, and the list is handed out only as an array copy. The tracker description is the database
 * name, and the settings report running client-side.
 */
package com.torrotix.anthill3.domain.singleton.bugs.clearquest;

import com.torrotix.anthill3.domain.singleton.bugs.BugServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClearQuest extends BugServer {

    /**
     * serial version UID
     */
    private static final long serialVersionUID = 431356679898026948L;

    /**
     * The Clear Quest database name.
     */
    private String databaseName = null;

    /**
     * The Clear Quest database schema.
     */
    private String databaseSchema = null;

    /**
     * The Clear Quest record type mappings.
     */
    private List<ClearQuestRecordTypeMapping> cqRecordTypeMappings = 
            new ArrayList<ClearQuestRecordTypeMapping>();

    /**
     * Default constructor.
     */
    public ClearQuest() {
        super();
    }

    /**
     * @param isNew
     */
    public ClearQuest(boolean isNew) {
        super(isNew);
    }
    
    /**
     * @return the databaseName
     */
    public String getDatabaseName() {
        return databaseName;
    }


    /**
     * @param newDatabaseName the databaseName to set
     */
    public void setDatabaseName(String newDatabaseName) {
        // StringUtils.equals treats two nulls as equal, so setting null over null leaves the
        // object clean.
        if (!StringUtils.equals(this.databaseName, newDatabaseName)) {
            this.setDirty();
            this.databaseName = newDatabaseName;
        }
    }

    /**
     * @return the databaseSchema
     */
    public String getDatabaseSchema() {
        return databaseSchema;
    }


    /**
     * @param newDatabaseSchema the databaseSchema to set
     */
    public void setDatabaseSchema(String newDatabaseSchema) {
        if (!StringUtils.equals(this.databaseSchema, newDatabaseSchema)) {
            this.setDirty();
            this.databaseSchema = newDatabaseSchema;
        }
    }

    /**
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#getIssueTrackerName()
     */
    @Override
    public String getIssueTrackerName() {
        return "IBM Rational ClearQuest";
    }

    /**
     * @see com.torrotix.anthill3.domain.singleton.bugs.BugServer#getIssueTrackerDescription()
     */
    @Override
    public String getIssueTrackerDescription() {
        // Returns null when no database name has been set.
        return getDatabaseName();
    }

    /**
     * @param newRecordTypeMapping
     *            the recordTypeMapping to add.
     */
    public void addRecordTypeMapping(ClearQuestRecordTypeMapping newRecordTypeMapping) {
        // A mapping is taken in when it belongs to another owner or is not yet in the list.
        // Re-adding one that is already owned by this instance and already listed does nothing.
        // The contains check relies on the mapping's equals.
        if ((newRecordTypeMapping.getOwner() != this)
                || (!cqRecordTypeMappings.contains(newRecordTypeMapping))) {
            this.setDirty();
            // The owner is set before the add, so the stored mapping points back at this instance.
            newRecordTypeMapping.setOwner(this);
            this.cqRecordTypeMappings.add(newRecordTypeMapping);
        }
    }

    /**
     * @param oldRecordTypeMapping
     *            the recordTypeMapping to remove.
     */
    public void removeRecordTypeMapping(ClearQuestRecordTypeMapping oldRecordTypeMapping) {
        // An unknown mapping returns quietly, so removing the same mapping twice marks the object
        // dirty only once.
        if ((this.cqRecordTypeMappings == null) 
                || !this.cqRecordTypeMappings.contains(oldRecordTypeMapping)) {
            return;
        }

        this.setDirty();
        this.cqRecordTypeMappings.remove(oldRecordTypeMapping);
    }

    /**
     * @return an array of the record type mappings for this clear quest
     * instance.
     */
    public ClearQuestRecordTypeMapping[] getRecordTypeMappingArray() {
        // The array is freshly sized to the list, so callers can change it without changing the
        // list; the mapping objects themselves are shared.
        ClearQuestRecordTypeMapping[] result = 
                new ClearQuestRecordTypeMapping[this.cqRecordTypeMappings.size()];
        this.cqRecordTypeMappings.toArray(result);
        return result;
    }

    
    @Override
    public String toString() {
        String s = "ClearQuest [";
        s += " userName: " + getUsername();
        // The password is masked whenever it is set. The script is shown only when there is no
        // password, and neither appears when both are null.
        if (getPassword() != null) {
            s += " password: ****";
        }
        else if (getPasswordScript() != null) {
            s += " passwordScript: " + getPasswordScript();
        }
        s += " databaseName: " + this.databaseName;
        s += " databaseSchema: " + this.databaseSchema;
        s += "]";
        return s;
    }

    @Override
    public boolean isRunServerSide() {
        return false;
    }
}
