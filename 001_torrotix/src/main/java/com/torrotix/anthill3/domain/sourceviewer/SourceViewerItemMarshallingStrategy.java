/*
 * Converts source viewer types to and from their text names for XML. A name maps back through
 * SourceViewerTypeEnum.getEnum, and a type maps to its name.
 */
package com.torrotix.anthill3.domain.sourceviewer;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;

public class SourceViewerItemMarshallingStrategy
implements ItemMarshallingStrategy<SourceViewerTypeEnum> {
    public SourceViewerTypeEnum convertToObject(Class<SourceViewerTypeEnum> convertTo, String value)
    throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        // convertTo must be given, even though only the value decides the result.
        if (convertTo == null) {
            throw new IllegalArgumentException("The parameter convertTo must be non-null.");
        }
        // A null or unknown name yields null rather than an error.
        if ((value == null) || (SourceViewerTypeEnum.getEnum(value) == null)){
            return null;
        } else {
            return SourceViewerTypeEnum.getEnum(value);
        }
    }

    public String convertToString(SourceViewerTypeEnum value) {
        if (value != null) {
            return value.getName();
        }
        return null;
    }
}
