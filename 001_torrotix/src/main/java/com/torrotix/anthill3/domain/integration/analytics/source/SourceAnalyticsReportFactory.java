/*
 * Looks up stored source analytics reports for a build life through one shared factory instance.
 * Each lookup first checks that the build life is non-null and has an id. It then wraps a method
 * name, its argument types and the build life id, plus a report type or name where given, in a
 * GenericDelegate. The current UnitOfWork runs that delegate, and the result is cast to reports. A
 * null or unsaved build life is rejected with a PersistenceException instead of running a lookup.
 */
package com.torrotix.anthill3.domain.integration.analytics.source;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class SourceAnalyticsReportFactory extends Factory {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
     /**
     * This instance
     */
    private static SourceAnalyticsReportFactory instance =
            new SourceAnalyticsReportFactory();
 
    /**
     * Returns the instance of this factory.
     * 
     * @return The only instance of SourceAnalyticsReportFactory in the system.
     */
    public static SourceAnalyticsReportFactory getInstance() {
        return instance;
    }

    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    

    /**
     * Constructor
     */
    private SourceAnalyticsReportFactory() {
        super();
    }
    
    /**
     * Restore a set of reports by build life.
     */
    public SourceAnalyticsReport[] getReportsForBuildLife(BuildLife buildLife)
    throws PersistenceException {
        // A build life without an id has not been saved, so this case throws instead of querying.
        if (buildLife != null && buildLife.getId() != null){
            UnitOfWork scope = UnitOfWork.getCurrent();
            // The delegate names the lookup and lists the Long id as its only argument type,
            // followed by the id value itself.
            Delegate delegate = new GenericDelegate(SourceAnalyticsReport.class,
                        "getReportsForBuildLife", 
                        new Class[] {Long.class}, 
                        buildLife.getId());

            return ((SourceAnalyticsReport[]) scope.executeDelegate(delegate));
        }
        else {
            throw new PersistenceException("Cannot retrieve source analytics reports for unsaved build lives.");
        }
    }
    
    public SourceAnalyticsReport[] getReportsForBuildLifeByType(BuildLife buildLife, String reportType)
    throws PersistenceException {
        if (buildLife != null && buildLife.getId() != null){
            UnitOfWork scope = UnitOfWork.getCurrent();
            // Two argument types, the Long id then the String report type, in the same order as
            // the values passed after them.
            Delegate delegate = new GenericDelegate(SourceAnalyticsReport.class,
                        "getReportsForBuildLifeByType",
                        new Class[] {Long.class, String.class},
                        buildLife.getId(), reportType);

            return ((SourceAnalyticsReport[]) scope.executeDelegate(delegate));
        }
        else {
            throw new PersistenceException("Cannot retrieve source analytics reports for unsaved build lives.");
        }
    }
    
    public SourceAnalyticsReport getReportForBuildLifeByName(BuildLife buildLife, String reportName)
    throws PersistenceException {
        if (buildLife != null && buildLife.getId() != null){
            UnitOfWork scope = UnitOfWork.getCurrent();
            Delegate delegate = new GenericDelegate(SourceAnalyticsReport.class,
                        "getReportForBuildLifeByName",
                        new Class[] {Long.class, String.class},
                        buildLife.getId(), reportName);

            // Unlike the two lookups above, this one yields a single report rather than an array.
            return (SourceAnalyticsReport) scope.executeDelegate(delegate);
        }
        else {
            throw new PersistenceException("Cannot retrieve source analytics reports for unsaved build lives.");
        }
    }


}
