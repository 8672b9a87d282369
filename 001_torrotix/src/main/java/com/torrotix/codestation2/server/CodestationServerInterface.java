/*
 * Declares the lookups that Codestation clients call, split into three families: build life
 * lookups, ProjectInfo lookups and DependencyPlan lookups. Only the two build life lookups narrow
 * their failures to CodestationServerException, whose code tells the kind of failure; every other
 * method throws plain Exception. ProjectInfo and DependencyPlan can be asked for from a domain
 * object or from a parsed project file.
 */
package com.torrotix.codestation2.server;

import com.torrotix.codestation2.common.DependencyPlan;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationCompatableProject;

/**
 * Build life, artifact set, project and dependency lookups of the Codestation repository. The
 * server answers them itself (CodestationServer) or forwards them (RemoteCodestationServer).
 */
public interface CodestationServerInterface {

    public BuildLifeInfoResult getBuildLifeInfo(BuildLifeInfoRequest request)
    throws CodestationServerException;

    /**
     * Extends getBuildLifeInfo: the request also names a set, and the result adds its artifact set
     * id.
     */
    public BuildLifeArtifactSetInfoResult getBuildLifeArtifactSetInfo(
            BuildLifeArtifactSetInfoRequest request)
    throws CodestationServerException;

    public ProjectInfo getProjectInfo(ProjectInfoRequest infoRequest) throws Exception;

    public ProjectInfo getProjectInfo(CodestationCompatableProject project) throws Exception;

    public ProjectInfo getProjectInfo(CodestationCompatableBuildLife buildLife) throws Exception;

    public ProjectInfo getProjectInfo(Project projectXml) throws Exception;

    /**
     * Takes the parsed project file together with a chosen build life rather than either alone.
     */
    public ProjectInfo getProjectInfo(Project projectXml, CodestationCompatableBuildLife buildLife)
    throws Exception;

    public DependencyPlan getDependencyPlan(CodestationCompatableBuildLife buildLife) throws Exception;

    public DependencyPlan getDependencyPlan(Project projectXml) throws Exception;

    /**
     * Same pairing as the two-argument getProjectInfo, but returns a DependencyPlan.
     */
    public DependencyPlan getDependencyPlan(Project projectXml, CodestationCompatableBuildLife buildLife)
    throws Exception;
}
