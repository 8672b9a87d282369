/*
 * Loads AnthillLicense objects through the current UnitOfWork, using one shared factory instance
 * returned by getInstance. restore looks up a single license by id, and restoreAll fetches every
 * stored license as a typed array.
 */
package com.torrotix.anthill3.domain.license;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class AnthillLicenseFactory extends Factory {
    private static AnthillLicenseFactory instance = new AnthillLicenseFactory();
    
    public static AnthillLicenseFactory getInstance() {
        return instance;
    }
    
    public AnthillLicense restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        AnthillLicense result = scope.restore(AnthillLicense.class, id);
        
        return result;
    }
    
    public AnthillLicense[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        
        AnthillLicense[] result = null;
        
        // The unit of work returns a generic Persistent array, so each element is cast into a new
        // AnthillLicense array of the same length. The order is kept as returned, with no sorting.
        Persistent[] temp = scope.restoreAll(AnthillLicense.class);
        
        AnthillLicense agent = null;
        result = new AnthillLicense[temp.length];
        
        for (int i = 0; i < temp.length; i++) {
            agent = (AnthillLicense) temp[i];
            
            result[i] = agent;
        }
        
        return result;
    }

}
