/*
 * Two named strategy constants are built on the commons-lang Enum base, which records each name
 * against this class so that getEnum can find a constant from its string. getEnumTypes returns
 * both constants, CHECKOUT first.
 */
package com.torrotix.anthill3.domain.source.synergy;

public
class SynergyStrategyEnum 
    extends org.apache.commons.lang.enums.Enum
{
    private static final long serialVersionUID = 1L;
    
    
    public static final SynergyStrategyEnum CHECKOUT = 
                    new SynergyStrategyEnum("checkout");
    public static final SynergyStrategyEnum USE_EXISTING = 
                    new SynergyStrategyEnum("use-existing");
    
    
    
    public static
    SynergyStrategyEnum getEnum(String name) {
        // Looks the name up among the instances registered for this class; commons-lang returns
        // null when no constant has that name.
        return (SynergyStrategyEnum) getEnum(SynergyStrategyEnum.class, name);
    }
    
    
    public static
    SynergyStrategyEnum[] getEnumTypes() {
        return new SynergyStrategyEnum[] {
            CHECKOUT,
            USE_EXISTING
        };
    }
    
    
    public 
    SynergyStrategyEnum(String name) {
        super(name);
    }
}
