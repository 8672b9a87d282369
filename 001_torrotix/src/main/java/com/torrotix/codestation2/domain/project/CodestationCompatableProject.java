package com.torrotix.codestation2.domain.project;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;

import java.io.Serializable;

/**
 * A project as Codestation sees it: either an AnthillPro build profile or a plain codestation
 * project.
 */
public interface CodestationCompatableProject
extends Comparable<CodestationCompatableProject>, Serializable {

    public Long getId();

    public String getName();

    public String getDescription();

    public boolean isAnthillProject();

    public boolean isCodestationProject();

    public CodestationCompatableArtifactSet getArtifactSet(Long id);

    public CodestationCompatableArtifactSet getArtifactSet(String name);

    public CodestationCompatableArtifactSet[] getArtifactSetArray();
}
