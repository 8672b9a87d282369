/*
 * Reduces a build life to the project identity fields the index works with: id, display name,
 * folder name, life-cycle model id and a one-letter type. The constructor chooses a branch by the
 * argument's runtime type and throws for any other type.
 */
package com.torrotix.anthill3.services.csindex;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;

class ProjectInfo {
    final String projectId;
    final String projectName;
    final String projectFolder;
    final String lcmId;
    final String projectType;

    /**
     * Each branch sets all five final fields and the last branch throws, so no object is built
     * with a field unset; a null argument fails both instanceof tests and reaches the throw.
     */
    public ProjectInfo(CodestationCompatableBuildLife buildLife) {
        if (buildLife instanceof BuildLife) {
            BuildLife ahBuildLife = (BuildLife) buildLife;
            Workflow workflow = ahBuildLife.getProfile().getWorkflow();
            // The id joins project and workflow ids, so project 12 with workflow 5 gives "12/5"
            // and each workflow of a project gets its own id; the other branch uses the bare
            // project id.
            projectId = workflow.getProject().getId() + "/" + workflow.getId();
            projectName = workflow.getProject().getName() + ": " + workflow.getName();
            projectFolder = workflow.getProject().getFolder().getName();
            projectType = "A";
            lcmId = workflow.getProject().getLifeCycleModel().getId().toString();
        }
        else if (buildLife instanceof CodestationBuildLife) {
            CodestationBuildLife csBuildLife = (CodestationBuildLife) buildLife;
            CodestationProject project = csBuildLife.getProject();
            projectId = project.getId().toString();
            projectName = project.getName();
            projectFolder = project.getFolder().getName();
            lcmId = project.getLifeCycleModel().getId().toString();
            projectType = "C";
        }
        else {
            throw new RuntimeException("Unrecognized build life type: " + buildLife);
        }
    }
}
