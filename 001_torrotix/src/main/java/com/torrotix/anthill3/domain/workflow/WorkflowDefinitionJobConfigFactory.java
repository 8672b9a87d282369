/*
 * Looks up WorkflowDefinitionJobConfig records through the unit of work returned by
 * UnitOfWork.getCurrent() at each call: by id, all of them, or by a named query run as a delegate.
 * Callers share the single instance from getInstance.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.GenericDelegate;
import com.torrotix.anthill3.persistence.UnitOfWork;

public class WorkflowDefinitionJobConfigFactory extends Factory {

    /**
     * Created eagerly when the class loads. The protected constructor still allows subclasses.
     */
    private static WorkflowDefinitionJobConfigFactory instance = 
                                        new WorkflowDefinitionJobConfigFactory();

    public static WorkflowDefinitionJobConfigFactory getInstance() {
        return instance;
    }
    
    protected WorkflowDefinitionJobConfigFactory() {
    }
    
    public WorkflowDefinitionJobConfig restore(Long id) throws PersistenceException { 
        
        UnitOfWork scope = UnitOfWork.getCurrent();
        return 
                scope.restore(WorkflowDefinitionJobConfig.class, id);
    }    
    
    public WorkflowDefinitionJobConfig [] restoreAll() throws PersistenceException { 
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The cast succeeds only when the returned array's runtime type is
        // WorkflowDefinitionJobConfig[]; an array that merely holds such elements is not enough.
        WorkflowDefinitionJobConfig [] result = (WorkflowDefinitionJobConfig [])
                scope.restoreAll(WorkflowDefinitionJobConfig.class);
        return result;
    }
    
    public WorkflowDefinitionJobConfig[] restoreAllForWorkflowDefinition(Long id) throws PersistenceException {
        // The delegate carries the target class, the query method name, its parameter types
        // ({Long}) and the id as its one argument, for the current unit of work to execute.
        Delegate delegate = new GenericDelegate(
                WorkflowDefinitionJobConfig.class, 
                "restoreAllForWorkflowDefinition", 
                new Class [] {
                    Long.class
                },
                id);
        return 
                (WorkflowDefinitionJobConfig[]) UnitOfWork.getCurrent().executeDelegate(delegate);
    }
}
