package com.torrotix.anthill3.domain.reporting.velocity;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Responsible for restoring velocity reports.
 */
public class VelocityReportFactory extends Factory {
    /**
     * Eagerly created single instance; the private constructor keeps it the only one.
     */
    private static VelocityReportFactory instance = new VelocityReportFactory();
    
    /**
     * Get the only instance.
     * 
     * @return The only instance.
     */
    public static VelocityReportFactory getInstance() {
        return instance;
    }
    
    /**
     * Hidden constructor.
     */
    private VelocityReportFactory() {
    }
    
    /**
     * Restores a velocity report for an ID.
     * 
     * @param id The ID to look up.
     * 
     * @return The restored object.
     */
    public VelocityReport restore(Long id) throws PersistenceException {

        // Every method works through the current UnitOfWork, so one must be active for the calling
        // code.
        UnitOfWork scope = UnitOfWork.getCurrent();
        VelocityReport  result = 
            scope.restore(VelocityReport.class, id);
        return result;
    }
    /**
     * Restore all velocity reports, sorted by name.
     *
     * @return All the velocity reports.
     */
    public VelocityReport [] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Persistent[] temp = scope.restoreAll(VelocityReport.class);

        // restoreAll yields Persistent[]; copying into a VelocityReport[] gives callers the typed
        // array, and arraycopy throws ArrayStoreException if any element is not a VelocityReport.
        VelocityReport  [] result = new VelocityReport [temp.length];

        System.arraycopy(temp, 0, result, 0, temp.length);

        // Ordering by name happens here, after loading, using Persistent.NameComparator; the other
        // restore methods that return arrays sort the same way.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }

    /**
     * Restore all reports that are dashboard integrated.
     * 
     * @return An array of all such reports.
     * @throws PersistenceException
     */
    public VelocityReport[] restoreAllDashboardIntegrated() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        // The operation is chosen by this string, so renaming the Java method does not change
        // which operation runs.
        GenericDelegate delegate = new GenericDelegate(
            VelocityReport.class, "restoreAllDashboardIntegrated");
        VelocityReport[] result = (VelocityReport[]) uow
            .executeDelegate(delegate);
        
        // The delegate's result must be a non-null VelocityReport[]; Arrays.sort throws on null.
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }        
    
    /**
     * Restore all objects that are project reporting integrated.
     * 
     * @return An array of all such reports.
     * @throws PersistenceException
     */
    public VelocityReport[] restoreAllProjectIntegrated() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
            VelocityReport.class, "restoreAllProjectIntegrated");
        VelocityReport[] result = (VelocityReport[]) uow
            .executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }

    /**
     * Restore all objects that are workflow reporting integrated.
     * 
     * @return An array of all such reports.
     * @throws PersistenceException
     */
    public VelocityReport[] restoreAllWorkflowIntegrated() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
            VelocityReport.class, "restoreAllWorkflowIntegrated");
        VelocityReport[] result = (VelocityReport[]) uow
            .executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restore all objects that are build life reporting integrated.
     * 
     * @return An array of all such reports.
     * @throws PersistenceException
     */
    public VelocityReport[] restoreAllBuildLifeIntegrated() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        GenericDelegate delegate = new GenericDelegate(
            VelocityReport.class, "restoreAllBuildLifeIntegrated");
        VelocityReport[] result = (VelocityReport[]) uow
            .executeDelegate(delegate);
        
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
    
    /**
     * Restore a report for a given name.
     * 
     * @param name The report name.
     * @return The report, or null.
     * @throws PersistenceException If a PersistenceException occurs.
     */
    public VelocityReport restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        RestoreForNameDelegate delegate = new RestoreForNameDelegate(
        		VelocityReport.class, name);
        
        // A null result passes through the cast unchanged.
        return (VelocityReport) uow.executeDelegate(delegate);
    }
}
