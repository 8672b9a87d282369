/*
 * Defines the source viewer types as commons-lang Enum constants, each with a name used for lookup
 * and storage and a separate display label.
 */
package com.torrotix.anthill3.domain.repository;

public class SourceViewerTypeEnum extends org.apache.commons.lang.enums.Enum {
    
    public static final SourceViewerTypeEnum VIEW_VC = new SourceViewerTypeEnum("viewvc", "View VC");
    public static final SourceViewerTypeEnum FISHEYE = new SourceViewerTypeEnum("fisheye", "Fisheye");
    
    public static SourceViewerTypeEnum getEnum(String name) {
        // Looks up a name among the constants registered by the Enum constructor, and gives null
        // for an unknown name.
        return (SourceViewerTypeEnum)getEnum(SourceViewerTypeEnum.class, name);
    }
    
    public static SourceViewerTypeEnum[] getEnumTypes() {
        return new SourceViewerTypeEnum[] {
                    VIEW_VC, 
                    };
    }
    
    private String label = null;
    
    /**
     * Creates a new SourceViewerTypeEnum object.
     * @param name
     * @param label
     */
    protected SourceViewerTypeEnum(String name, String label) {
        super(name);
        // The label is only returned by getLabel; the name passed to super is what getEnum matches
        // and getName returns.
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }

}
