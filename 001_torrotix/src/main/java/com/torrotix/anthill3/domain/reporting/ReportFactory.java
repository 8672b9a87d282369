package com.torrotix.anthill3.domain.reporting;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.persistent.RestoreForNameDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory class for Report domain objects.
 */
public class ReportFactory extends Factory {

    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static ReportFactory instance = new ReportFactory();

    /**
     * @return the shared instance of this class
     */
    public static ReportFactory getInstance() {
        return instance;
    }

    //--------------------------------------------------------------------------
    /**
     * Constructor.
     */
    private ReportFactory() {
        super();
    }

    //**************************************************************************
    // Restore Methods
    //**************************************************************************
    /**
     * Restore a persisted Report based on its id.
     *
     * @param id the critieria to search for
     * @return the matching Report.
     */
    public Report restore(Long id) throws PersistenceException {
        // Looks the report up in the UnitOfWork returned by getCurrent(), not in one passed in by
        // the caller.
        UnitOfWork scope = UnitOfWork.getCurrent();
        Report returnValue = scope
                .restore(Report.class, id);
        return returnValue;
    }


    /**
     * @return an array with all persisted Reports, 
     * sorted by name
     * @throws PersistenceException
     */
    public Report[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Report[] result = null;
        Persistent[] temp = scope.restoreAll(Report.class);
        // scope.restoreAll returns Persistent[], so the elements are copied into a new Report[] to
        // get a typed array. arraycopy throws ArrayStoreException if any element is not a Report.
        result = new Report[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);

        // Sorted in place by name before it is returned.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }


    /**
     * Restore the persisted Report with the given name.
     * 
     * @param name the search criteria
     * @return the matching Report
     * @throws PersistenceException
     */
    public Report restoreForName(String name) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        RestoreForNameDelegate delegate = new RestoreForNameDelegate(Report.class, name);
        Report result = (Report) uow.executeDelegate(delegate);

        return result;
    }

}
