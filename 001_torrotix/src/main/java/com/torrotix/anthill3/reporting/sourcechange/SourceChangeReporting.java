/*
 * Fetches daily commit and change statistics between a start and an end day, either across
 * everything, for one project or for one workflow. Every method follows the same path: it takes
 * the unit of work returned by UnitOfWork.getCurrent(), hands it a GenericNonPersistentDelegate
 * built from this class, a method name, an array of argument types and the arguments, and returns
 * whatever executeDelegate produces as a typed list. Project and workflow arguments are turned
 * into a Handle first, so the delegate carries handles rather than the domain objects. The class
 * keeps no state between calls.
 */
package com.torrotix.anthill3.reporting.sourcechange;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.metrics.ChangesPerDay;
import com.torrotix.anthill3.metrics.CommitsPerDay;
import com.torrotix.anthill3.persistence.GenericNonPersistentDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Calendar;
import java.util.List;

/**
 * This is the Anthill API for generating source control reports.
 */
public class SourceChangeReporting {
    
    /**
     * Constructor
     */
    public SourceChangeReporting() {
        super();
    }
    
    /****************************************************
     * Commit report methods
     ****************************************************/

    public List<CommitsPerDay> getCommitsPerDay(Calendar startDay, Calendar endDay) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The cast is unchecked, and generics are erased at runtime, so a result whose elements
        // are not CommitsPerDay does not fail here; the ClassCastException appears later, when a
        // caller reads an element.
        @SuppressWarnings("unchecked")
        List<CommitsPerDay> result = (List<CommitsPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getCommitsPerDay",
                    new Class[] { Calendar.class, Calendar.class }, startDay, endDay));
        return result;
    }
    
    public List<CommitsPerDay> getCommitsPerDayForProject(Project project, Calendar startDay, Calendar endDay) throws PersistenceException {
        // The Project is reduced to a Handle before the call, and the Class array below lists
        // Handle rather than Project, so the name, the types and the arguments describe what is
        // actually passed, not this method's own signature; keep all three in step if any changes.
        Handle handle = Handle.valueOf(project);
        UnitOfWork uow = UnitOfWork.getCurrent();
        @SuppressWarnings("unchecked")
        List<CommitsPerDay> result = (List<CommitsPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getCommitsPerDayForProject",
                    new Class[] { Handle.class, Calendar.class, Calendar.class },
                    handle, startDay, endDay));
        return result;
    }
   
    /**
     * Same pattern as the project variant, with a Workflow handle in place of a Project handle.
     */
    public List<CommitsPerDay> getCommitsPerDayForWorkflow(Workflow workflow, Calendar startDay, Calendar endDay) throws PersistenceException {
        Handle handle = Handle.valueOf(workflow);
        UnitOfWork uow = UnitOfWork.getCurrent();
        @SuppressWarnings("unchecked")
        List<CommitsPerDay> result = (List<CommitsPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getCommitsPerDayForWorkflow",
                    new Class[] { Handle.class, Calendar.class, Calendar.class },
                    handle, startDay, endDay));
        return result;
    }


    public List<ChangesPerDay> getChangesPerDay(Calendar startDay, Calendar endDay) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // Change counts use the same delegate mechanism as commit counts; only the method name and
        // the ChangesPerDay element type differ.
        @SuppressWarnings("unchecked")
        List<ChangesPerDay> result = (List<ChangesPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getChangesPerDay",
                    new Class[] { Calendar.class, Calendar.class }, startDay, endDay));
        return result;
    }
    
    public List<ChangesPerDay> getChangesPerDayForProject(Project project, Calendar startDay, Calendar endDay) throws PersistenceException {
        Handle handle = Handle.valueOf(project);
        UnitOfWork uow = UnitOfWork.getCurrent();
        @SuppressWarnings("unchecked")
        List<ChangesPerDay> result = (List<ChangesPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getChangesPerDayForProject",
                    new Class[] { Handle.class, Calendar.class, Calendar.class },
                    handle, startDay, endDay));
        return result;
    }
   
    /**
     * The method name string must match this method's name exactly; a typo would not be caught at
     * compile time.
     */
    public List<ChangesPerDay> getChangesPerDayForWorkflow(Workflow workflow, Calendar startDay, Calendar endDay) throws PersistenceException {
        Handle handle = Handle.valueOf(workflow);
        UnitOfWork uow = UnitOfWork.getCurrent();
        @SuppressWarnings("unchecked")
        List<ChangesPerDay> result = (List<ChangesPerDay>)uow.executeDelegate(
                new GenericNonPersistentDelegate(SourceChangeReporting.class, "getChangesPerDayForWorkflow",
                    new Class[] { Handle.class, Calendar.class, Calendar.class },
                    handle, startDay, endDay));
        return result;
    }
}
