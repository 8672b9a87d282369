/*
 * Stores the workspace date as a string property on the current job trace and parses it back into
 * a Date with the same pattern, committing any open unit of work after a change.
 */
package com.torrotix.anthill3.runtime.scripting.properties;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkspaceDate {
    public final static String PROPERTY_NAME = "workspace.date";
    /**
     * With hh as a 12-hour clock, the a marker is what tells morning from afternoon, and z keeps
     * the zone so parsing restores the same instant.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss.S a z";

    /**
     * Get the current workspace date
     * @return the Date of the current workspace
     */
    public static Date getDate() {
        Date date = null;
        
        // A missing property leaves the result null instead of failing.
        String dateStr = JobTraceLookup.getCurrent().getProperty(PROPERTY_NAME);
        
        if (dateStr != null) {
            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
            try {
                date = formatter.parse(dateStr);
            } catch (ParseException e) {
                // A stored string that no longer matches the pattern surfaces as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }
        
        return date;
    }
    
    /**
     * Get the current workspace date
     * @return the Date of the current workspace
     */
    public static Object get() {
        return getDate();
    }
    
    public static void setDate(Date date) {
        // Update the workspace date property
        DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
        JobTraceLookup.getCurrent().setProperty(PROPERTY_NAME, formatter.format(date));
        
        if (UnitOfWork.hasCurrent()) {
            try {
                // Committing persists the new property at once; the checked PersistenceException
                // is rewrapped so the method declares no exceptions.
                UnitOfWork.getCurrent().commit();
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }

    /**
     * The private constructor keeps the class to static use only.
     */
    private WorkspaceDate() {}
}
