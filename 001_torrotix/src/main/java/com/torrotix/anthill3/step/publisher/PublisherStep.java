package com.torrotix.anthill3.step.publisher;

import com.torrotix.anthill3.step.Step;

/**
 *
 * Base StepPublisher class
 */
public abstract class PublisherStep extends Step {
}
