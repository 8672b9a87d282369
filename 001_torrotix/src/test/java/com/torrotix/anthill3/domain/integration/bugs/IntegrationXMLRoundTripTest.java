/*
 * Writes bug-tracker integrations out to XML and reads them back, through the import-export
 * classes and one marshaller. It checks that form fields, options and the fail mode survive the
 * round trip. An export without a fail-mode element must import as the default. Values never set
 * must still be null after the round trip.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.anthill3.domain.integration.bugs.accuwork.AccuWorkAddCommentsIntegration;
import com.torrotix.anthill3.domain.integration.bugs.accuwork.AccuWorkAddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaAddCommentsIntegration;
import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaAddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.integration.bugs.bugzilla.BugzillaAddCommentsIntegrationXMLMarshaller;
import com.torrotix.anthill3.domain.integration.bugs.jira.JiraAddCommentsIntegration;
import com.torrotix.anthill3.domain.integration.bugs.jira.JiraAddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.integration.bugs.rally.RallyUpdateIssueStatusIntegration;
import com.torrotix.anthill3.domain.integration.bugs.rally.RallyUpdateIssueStatusIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackTransitionIssueIntegration;
import com.torrotix.anthill3.domain.integration.bugs.teamtrack.TeamTrackTransitionIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An integration written by its exporter or marshaller reads back as it was.
 */
public class IntegrationXMLRoundTripTest {

    /**
     * A new empty DOM document for each export, so no element is left over from an earlier one.
     */
    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Object exportAndImport(XMLImporterExporter ie, Object integration)
    throws Exception {
        // Exports into an element named "integration", then imports it with a new import context.
        // The returned object is a new instance that the callers cast.
        return ie.doImport(ie.doExport(integration, "integration", new XMLExportContext(newDocument())),
            new XMLImportContext());
    }

    @Test
    public void formFieldsAndOptionsSurviveExportAndImport() throws Exception {
        BugzillaAddCommentsIntegration bugzilla = new BugzillaAddCommentsIntegration();
        // Fields are "name=value" strings, and the list must come back equal, in order.
        bugzilla.addAdditionalFormField("keywords=built");
        bugzilla = (BugzillaAddCommentsIntegration) exportAndImport(
            new BugzillaAddCommentsIntegrationXMLImporterExporter(), bugzilla);
        assertEquals(Arrays.asList("keywords=built"), bugzilla.getAdditionalFormFields());

        AccuWorkAddCommentsIntegration accuWork = new AccuWorkAddCommentsIntegration();
        accuWork.addAdditionalFormField("status=built");
        accuWork = (AccuWorkAddCommentsIntegration) exportAndImport(
            new AccuWorkAddCommentsIntegrationXMLImporterExporter(), accuWork);
        assertEquals(Arrays.asList("status=built"), accuWork.getAdditionalFormFields());

        TeamTrackTransitionIssueIntegration teamTrack = new TeamTrackTransitionIssueIntegration();
        // TeamTrack keeps the same kind of string list under its options.
        teamTrack.addOptions("Resolution=Fixed");
        teamTrack = (TeamTrackTransitionIssueIntegration) exportAndImport(
            new TeamTrackTransitionIssueIntegrationXMLImporterExporter(), teamTrack);
        assertEquals(Arrays.asList("Resolution=Fixed"), teamTrack.getOptions());
    }

    @Test
    public void failModeSurvivesExportAndImport() throws Exception {
        JiraAddCommentsIntegrationXMLImporterExporter ie = new JiraAddCommentsIntegrationXMLImporterExporter();
        JiraAddCommentsIntegration jira = new JiraAddCommentsIntegration();
        // WARN_ONLY is set so the check does not pass merely because the value equals the
        // FAIL_FAST default.
        jira.setFailMode(AddCommentsIntegration.FailMode.WARN_ONLY);
        jira = (JiraAddCommentsIntegration) exportAndImport(ie, jira);
        assertEquals(AddCommentsIntegration.FailMode.WARN_ONLY, jira.getFailMode());

        // an export written without the fail mode imports with the default
        Element older = ie.doExport(jira, "integration", new XMLExportContext(newDocument()));
        // getElementsByTagName searches all descendants, but removeChild accepts only a direct
        // child. The first fail-mode element must therefore sit directly under the exported
        // element, or the call throws.
        older.removeChild(older.getElementsByTagName("fail-mode").item(0));
        jira = (JiraAddCommentsIntegration) ie.doImport(older, new XMLImportContext());
        // With the element gone, the import must fall back to FAIL_FAST.
        assertEquals(AddCommentsIntegration.FailMode.FAIL_FAST, jira.getFailMode());
    }

    @Test
    public void unsetValuesStayUnset() throws Exception {
        // An integration with no new status set is exported and imported, and its status must stay
        // null.
        RallyUpdateIssueStatusIntegration rally = (RallyUpdateIssueStatusIntegration) exportAndImport(
            new RallyUpdateIssueStatusIntegrationXMLImporterExporter(),
            new RallyUpdateIssueStatusIntegration());
        assertNull(rally.getNewStatus());

        BugzillaAddCommentsIntegrationXMLMarshaller marshaller =
            new BugzillaAddCommentsIntegrationXMLMarshaller();
        // The marshaller path writes into a new document and reads straight back.
        BugzillaAddCommentsIntegration bugzilla = (BugzillaAddCommentsIntegration) marshaller.unmarshal(
            marshaller.marshal(new BugzillaAddCommentsIntegration(), newDocument()));
        // Both unset fields must come back null after marshalling.
        assertNull(bugzilla.getBugIdPattern());
        assertNull(bugzilla.getAdditionalComment());
    }
}
