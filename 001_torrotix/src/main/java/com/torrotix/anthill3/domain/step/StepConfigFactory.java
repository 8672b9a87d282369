/*
 * Loads StepConfig objects through the current UnitOfWork: one by id, or arrays selected by job
 * config, step type or plugin. Each array query builds a GenericDelegate naming a restore method
 * and its single Handle parameter type. The unit of work executes that delegate, and its result is
 * cast to the expected array type. One instance is created in a static initializer and served by
 * getInstance.
 */
package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class StepConfigFactory extends Factory {

    //--------------------------------------------------------------------------
    // Members
    //--------------------------------------------------------------------------

    // static instance
    private static StepConfigFactory instance;
    static final Long JOB_CONFIG_RESOURCE_TYPE_ID = 9L;

    // static init
    static {
        instance = new StepConfigFactory();
    }

    public static StepConfigFactory getInstance() {
        return instance;
    }


    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------

    // Protect the empty constructor
    protected StepConfigFactory() {
        super();
    }

    public StepConfig restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // Restores through the abstract StepConfig class, so the returned object is always an
        // instance of some concrete subclass.
        StepConfig result = scope.restore(StepConfig.class, id);
        return result;
    }
    
    public StepConfig[] restoreAllForJobConfig(JobConfig jobConfig) throws PersistenceException {
        // Converts the job to a Handle and delegates, so both overloads run the same query.
        return restoreAllForJobConfig(Handle.valueOf(jobConfig));
    }
    
    public StepConfig[] restoreAllForJobConfig(Handle configHandle) throws PersistenceException {

        // The method name, the parameter type array and the argument are passed separately, and
        // they must agree with each other.
        GenericDelegate delegate = new GenericDelegate(StepConfig.class, "restoreAllForJobConfig",
                new Class[] {Handle.class}, 
                configHandle);
        return 
            ((StepConfig[]) UnitOfWork.getCurrent().executeDelegate(delegate));
    }
    
    public StepTypeStepConfig[] restoreAllForStepType(StepType stepType) throws PersistenceException {
        // The cast requires the delegate to return an actual StepTypeStepConfig[]; an array
        // created with the wider StepConfig type would throw ClassCastException here.
        GenericDelegate delegate = new GenericDelegate(StepConfig.class, "restoreAllForStepType",
                new Class[] {Handle.class}, 
                Handle.valueOf(stepType));
        return 
            ((StepTypeStepConfig[]) UnitOfWork.getCurrent().executeDelegate(delegate));
    }
    
    public StepTypeStepConfig[] restoreAllForPlugin (Plugin plugin) throws PersistenceException {
        // Follows the same pattern as restoreAllForStepType, keyed by the plugin's handle.
        GenericDelegate delegate = new GenericDelegate(StepConfig.class, "restoreAllForPlugin",
                new Class[] {Handle.class}, 
                Handle.valueOf(plugin));
        return 
            ((StepTypeStepConfig[]) UnitOfWork.getCurrent().executeDelegate(delegate));
    }

}
