/*
 * Fixed set of source viewer types built on the commons-lang Enum class. Each type keeps a name
 * used for lookup and a display label.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import org.apache.commons.lang.enums.Enum;

public class SourceViewerTypeEnum
extends Enum {

    @SuppressWarnings("deprecation")
    public static SourceViewerTypeEnum getEnum(String name) {
        // Unknown names return null, which the marshalling strategy turns into a null result.
        return (SourceViewerTypeEnum) Enum.getEnum(SourceViewerTypeEnum.class, name);
    }

    /**
     * Each call returns a fresh array listing both types in a fixed order.
     */
    public static SourceViewerTypeEnum[] getEnumTypes() {
        return new SourceViewerTypeEnum[] {VIEW_VC, P4_WEB};
    }

    public static final SourceViewerTypeEnum VIEW_VC =
            new SourceViewerTypeEnum("viewvc","View VC");

    public static final SourceViewerTypeEnum P4_WEB =
            new SourceViewerTypeEnum("p4web","P4 Web");

    private String label = null;

    protected SourceViewerTypeEnum(String name, String label) {
        super(name);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
