package com.torrotix.anthill3.domain.buildrequest;

import java.awt.Color;

/**
 * Status of a single build request. complete marks the terminal statuses Failed, New Build Life
 * Not Needed, Created New Build Life, Started Workflow and Merged; the others are still in
 * progress. Names must be unique within the class, because commons-lang registers each constant by
 * name.
 */
public class BuildRequestStatusEnum extends org.apache.commons.lang.enums.Enum {
    // Required for serialization
    private static final long serialVersionUID = 7463727317646574085L;

    /**
     * BuildRequestStatus.DELAYED_BUILD -- Waiting for build to start after being completed
     */
    public static final BuildRequestStatusEnum DELAYED_BUILD = new
            BuildRequestStatusEnum("Delayed Build", false, new Color(0xF2EEC5));

    /**
         * BuildRequestStatus.DETERMINING_QUIET_PERIOD -- Determining whether or not
         * the situation matches the quiet period conditions.
         *
         */
        public static final BuildRequestStatusEnum DETERMINING_QUIET_PERIOD = new
                BuildRequestStatusEnum("Determining Quiet Period", false, new Color(0xE9E298));

    /**
     * BuildRequestStatus.WAITING_ON_DEPENDENCY -- Request in depends on another request,
     * which is not complete.
     */
    public static final BuildRequestStatusEnum WAITING_ON_DEPENDENCY = new
            BuildRequestStatusEnum("Waiting On Dependency", false, new Color(0xF5E85B));

    /**
     * BuildRequestStatus.FAILED -- Request failed.
     */
    public static final BuildRequestStatusEnum FAILED = new
            BuildRequestStatusEnum("Failed", true, new Color(0xD88989));

    
    /**
     * BuildRequestStatus.BUILD_LIFE_NOT_NEEDED -- The buildlife that this request was made for
     * is no longer needed.
     */
    public static final BuildRequestStatusEnum BUILD_LIFE_NOT_NEEDED = new
            BuildRequestStatusEnum("New Build Life Not Needed", true, new Color(0xD1D1D1));

    /**
     * BuildRequestStatus.BUILD_LIFE_CREATED -- A buildlife has been created
     * for this request.
     */
    public static final BuildRequestStatusEnum BUILD_LIFE_CREATED = new
            BuildRequestStatusEnum("Created New Build Life", true, new Color(0x8DD889));

    /**
     * BuildRequestStatus.STARTED_WORKFLOW -- Workflow has been started
     * for this request.
     */
    public static final BuildRequestStatusEnum STARTED_WORKFLOW = new
            BuildRequestStatusEnum("Started Workflow", true, new Color(0x8DD889));
    
    /**
     * BuildRequestStatus.RESTARTING -- This request will be restarting in some way.
     */
    public static final BuildRequestStatusEnum RESTARTING = new
            BuildRequestStatusEnum("Restarting", false, new Color(0x8DD889));
    
    /**
     * This request was merged with another request. An additional build
     * life from this build test isn't necessary
     */
    public static final BuildRequestStatusEnum MERGED = new
            BuildRequestStatusEnum("Merged", true, new Color(0xD1D1D1));
    
    public static BuildRequestStatusEnum getEnum(String name) {
        // Returns null when no constant has that name.
        return (BuildRequestStatusEnum) getEnum(BuildRequestStatusEnum.class, name);
    }
    
    public static BuildRequestStatusEnum[] getEnumTypes() {
        // Builds a new array on each call, listed alphabetically rather than in declaration order.
        return new BuildRequestStatusEnum[]{
                BUILD_LIFE_NOT_NEEDED,
                BUILD_LIFE_CREATED,
                DELAYED_BUILD,
                DETERMINING_QUIET_PERIOD,
                FAILED,
                MERGED,
                RESTARTING,
                STARTED_WORKFLOW,
                WAITING_ON_DEPENDENCY,
        };
    }

    private final boolean complete;
    private final Color colorObj;
    
    private String hexColor = null;
    
    private BuildRequestStatusEnum(String name, boolean complete, Color colorObj) {
        super(name);
        
        // The constants are built during class initialization, so a null colour here would make
        // loading the class fail.
        if (colorObj == null) {
            throw new IllegalArgumentException("The parameter color must be non-null.");
        }
        this.complete = complete;
        this.colorObj = colorObj;
    }
    
    /**
     * @return Returns the complete.
     */
    public boolean isComplete() {
        return complete;
    }
    
    /**
     * @return the color associated with this status
     */
    public String getColor() {
        if (hexColor == null) {
            // Writes the lowercase hex of each channel after '#', e.g. 0xD88989 gives #d88989. The
            // string is computed once and then cached.
            StringBuilder s = new StringBuilder("#");
            s.append(Integer.toHexString(colorObj.getRed()));
            s.append(Integer.toHexString(colorObj.getGreen()));
            s.append(Integer.toHexString(colorObj.getBlue()));
            
            hexColor = s.toString();
        }
        return hexColor;
    }
    
    /**
     * @see org.apache.commons.lang.enums.Enum#toString()
     */
    @Override
    public String toString() {
        // Returns the plain name instead of the commons-lang form that includes the class name, so
        // display and getEnum use the same string.
        return this.getName();
    }
}
