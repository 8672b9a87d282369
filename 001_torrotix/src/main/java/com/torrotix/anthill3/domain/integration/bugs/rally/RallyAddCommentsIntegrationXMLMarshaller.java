/*
 * Reuses AddCommentsIntegrationXMLMarshaller unchanged, with its type parameter bound to
 * RallyAddCommentsIntegration subtypes.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;

public class RallyAddCommentsIntegrationXMLMarshaller<T extends RallyAddCommentsIntegration<T>>
extends AddCommentsIntegrationXMLMarshaller<T> {
} // end class RallyAddCommentsIntegrationXMLMarshaller
