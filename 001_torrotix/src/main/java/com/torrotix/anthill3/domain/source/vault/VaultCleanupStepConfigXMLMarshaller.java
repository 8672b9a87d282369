package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;

/**
 * Marshaller/unmarshaller for VaultCleanupStepConfig objects
 */
public class VaultCleanupStepConfigXMLMarshaller extends StepConfigXMLMarshaller<StepConfig> {
    /** SVUID */
    private static final long serialVersionUID = -472795181585085905L;
    
}
