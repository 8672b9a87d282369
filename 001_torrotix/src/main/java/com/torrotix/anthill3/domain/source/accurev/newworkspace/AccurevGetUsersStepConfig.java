package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.GetUsersStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevGetUsersStep;

/**
 * This class extends the GetUsersStepConfig class, which in turn extends StepConfig
 * This class creates a wrapper for the AccurevGetUsersStep, which is used during
 * the build to get users from the repository
 * 
 *
 */
public class AccurevGetUsersStepConfig extends GetUsersStepConfig {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
   /**
    * Empty Constructor
    */
   public AccurevGetUsersStepConfig() {
   }
   
   /**
    * Protected Constructor
    * @param isNew True if this is a new class
    */
   protected AccurevGetUsersStepConfig(boolean isNew) {
       super(isNew);
   }
   
   /**
    * Build an accurev get users step
    * @return the build step
    */
   public Step buildStep() {
       // Common attributes are copied after construction, so the returned step carries them.
       AccurevGetUsersStep step = new AccurevGetUsersStep(this);
       copyCommonStepAttributes(step);
       return step;
   }
   
   /**
    * There are no Accurev-specific fields, so copying the common attributes is a full duplicate.
    */
   public StepConfig duplicate() {
       AccurevGetUsersStepConfig result = new AccurevGetUsersStepConfig();
       duplicateCommonAttributes(result);
       return result;
   }

}
