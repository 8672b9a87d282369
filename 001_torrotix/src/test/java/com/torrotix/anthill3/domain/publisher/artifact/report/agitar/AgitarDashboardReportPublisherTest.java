/*
 * Checks that the dashboard report publisher keeps its settings when it is duplicated and when it
 * is marshalled to a DOM element and unmarshalled back. A shared helper gives each test a new
 * publisher with a report name, a comma-separated class list, a class regex and the has-config
 * flag set.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class AgitarDashboardReportPublisherTest {

    /**
     * Returns a new publisher on each call, so the two tests share no state.
     */
    private static AgitarDashboardReportPublisher publisher() {
        AgitarDashboardReportPublisher publisher = new AgitarDashboardReportPublisher();
        publisher.setReportName("Agitar Dashboard");
        publisher.setClassList("com.example.A,com.example.B");
        publisher.setClassRegex("com\\.example\\..*");
        publisher.setHasConfig(true);
        return publisher;
    }

    /**
     * A copied step config takes its publisher's duplicate.
     */
    @Test
    public void duplicateKeepsDashboardSettings() {
        AgitarDashboardReportPublisher publisher = publisher();
        // The name is set only here, so only the duplicate test checks it.
        publisher.setName("Dashboard");

        AgitarDashboardReportPublisher copy = (AgitarDashboardReportPublisher) publisher.duplicate();

        // The class list is not checked here; the marshalling test checks it.
        assertEquals("Dashboard", copy.getName());
        assertEquals("Agitar Dashboard", copy.getReportName());
        assertEquals("com\\.example\\..*", copy.getClassRegex());
        assertTrue(copy.isHasConfig());
    }

    @Test
    public void storedPublisherKeepsClassListAndRegex() throws Exception {
        AgitarDashboardReportPublisherXMLMarshaller marshaller = new AgitarDashboardReportPublisherXMLMarshaller();
        // Marshals into a new, empty document and unmarshals the element that results, with no
        // other settings in between.
        AgitarDashboardReportPublisher stored = (AgitarDashboardReportPublisher) marshaller.unmarshal(marshaller.marshal(
            publisher(), DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()));

        assertEquals("com.example.A,com.example.B", stored.getClassList());
        // The doubled backslashes are Java escapes: the stored regex has one backslash before each
        // dot.
        assertEquals("com\\.example\\..*", stored.getClassRegex());
    }
}
