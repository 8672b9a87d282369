package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.LabelStepConfigDescriptor;

/**
 * Descriptor for a CvsLabelStepConfig object.
 */
public class CvsLabelStepConfigDescriptor
extends LabelStepConfigDescriptor {
	
	 /**
      * Constructor
      * @param stepConfig the CvsLabelStepConfig to describe
      */
     public CvsLabelStepConfigDescriptor(CvsLabelStepConfig stepConfig) {
         // Describes the config with only what the label step descriptor provides.
         super(stepConfig);
     }
     
}
