/*
 * Looks up stored report templates through the unit of work bound to the current thread, using one
 * shared instance. Lookup by name builds on the full list, sorted by name.
 */
package com.torrotix.anthill3.domain.template.reporting;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

public class ReportTemplateFactory extends Factory {
    //////////////
    // Constants
    
    private static ReportTemplateFactory instance = new ReportTemplateFactory();
    
    
    //////////////////////
    // Static Accessors

    public static ReportTemplateFactory getInstance() {
        return instance;
    }

    
    //////////////////
    // Initialization

    private ReportTemplateFactory() {
        super();
        
    }
    
    
    ////////////////////
    // Query Functions

    public ReportTemplate restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ReportTemplate result = scope.restore(ReportTemplate.class, id);
        return result;
    }

    /**
     * Copies the untyped results into a typed array and sorts it with the persistent name
     * comparator, so callers get templates in name order.
     */
    public ReportTemplate[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        ReportTemplate[] result = null;
        Persistent[] temp = scope.restoreAll(ReportTemplate.class);
        result = new ReportTemplate[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        
        return result;
    }
    
    /**
     * Scans every template, so the cost grows with the number of templates. The match ignores
     * case, the first hit in name order wins, and null is returned when nothing matches. name must
     * not be null, since equalsIgnoreCase is called on it.
     */
    public ReportTemplate restoreForName(String name) throws PersistenceException {
        ReportTemplate result = null;
        
        for (ReportTemplate template : restoreAll()) {
            if (name.equalsIgnoreCase(template.getName())) {
                result = template;
                
                break;
            }
        }
        
        return result;
    }

}
