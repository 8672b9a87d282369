/*
 * Defines the fixed set of workflow property types as a commons-lang Enum, each with a display
 * name, a numeric id and a multi-valued flag. Types are looked up by name through the commons-lang
 * Enum registry, or by id with a linear scan. A nested marshalling strategy converts types to and
 * from their names for XML and falls back to TEXT when a name is absent or unknown. The
 * constructor is private, so the constants declared here are the only instances.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.commons.util.xml.HandleNonExistentElement;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;

import java.util.ArrayList;
import java.util.List;

public class WorkflowPropertyTypeEnum extends org.apache.commons.lang.enums.Enum implements Comparable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are not contiguous because no constant uses 2, so getEnum(2) returns null. Only SELECT
     * and MULTI_SELECT are flagged multi-valued.
     */
    public static final WorkflowPropertyTypeEnum TEXT = new WorkflowPropertyTypeEnum("Text", 0, false);
    public static final WorkflowPropertyTypeEnum SELECT = new WorkflowPropertyTypeEnum("Select", 1, true);
    public static final WorkflowPropertyTypeEnum CHECKBOX = new WorkflowPropertyTypeEnum("Checkbox", 3, false);
    public static final WorkflowPropertyTypeEnum MULTI_SELECT =
            new WorkflowPropertyTypeEnum("Multi-Select", 4, true);

    public static final WorkflowPropertyTypeEnum TEXT_AREA =
            new WorkflowPropertyTypeEnum("Text Area", 5, false);

    public static final WorkflowPropertyTypeEnum TEXT_SECURE =
            new WorkflowPropertyTypeEnum("Text (secure)", 6, false);

    public static WorkflowPropertyTypeEnum getEnum(String name) {
        return (WorkflowPropertyTypeEnum) getEnum(WorkflowPropertyTypeEnum.class, name);
    }

    /**
     * Walks the registered constants in declaration order and returns the first one whose id
     * matches, or null when none does; for example, id 5 yields TEXT_AREA.
     */
    public static WorkflowPropertyTypeEnum getEnum(int id) {
        WorkflowPropertyTypeEnum result = null;
        List<WorkflowPropertyTypeEnum> typeList = getEnumList(WorkflowPropertyTypeEnum.class);
        for (int i = 0; i < typeList.size(); i++) {
            WorkflowPropertyTypeEnum type = typeList.get(i);
            if (id == type.getId()) {
                result = type;
                break;
            }
        }

        return result;
    }

    /**
     * Copies the registry list into a new ArrayList, so callers may add to or remove from the
     * result.
     */
    public static List<WorkflowPropertyTypeEnum> getEnumList() {
        List<WorkflowPropertyTypeEnum> enumList = new ArrayList<WorkflowPropertyTypeEnum>();
        enumList.addAll(getEnumList(WorkflowPropertyTypeEnum.class));
        return enumList;
    }

    /**
     * This is the strategy named on WorkflowProperty's type field, so it governs how the type-name
     * element is read and written.
     */
    public static class WorkflowPropertyTypeEnumItemMarshallingStrategy implements ItemMarshallingStrategy<WorkflowPropertyTypeEnum>, HandleNonExistentElement {

        public WorkflowPropertyTypeEnum convertToObject(Class<WorkflowPropertyTypeEnum> convertTo, String value) {
            if (convertTo == null) {
                throw new IllegalArgumentException("The parameter convertTo must be non-null.");
            }
            // A null or unrecognised name yields TEXT rather than null, so a deserialized property
            // always gets a type. On success the name is looked up a second time to return the
            // match.
            if (value == null || getEnum(value) == null) {
                return TEXT;
            }
            else {
                return getEnum(value);
            }
        }

        public String convertToString(WorkflowPropertyTypeEnum value) {
            if (value != null) {
                return value.getName();
            }
            else {
                return null;
            }
        }
    }

    private int id;
    private boolean multiValued;

    private WorkflowPropertyTypeEnum(String name, int id, boolean multiValued) {
        super(name);
        this.id = id;
        this.multiValued = multiValued;
    }

    public boolean isText() {
        return equals(TEXT);
    }

    public boolean isTextArea() {
        return equals(TEXT_AREA);
    }

    public boolean isSelect() {
        return equals(SELECT);
    }

    public boolean isMultiSelect() {
        return equals(MULTI_SELECT);
    }

    public boolean isCheckbox() {
        return equals(CHECKBOX);
    }

    public boolean isTextSecure() {
        return equals(TEXT_SECURE);
    }

    public int getId() {
        return id;
    }

    /**
     * Ordering is by display name, not id, so "Checkbox" sorts before "Text" even though its id is
     * larger. A null argument or a non-type argument compares as 0.
     */
    public int compareTo(Object obj) {
        int result = 0;

        if (obj != null && obj instanceof WorkflowPropertyTypeEnum) {
            WorkflowPropertyTypeEnum type = (WorkflowPropertyTypeEnum) obj;
            result = getName().compareTo(type.getName());
        }

        return result;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

}
