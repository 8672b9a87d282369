/*
 * Declares the getters a project offers for its lifecycle model: its id, name and description, two
 * flags for its project kind, its lifecycle model, status group and artifact set group, and its
 * artifact sets, found one at a time by id or name, or all as an array.
 */
package com.torrotix.codestation2.domain.project;

import com.torrotix.anthill3.domain.artifacts.ArtifactSetGroup;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;

public interface WithLifeCycleModel {
    public Long getId();
    public String getName();
    public String getDescription();
    public boolean isAnthillProject();
    public boolean isCodestationProject();
    public LifeCycleModel getLifeCycleModel();
    public StatusGroup getStatusGroup();
    public ArtifactSetGroup getArtifactSetGroup();
    /**
     * Overloaded with the String version below, so a call passing a null literal needs a cast to
     * choose between them.
     */
    public CodestationCompatableArtifactSet getArtifactSet(Long id);
    public CodestationCompatableArtifactSet getArtifactSet(String name);
    public CodestationCompatableArtifactSet[] getArtifactSetArray();
}
