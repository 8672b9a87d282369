package com.torrotix.anthill3.domain.buildrequest;

public class BuildRequestFailedEvent extends BuildRequestEvent {
    
    private static final long serialVersionUID = 1L;

    public BuildRequestFailedEvent(BuildRequest buildRequest) {
        super(buildRequest);
    }
}
