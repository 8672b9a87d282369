/*
 * Defines a fixed set of three workflow priorities built on the commons-lang Enum class. Each
 * carries a color string and an integer weight that serves as its id, as its sort key and as the
 * basis for choosing the higher of two priorities.
 */
package com.torrotix.anthill3.domain.workflow;

import java.util.List;

/**
 * Priority levels for workflows, each with a display color and a weight.
 */
public class WorkflowPriorityEnum extends org.apache.commons.lang.enums.Enum implements Comparable {
    private static final long serialVersionUID = 1L;

    public final static WorkflowPriorityEnum HIGH = new WorkflowPriorityEnum("High", "#ff0000", 1); 
    public final static WorkflowPriorityEnum NORMAL = new WorkflowPriorityEnum("Normal", "#ffffff", 0);                          
    public final static WorkflowPriorityEnum LOW = new WorkflowPriorityEnum("Low", "#d0d0d0", -1);   
    private final String color;
    
    public static WorkflowPriorityEnum getEnum(String name) {
        return (WorkflowPriorityEnum) getEnum(WorkflowPriorityEnum.class, name);
    } 
    
    /**
     * Searches the registered constants linearly by weight: getEnum(-1) returns LOW and getEnum(1)
     * returns HIGH, while an unmatched id such as 2 returns null.
     */
    public static WorkflowPriorityEnum getEnum(int id) {
        List priorityList = getEnumList(WorkflowPriorityEnum.class);
        
        for (int i = 0; i < priorityList.size(); i++) {
            WorkflowPriorityEnum priority = (WorkflowPriorityEnum) priorityList.get(i);
            
            if (id == priority.getId()) {
                return priority;
            }
        }
        
        return null;
    }
    
    /**
     * The constructor overwrites this initial 0, so each constant holds the weight it was declared
     * with.
     */
    private int weight = 0;
    
    private WorkflowPriorityEnum(String name, 
            String color,
            int weight) {
        super(name);
        this.color = color;
        this.weight = weight;
    }
    
    public String getColor() {
        return color;
    }
    
    public boolean isHigh() {
        return this.equals(HIGH);
    }
    
    public boolean isNormal() {
        return this.equals(NORMAL);
    }
    
    public boolean isLow() {
        return this.equals(LOW);
    }
    
    public int getId() {
        return this.weight;
    }
    
    /**
     * Orders by weight, so HIGH ranks above NORMAL, which ranks above LOW. A null or non-priority
     * argument compares as equal and yields 0.
     */
    public int compareTo(Object obj) {
        int result = 0;
        
        if (obj != null && obj instanceof WorkflowPriorityEnum) {
            WorkflowPriorityEnum priority = (WorkflowPriorityEnum) obj;
            
            if (weight > priority.weight) {
                result = 1;
            }
            else if (weight < priority.weight) {
                result = -1;
            }
        }
        
        return result;
    }
    
    /**
     * Returns whichever priority has the greater weight, or this when the argument is null. On
     * equal weights the argument is returned, so LOW.compare(NORMAL) gives NORMAL and
     * HIGH.compare(LOW) gives HIGH.
     */
    public WorkflowPriorityEnum compare(WorkflowPriorityEnum priority) {
        if (priority == null || weight > priority.weight) {
            return this;
        }
        else {
            return priority;
        }
    }
    
    public List getEnumList() {
        return getEnumList(WorkflowPriorityEnum.class);
    }
}
