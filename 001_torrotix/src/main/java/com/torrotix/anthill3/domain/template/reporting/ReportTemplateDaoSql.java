/*
 * Puts every write of a report template behind the REPORT_ADMIN system function: insert, update
 * and delete each assert that permission and then pass the object to the generic DaoSql code.
 * Restoring is inherited unchanged, so reads get no check here.
 */
package com.torrotix.anthill3.domain.template.reporting;

import com.torrotix.anthill3.domain.persistent.DaoSql;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.SystemFunction;

import org.apache.log4j.Logger;

/**
 * The ReportTemplateDaoSql class provides the SQL functionality for restoring or persisting
 * ReportTemplate objects.
 */
public class ReportTemplateDaoSql
    extends DaoSql {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    /** Logger */
    private static final Logger log = Logger.getLogger(ReportTemplateDaoSql.class);
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    /**
     * @see DaoSql#insert(Persistent)
     */
    public void insert(Persistent p)
            throws PersistenceException {
        // The check runs before the write, so if it throws, super.insert never runs and nothing is
        // stored.
        SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
        super.insert(p);
    }

    /**
     * @see DaoSql#update(Persistent)
     */
    public void update(Persistent p)
            throws PersistenceException {
        // Same guard as insert: the update reaches DaoSql only after the permission assertion
        // returns.
        SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
        super.update(p);
    }

    /**
     * @see DaoSql#delete(Persistent)
     */
    public void delete(Persistent p)
            throws PersistenceException {
        // Deletion is gated the same way, and the assertion must stay first so that a refused call
        // removes nothing.
        SystemFunction.assertPermission(SystemFunction.REPORT_ADMIN);
        super.delete(p);
    }

} // ReportTemplateDaoSql
