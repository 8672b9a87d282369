/*
 * Abstract base with no members of its own, placing integration steps under Step.
 */
package com.torrotix.anthill3.step.integration;

import com.torrotix.anthill3.step.Step;

public abstract class IntegrationStep
    extends Step {

}
