package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevPopulateWorkspaceStep;

/**
 * This class extends the PopulateWorkspaceStepConfig class, which in turn extends StepConfig
 * This class creates a wrapper for the AccurevPopulateWorkspaceStep, which is used during
 * the build to populate the workspace from the repository
 * 
 *
 */
public class AccurevPopulateWorkspaceStepConfig extends PopulateWorkspaceStepConfig {

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;
    
    /**
     * Defaults to true, so a config built with either constructor overwrites on update until it is
     * set otherwise.
     */
    protected boolean overwriteOnUpdate = true;

   /**
    * Empty Constructor
    */
   public AccurevPopulateWorkspaceStepConfig() {
   }
   
   /**
    * Protected Constructor
    * @param isNew True if this is a new object
    */
   protected AccurevPopulateWorkspaceStepConfig(boolean isNew) {
       super(isNew);
   }
   
   /**
    * Build an accurev populate workspace step
    */
   public Step buildStep() {
       AccurevPopulateWorkspaceStep step = new AccurevPopulateWorkspaceStep(this);
       copyCommonStepAttributes(step);
       return step;
   }
   
   public StepConfig duplicate() {
       AccurevPopulateWorkspaceStepConfig result = new AccurevPopulateWorkspaceStepConfig();
       duplicateCommonAttributes(result);
       
       // This must be copied explicitly. Otherwise the duplicate keeps the default of true
       // whatever this config holds.
       result.setOverwriteOnUpdate(isOverwriteOnUpdate());
       return result;
   }
   
   /**
    * @return the overwriteOnUpdate
    */
   public boolean isOverwriteOnUpdate() {
       return overwriteOnUpdate;
   }

   /**
    * @param overwriteOnUpdate the overwriteOnUpdate to set
    */
   public void setOverwriteOnUpdate(boolean overwriteOnUpdate) {
       // Only a real change marks the object dirty. Setting the value it already has leaves it
       // unmodified.
       if (this.overwriteOnUpdate != overwriteOnUpdate) {
           setDirty();
           this.overwriteOnUpdate = overwriteOnUpdate;
       }
   }
}
