package com.torrotix.anthill3.domain.buildrequest;

/**
 * Records what triggered a build request. Each name must be unique here, because commons-lang
 * registers constants by name when they are created.
 */
public class RequestSourceEnum
        extends org.apache.commons.lang.enums.Enum {
    
    /**
     * Required for Serialization
     */
    private static final long serialVersionUID = 2100821483295303400L;

    /**
     * RequestSource.DEPENDENCY -- Dependency triggered.
     */
    public static final RequestSourceEnum DEPENDENCY = new RequestSourceEnum("Dependency");
    
    /**
     * RequestSource.EVENT -- Event triggered.
     */
    public static final RequestSourceEnum EVENT = new RequestSourceEnum("Event");
    
    /**
     * RequestSource.MANUAL -- Manually triggered.
     */
    public static final RequestSourceEnum MANUAL = new RequestSourceEnum("Manual");
    
    /**
     * RequestSource.REPOSITORY -- Repository triggered.
     */
    public static final RequestSourceEnum REPOSITORY = new RequestSourceEnum("Repository");
    
    /**
     * RequestSource.PREFLIGHT -- Preflight triggered.
     */
    public static final RequestSourceEnum PREFLIGHT = new RequestSourceEnum("Preflight");
    
    /**
     * RequestSource.SCHEDULED -- Scheduled triggered.
     */
    public static final RequestSourceEnum SCHEDULED = new RequestSourceEnum("Scheduled");
    
    /**
     * RequestSource.TASK -- Trigger invoked via a task in a workflow.
     */
    public static final RequestSourceEnum TASK = new RequestSourceEnum("Task");
    
    /**
     * Returns null when no constant has that name.
     */
    public static RequestSourceEnum getEnum(String name) {
        return (RequestSourceEnum) getEnum(RequestSourceEnum.class, name);
    }
    
    /**
     * Constructor
     */
    private RequestSourceEnum(String name) {
        super(name);
    }
}
