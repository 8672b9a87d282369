/*
 * Fixed set of lock resource types, with a registry that lists all five and a lookup by name.
 */
package com.torrotix.anthill3.domain.lock;

import com.torrotix.commons.locking.ResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResourceTypes {
    final public static ResourceType AGENT = new ResourceType("agent");
    final public static ResourceType ENVIRONMENT = new ResourceType("env");
    final public static ResourceType GENERIC = new ResourceType("generic");
    final public static ResourceType WORK_DIR = new ResourceType("workdir");
    final public static ResourceType BUILD_LIFE = new ResourceType("buildlife");

    /**
     * Filled once in the static block and handed out only as an unmodifiable view, so callers
     * cannot add types.
     */
    private static final List<ResourceType> typeList = new ArrayList<ResourceType>();
    static {
        typeList.add(AGENT);
        typeList.add(BUILD_LIFE);
        typeList.add(ENVIRONMENT);
        typeList.add(GENERIC);
        typeList.add(WORK_DIR);
    }

    public static List<ResourceType> getResourceTypes() {
        return Collections.unmodifiableList(typeList);
    }

    public static ResourceType forName(String typeName) {
        ResourceType result = null;
        for (ResourceType type : typeList) {
            // First case-insensitive match wins, so "ENV" or "Env" both return ENVIRONMENT. Any
            // name with no match, including null, leaves the result null.
            if (type.getName().equalsIgnoreCase(typeName)) {
                result = type;
                break;
            }
        }
        return result;
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private ResourceTypes() {

    }
}
