package com.torrotix.anthill3.domain.buildlife;

import java.io.Serializable;

/**
 * Interface for a BuildLifeStampOrigin to be used in a BuildLifeStamp
 */
public interface BuildLifeStampOrigin extends Serializable {
    
}
