/*
 * Marshals the Dimensions changelog config with the inherited changelog marshaller unchanged.
 */
package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;

public class DimensionsGetChangelogStepConfigXMLMarshaller
        extends GetChangelogStepConfigXMLMarshaller {
}
