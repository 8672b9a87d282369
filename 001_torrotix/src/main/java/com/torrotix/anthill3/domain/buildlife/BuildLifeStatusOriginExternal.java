package com.torrotix.anthill3.domain.buildlife;

/**
 * Represent the origin for a build life status that was assigned from outside the server, such as
 * through a remote request; only the message describing it is kept.
 */
public class BuildLifeStatusOriginExternal implements BuildLifeStatusOrigin {
    
    private static final long serialVersionUID = 1L;
    
    private final String message;
    
    /**
     * @param message the text describing who or what assigned the status
     */
    public BuildLifeStatusOriginExternal(String message) {
        this.message = message;
    }
    
    public String getMessage() {
        return message;
    }
    
    @Override
    public String toString() {
        return getMessage();
    }
}
