/*
 * Build request event type with no state of its own; every accessor comes from BuildRequestEvent.
 */
package com.torrotix.anthill3.domain.buildrequest;

public class BuildRequestBuildNotNeededEvent extends BuildRequestEvent {

    private static final long serialVersionUID = 1L;

    public BuildRequestBuildNotNeededEvent(BuildRequest buildRequest) {
        super(buildRequest);
    }
}
