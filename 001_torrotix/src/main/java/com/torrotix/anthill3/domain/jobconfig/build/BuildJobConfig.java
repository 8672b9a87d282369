/*
 * Stateless persistent type whose constructors defer to AbstractPersistent; the build importer
 * keys old handles by this class.
 */
package com.torrotix.anthill3.domain.jobconfig.build;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;

public class BuildJobConfig extends AbstractPersistent {
    private static final long serialVersionUID = 4272406632845321197L;
    
    
    protected BuildJobConfig(boolean isNew) {
        super(isNew);
    }
    
    
    protected BuildJobConfig() {
    }
}
