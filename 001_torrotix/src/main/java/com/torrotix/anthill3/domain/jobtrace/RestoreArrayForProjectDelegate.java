package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.persistence.Delegate;

/**
 * Names the target class, method and arguments used to restore one range of job traces for a
 * project: start is the first position and count is the number of traces.
 */
public class RestoreArrayForProjectDelegate extends Delegate {

    /**
     * Non-Transient Fields
     */
     private static final long serialVersionUID = -3580472914397304221L;
     private Class  jobTraceClass = null;
     private Handle projectHandle = null;
     private int    start         = 0;
     private int    count         = 0;

     /**
      * Construct a RestoreArrayForProjectDelegate with the given values
      * @param jobTraceClass the job trace class to restore
      * @param projectHandle the handle of the project
      * @param start the start of the range
      * @param count the number of elements in the range
      */
     public RestoreArrayForProjectDelegate(
             Class jobTraceClass, Handle projectHandle, int start, int count) {
         this.jobTraceClass = jobTraceClass;
         this.projectHandle = projectHandle;
         this.start         = start;
         this.count         = count;
     }

     /**
      * @return the jobTraceClass
      */
     @Override
     public Class getTargetClass() {
         return jobTraceClass;
     }

     /**
      * @return the name of the method
      */
     @Override
     public String getMethodName() {
         // Must match a method on jobTraceClass taking (Handle, int, int) as listed in
         // getParameterTypes().
         return "restoreAllForProject";
     }

     /**
      * @return the array of class params
      */
     @Override
     public Class[] getParameterTypes() {
         return new Class[] {
             Handle.class,
             int.class,
             int.class};
     }

     /**
      * @return the array of argument values
      */
     @Override
     public Object[] getArguments() {
         // Same order as getParameterTypes(); start and count are autoboxed to Integer.
         return new Object[] { projectHandle, start, count };
     }
}
