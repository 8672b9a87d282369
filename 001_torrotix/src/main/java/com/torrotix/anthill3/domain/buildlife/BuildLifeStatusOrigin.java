/*
 * Common type for whatever assigned a build life status, with a readable message.
 */
package com.torrotix.anthill3.domain.buildlife;

import java.io.Serializable;

public interface BuildLifeStatusOrigin extends Serializable {
    public String getMessage();
    
    @Deprecated
    public String toString();
}
