/*
 * Fixed set of job states built on commons-lang Enum, each with a display name, a color and a flag
 * that says whether the state is final. Lookup by name, listing and iteration all delegate to the
 * Enum base class for this type. getEnumTypes instead returns a hand-ordered array.
 */
package com.torrotix.anthill3.services.jobs;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JobStatusEnum
extends org.apache.commons.lang.enums.Enum {
    private static final long serialVersionUID = 7463727317646574085L;
    
    /**
     * These six states are final (isDone true); the six declared below are still in progress.
     */
    public static final JobStatusEnum ABORTED = new JobStatusEnum("Aborted", "lightgray", true);
    public static final JobStatusEnum FAILED  = new JobStatusEnum("Failed",  "#c86f6f",  true);
    public static final JobStatusEnum NOT_NEEDED  = new JobStatusEnum("Not Needed",  "lightgray",  true);
    public static final JobStatusEnum SUCCESS = new JobStatusEnum("Success", "#8dd889", true);
    public static final JobStatusEnum SUCCESS_WARN = new JobStatusEnum("Success (Warning)", "#f4e48f", true);
    /**
     * FAILED and TIMED_OUT share the same color.
     */
    public static final JobStatusEnum TIMED_OUT = new JobStatusEnum("Timed Out", "#c86f6f", true);
    
    public static final JobStatusEnum ABORTING = new JobStatusEnum("Aborting", "lightgray", false);
    /**
     * No color is given, so QUEUED and RESUMING use the default white.
     */
    public static final JobStatusEnum QUEUED   = new JobStatusEnum("Queued",   false);
    public static final JobStatusEnum RESUMING = new JobStatusEnum("Resuming", false);
    public static final JobStatusEnum RUNNING  = new JobStatusEnum("Running", "#f6f4d8", false);
    public static final JobStatusEnum SUSPENDED= new JobStatusEnum("Suspended", "#FFCC66", false);
    public static final JobStatusEnum WAITING_ON_AGENTS = new JobStatusEnum("Waiting on Agents", "lightgray", false);

    private final String color;
    private final boolean isDone;
    
    public static JobStatusEnum getEnum(String name){
        // Matches on the display name, e.g. getEnum("Timed Out") returns TIMED_OUT; an unknown
        // name yields null.
        return(JobStatusEnum) getEnum(JobStatusEnum.class, name);
    }

    public static Map getEnumMap(){
        return getEnumMap(JobStatusEnum.class);
    }

    public static List getEnumList(){
        return getEnumList(JobStatusEnum.class);
    }

    public static Iterator iterator(){
        return iterator(JobStatusEnum.class);
    }

    public static JobStatusEnum[] getEnumTypes() {
        // This order differs from declaration order, which is the order getEnumList returns.
        return new JobStatusEnum[] { 
            QUEUED, RUNNING, SUCCESS, SUCCESS_WARN, FAILED, TIMED_OUT, ABORTING, ABORTED, SUSPENDED, RESUMING, WAITING_ON_AGENTS, NOT_NEEDED};
    }
    
    private JobStatusEnum(String name, boolean isDone) {
        super(name);
        color = "white";
        this.isDone = isDone;
    }
    
    private JobStatusEnum(String name, String color, boolean isDone) {
        super(name);
        this.color = color;
        this.isDone = isDone;
    }
    
    public boolean isSuccess() {
        return equals(SUCCESS) || equals(SUCCESS_WARN);
    }
    
    public boolean isError() {
        // NOT_NEEDED is final but counts as neither success nor error, and ABORTING is not counted
        // as an error.
        return equals(FAILED) || equals(TIMED_OUT) || equals(ABORTED);
        }
        
    public boolean isDone() {
        return isDone;
    }

    public String getColor() {
        return color;
    }
}
