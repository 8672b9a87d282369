package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevCleanupStep;

/**
 * This class extends the CleanupStepConfig, which in turn extends StepConfig
 * This class creates a wrapper for the AccurevCleanupStep, which is used during
 * the build to cleanup changes on the repository
 * 
 *
 */
public class AccurevCleanupStepConfig extends CleanupStepConfig {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
   /**
    * Empty Constructor
    */
   public AccurevCleanupStepConfig() {
       super();
   }
   
   /**
    * Protected Constructor
    * @param isNew True if this is a new class
    */
   protected AccurevCleanupStepConfig(boolean isNew) {
       super(isNew);
   }

   /**
    * Build an accurev cleanup step
    * @return the build step
    */
   public Step buildStep() {
       // Common attributes are copied onto the step after it is constructed, so the returned step
       // carries them.
       AccurevCleanupStep step = new AccurevCleanupStep(this);
       copyCommonStepAttributes(step);
       return step;
   }
   
   /**
    * Duplicate this step
    * @return the duplicated step
    */
   public StepConfig duplicate() {
       // This config has no fields of its own, so copying the common attributes makes a full
       // duplicate.
       AccurevCleanupStepConfig result = new AccurevCleanupStepConfig();
       duplicateCommonAttributes(result);
       return result;
   }
   
}
