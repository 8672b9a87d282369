/*
 * Abstract base for workspace-population steps that adds nothing to AbstractVcsStep.
 */
package com.torrotix.anthill3.step.vcs;

public abstract class PopulateWorkspaceStep extends AbstractVcsStep {

}
