/*
 * Base for steps that carry a Builder; getBuilder returns null until setBuilder has been called.
 */
package com.torrotix.anthill3.step.builder;

import com.torrotix.anthill3.domain.builder.Builder;
import com.torrotix.anthill3.step.Step;

public abstract class BuildStep
        extends Step {

    private Builder builder = null;
    
    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    public Builder getBuilder() {
        return this.builder;
    }
}
