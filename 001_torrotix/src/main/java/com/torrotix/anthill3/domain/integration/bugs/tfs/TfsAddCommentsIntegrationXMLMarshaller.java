/*
 * Empty generic subclass that binds AddCommentsIntegrationXMLMarshaller to TFS add-comments
 * integration types.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;

public class TfsAddCommentsIntegrationXMLMarshaller<T extends TfsAddCommentsIntegration<T>> extends AddCommentsIntegrationXMLMarshaller<T> {
}
