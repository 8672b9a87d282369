/*
 * Ties the add-comments XML marshaller to JiraAddCommentsIntegration subtypes through its type
 * parameter, adding no behaviour.
 */
package com.torrotix.anthill3.domain.integration.bugs.jira;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLMarshaller;

public class JiraAddCommentsIntegrationXMLMarshaller<T extends JiraAddCommentsIntegration<T>> extends AddCommentsIntegrationXMLMarshaller<T>{

}
