package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;

import java.io.Serializable;
import java.util.Date;

/**
 * A build life as Codestation sees it: either an AnthillPro build life or one made by a plain
 * codestation project.
 */
public interface CodestationCompatableBuildLife
extends Comparable<CodestationCompatableBuildLife>, Serializable {

    public Long getId();

    public User getUser();

    public CodestationCompatableProject getCodestationProject();

    public Date getStartDate();

    public String getLatestStatusName();

    public String getLatestStampValue();

    public CodestationCompatableBuildLife[] getDependencyBuildLifeArray();

    public CodestationCompatableBuildLife getPrevBuildLife();

    public CodestationCompatableBuildLife getNextBuildLife();
}
