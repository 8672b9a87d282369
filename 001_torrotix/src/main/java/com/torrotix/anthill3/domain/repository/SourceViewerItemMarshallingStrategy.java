/*
 * Converts SourceViewerTypeEnum values to and from their name strings through the
 * ItemMarshallingStrategy interface. A null or unrecognised name reads back as null, and a null
 * value writes as null.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;
import com.torrotix.commons.util.xml.UnableToConvertException;

public class SourceViewerItemMarshallingStrategy 
        implements ItemMarshallingStrategy<SourceViewerTypeEnum> {

    @Override
    public SourceViewerTypeEnum convertToObject(Class<SourceViewerTypeEnum> convertTo, String value) 
            throws MarshallingException, UnableToConvertException, ClassNotFoundException {
        if (convertTo == null) {
            throw new IllegalArgumentException(
                    "The parameter convertTo must be non-null.");
        }
        
        // A name matching neither viewvc nor fisheye yields null rather than an exception.
        if (value == null
                || SourceViewerTypeEnum.getEnum(value) == null) {
            return null;
        }
        
        return SourceViewerTypeEnum.getEnum(value);
    }
    
    
    @Override
    public String convertToString(SourceViewerTypeEnum value) {
        if (value != null) {
            return value.getName();
        }
        else {
            return null;
        }
    }

}
