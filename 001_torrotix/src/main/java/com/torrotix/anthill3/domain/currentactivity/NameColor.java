/*
 * A serializable pair of a display name and a color, copied from a status or priority enum. There
 * is one create overload per enum type: build request status, workflow status, workflow priority
 * and job status. Each returns null for null input, so optional values can be passed straight
 * through.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;

import java.io.Serializable;

public class NameColor
implements Serializable {
    private static final long serialVersionUID = 1L;
    
    ////
    //// Static
    ////

    static NameColor create(BuildRequestStatusEnum e) {
        // Null stays null instead of producing a NameColor with empty fields.
        NameColor result = null;
        if (e != null) {
            result = new NameColor(e.getName(), e.getColor());
        }
        return result;
    }

    static NameColor create(WorkflowStatusEnum e) {
        NameColor result = null;
        if (e != null) {
            result = new NameColor(e.getName(), e.getColor());
        }
        return result;
    }

    static NameColor create(WorkflowPriorityEnum e) {
        NameColor result = null;
        if (e != null) {
            result = new NameColor(e.getName(), e.getColor());
        }
        return result;
    }
    
    /**
     * Same pattern as the other overloads, for job status values.
     */
    static NameColor create(JobStatusEnum e) {
        NameColor result = null;
        if (e != null) {
            result = new NameColor(e.getName(), e.getColor());
        }
        return result;
    }

    ////
    //// Instance
    ////

    private String name;
    private String color;

    /**
     * Package-private, so outside callers obtain instances from the create methods.
     */
    NameColor(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
