package com.torrotix.codestation2.server.locking;

import com.torrotix.anthill3.domain.lock.ResourceTypes;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.commons.locking.Resource;
import com.torrotix.commons.locking.ResourceType;

/**
 * The files of one build life in the Codestation repository, as a lockable resource: any number
 * of shared (reading) locks, or one exclusive (writing) lock. It is named by the build life id.
 */
public class CodestationBuildLifeResource implements Resource {
    private static final long serialVersionUID = 1L;

    private final String name;

    public CodestationBuildLifeResource(CodestationCompatableBuildLife life) {
        this.name = String.valueOf(life.getId());
    }

    public String getName() {
        return name;
    }

    public ResourceType getType() {
        return ResourceTypes.BUILD_LIFE;
    }

    public int getMaxLockHolders() {
        return Integer.MAX_VALUE;
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource resource = (Resource) obj;
        return name.equals(resource.getName()) && getType().equals(resource.getType());
    }

    @Override
    public int hashCode() {
        return getType().hashCode() + 13 * name.hashCode();
    }

    @Override
    public String toString() {
        return "CodestationBuildLifeResource[" + name + "]";
    }
}
