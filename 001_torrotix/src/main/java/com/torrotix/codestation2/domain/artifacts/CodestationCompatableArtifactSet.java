package com.torrotix.codestation2.domain.artifacts;

import java.io.Serializable;

/**
 * A named set of artifacts that a build life publishes into the Codestation repository.
 */
public interface CodestationCompatableArtifactSet extends Serializable {

    public Long getId();

    public String getName();

    public String getDescription();
}
