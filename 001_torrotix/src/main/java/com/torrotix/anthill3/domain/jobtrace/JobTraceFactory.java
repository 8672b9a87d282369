package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.Factory;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.persistence.collections.PersistentArrayList;
import com.torrotix.persistence.collections.PersistentHashMap;

/**
 * Provide methods to create and retrieve job traces.
 */
public class JobTraceFactory
    extends Factory {

    /**
     * Created eagerly once; getBaseInstance() always returns this same object.
     */
    private static JobTraceFactory instance = new JobTraceFactory();


    /**
     * @return the base instance to use
     */
    public static JobTraceFactory getBaseInstance() {
        return JobTraceFactory.instance;
    }


    /**
     * Constructor.
     */
    protected JobTraceFactory() {
        // protected to force use of getBaseInstance()
    }


    /**
     * Get the object based on its ID.
     *
     * @param id the ID of the object.
     * @return the object.
     * @throws PersistenceException if there is a problem.
     */
    public JobTrace restore(Long id)
        throws PersistenceException {

        // Needs a current UnitOfWork; the trace is restored through it.
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(JobTrace.class, id);
    }


    /**
     * Lazy load the array of step traces for a JobTrace.
     * @param jobTrace the job trace.
     * @throws PersistenceException if there is a problem.
     */
    protected void lazyRestoreStepTraceArrayForJobTrace(JobTrace jobTrace) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        RestoreStepTraceArrayForJobTraceDelegate delegate =
                new RestoreStepTraceArrayForJobTraceDelegate(new Handle(jobTrace));

        // The delegate runs inside the current unit of work and returns the persisted step traces.
        PersistentArrayList<StepTrace> stepList = (PersistentArrayList) scope.executeDelegate(delegate);

        for (StepTrace stepTrace : stepList) {
            // Points each loaded step trace back at this in-memory job trace instead of a
            // separately restored copy.
            stepTrace.setJobTrace(jobTrace);
        }

        ClassMetaData<JobTrace> md = ClassMetaData.get(JobTrace.class);
        // Injected by field name, so renaming JobTrace.stepList breaks this lazy load.
        md.injectFieldValue(jobTrace, "stepList", stepList);
    }


    /**
     * Lazy load the map of properties for a JobTrace.
     * @param jobTrace the job trace.
     * @throws PersistenceException if there is a problem.
     */
    protected void lazyRestorePropertiesForJobTrace(JobTrace jobTrace) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        RestorePropertiesForJobTraceDelegate delegate =
                new RestorePropertiesForJobTraceDelegate(new Handle(jobTrace));
        PersistentHashMap propMap = (PersistentHashMap) scope.executeDelegate(delegate);
        ClassMetaData md = ClassMetaData.get(JobTrace.class);
        // Injected by field name, so renaming JobTrace.name2property breaks this lazy load.
        FieldMetaData fmd = md.getFieldMetaData("name2property");
        fmd.injectValue(jobTrace, propMap);
    }
}
