package com.torrotix.anthill3.services.monitor;

import java.io.Serializable;

/**
 * Serializable pair of a workflow status name and the color used to display it. Instances are
 * compared by value on both strings.
 */
public class WorkflowStatus
implements
        Serializable {
    private static final long serialVersionUID = 1;
    private String name;
    private String color;

    public WorkflowStatus() {}

    public WorkflowStatus(String name, String color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String status) {
        this.name = status;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof WorkflowStatus) {
            WorkflowStatus rhs = (WorkflowStatus)obj;
            String name = getName();
            String color = getColor();
            String rhsName = rhs.getName();
            String rhsColor = rhs.getColor();
            // Either field may be null. Two nulls count as equal, and a null never equals a
            // non-null value.
            result = ((name != null && name.equals(rhsName)) || (name == null && rhsName == null))
                    && ((color != null && color.equals(rhsColor)) || (color == null && rhsColor == null));
        }
        return result;
    }

    @Override
    public int hashCode() {
        String name = getName();
        String color = getColor();
        int result = 1113111;
        // Null fields hash as 0, so hashing stays consistent with equals when a field is unset.
        result = 331313 * result + (name != null ? name.hashCode() : 0);
        result = 331313 * result + (color != null ? color.hashCode() : 0);
        return result;
    }
}
