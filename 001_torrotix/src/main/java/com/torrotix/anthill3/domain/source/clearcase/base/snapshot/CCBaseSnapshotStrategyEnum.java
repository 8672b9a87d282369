/*
 * Defines the three snapshot view strategies as commons-lang Enum constants, identified by their
 * name strings. Both XML mappers write getName() and read values back through getEnum. The names
 * are persisted, so changing one stops stored configurations from resolving to that constant.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import org.apache.commons.lang.enums.Enum;

public class CCBaseSnapshotStrategyEnum extends Enum {

    private static final long serialVersionUID = 1L;
    
    public final static CCBaseSnapshotStrategyEnum ALWAYS_CREATE 
        = new CCBaseSnapshotStrategyEnum("always-create");
    
    public final static CCBaseSnapshotStrategyEnum CREATE_ONCE
        = new CCBaseSnapshotStrategyEnum("create-once");
    
    public final static CCBaseSnapshotStrategyEnum USE_EXISTING
        = new CCBaseSnapshotStrategyEnum("use-existing");
    
    /**
     * Looks the constant up by name in the commons-lang registry for this class; unknown or null
     * names return null.
     */
    public static CCBaseSnapshotStrategyEnum getEnum(String nameString) {
        return (CCBaseSnapshotStrategyEnum) Enum.getEnum(CCBaseSnapshotStrategyEnum.class, nameString);
    }

    /**
     * Returns a new array on each call, always in the order always-create, create-once,
     * use-existing.
     */
    public static CCBaseSnapshotStrategyEnum[] getEnumTypes() {
        return new CCBaseSnapshotStrategyEnum[] {
            ALWAYS_CREATE,
            CREATE_ONCE,
            USE_EXISTING            
        };
    }
    
    private CCBaseSnapshotStrategyEnum(String name) {
        super(name);
    }
}
