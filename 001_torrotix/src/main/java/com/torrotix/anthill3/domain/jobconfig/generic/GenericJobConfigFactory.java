package com.torrotix.anthill3.domain.jobconfig.generic;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.RestoreAllForProjectDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Singleton factory that restores GenericJobConfig instances through the current UnitOfWork.
 */
public class GenericJobConfigFactory extends Factory {
    //----------------------------------------------------------------------------------------------
    // Factory Method(s)
    //----------------------------------------------------------------------------------------------
    //
    // We're a singleton, return a single instance
    //
    private static GenericJobConfigFactory instance = new GenericJobConfigFactory();
    /** 
     * Obtain a singleton instance of this class.
     * @return an instance of this class. 
     */
    public static GenericJobConfigFactory getInstance() {
        return instance;
    }

    //----------------------------------------------------------------------------------------------
    // Constructor(s)
    //----------------------------------------------------------------------------------------------
    //
    // Protected constructor b\c we're a singleton
    //
    protected GenericJobConfigFactory() {
        // do nothing
    }
    
    //----------------------------------------------------------------------------------------------
    // Implementation(s)
    //----------------------------------------------------------------------------------------------
    /** 
     * Restore a GenericJobConfig from the repo.
     * @param id the id of the object to restore.
     * @return the restored object if any, else null. 
     */
    public GenericJobConfig restore(Long id) throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        // This restores by JobConfig.class. The cast throws ClassCastException if the stored job
        // config is another subtype.
        final GenericJobConfig result = (GenericJobConfig) scope.restore(JobConfig.class, id);
        return result;
    }
    
    /** 
     * Restore all GenericJobConfig's from the repo. 
     * @return an array of all GenericJobConfig's (empty array if none is found).
     */
    public GenericJobConfig[] restoreAll() throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        GenericJobConfig[] result = null;

        final Persistent [] temp = scope.restoreAll(JobConfig.class);

        result = new GenericJobConfig [temp.length];
        // arraycopy throws ArrayStoreException if any restored element is not a GenericJobConfig.
        // The result is then sorted by name.
        System.arraycopy(temp, 0, result, 0,  temp.length);

        Arrays.sort(result, 
                    new Persistent.NameComparator());

        return result;
    }
    
    public GenericJobConfig [] restoreAllForProject(Project project) throws PersistenceException {
        GenericJobConfig [] result = null;
        
        // A project without an id has not been stored, so it can own no job configs. An empty
        // array is returned without a query.
        if (project.getId() == null) {
            result = new GenericJobConfig[0];
        }
        else {
            result = restoreAllForProject(new Handle(project));
        }
        
        return result;
    }
    
    
    /** 
     * Restore GenericJobConfig's for the specified project handle from the repo. 
     * @param handle the handle of the project.
     * @return the project's GenericJobConfig's sorted by name.
     */
    public GenericJobConfig [] restoreAllForProject(final Handle handle) throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        GenericJobConfig [] result = null;

        final RestoreAllForProjectDelegate delegate = new RestoreAllForProjectDelegate(handle, JobConfig.class);
        // The cast requires the delegate to return a GenericJobConfig[]. The result is sorted by
        // name below.
        result = (GenericJobConfig[]) scope.executeDelegate(delegate);

        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
}
