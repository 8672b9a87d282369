package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.accurev.newworkspace.AccurevGetChangeLogStep;

/**
 * This class extends the GetChangelogStepConfig class, which in turn extends StepConfig
 * This class creates a wrapper for the AccurevGetChangeLogStep, which is used during
 * the build to obtain changes on the repository
 * 
 *
 */
public class AccurevGetChangelogStepConfig extends GetChangelogStepConfig {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
   /**
    * Empty Constructor
    */
   public AccurevGetChangelogStepConfig() {
   }
   
   /**
    * Protected Constructor
    * @param isNew True if this is a new class
    */
   protected AccurevGetChangelogStepConfig(boolean isNew) {
       super(isNew);
   }

   /**
    * Build an accurev get change log step
    * @return the build step
    */
   public Step buildStep() {
       // Common attributes are copied after construction, so the returned step carries them as
       // well as this config.
       AccurevGetChangeLogStep step = new AccurevGetChangeLogStep(this);
       copyCommonStepAttributes(step);
       return step;
   }
   
   /**
    * Duplicate this step
    * @return the duplicated step
    */
   public StepConfig duplicate() {
       // There are no Accurev-specific fields to copy, so the common attributes make up the whole
       // duplicate.
       AccurevGetChangelogStepConfig result = new AccurevGetChangelogStepConfig();
       duplicateCommonAttributes(result);
       return result;
   }

}
