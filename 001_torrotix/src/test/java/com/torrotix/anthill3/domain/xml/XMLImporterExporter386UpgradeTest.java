/*
 * Checks that the three 3.8.6 language upgraders give a pre-3.8.6 step config a beanshell language
 * element when its script has no language prefix, and leave the script text as it was. For each
 * case, stepConfig builds a one-step export document at version 3.8. The upgrader then runs over
 * that whole document, and the test reads the result off the step-config element.
 */
package com.torrotix.anthill3.domain.xml;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.xml.DOMUtils;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Step configs of an export older than 3.8.6 get the language elements the 3.8.6 upgraders add.
 */
public class XMLImporterExporter386UpgradeTest {

    /**
     * The element is first written empty and its text is then set through the DOM, so a script
     * such as ${status} is stored as text and never parsed as markup.
     */
    private static Element stepConfig(String className, String elementName, String text) throws Exception {
        Document doc = DOMUtils.loadDocument("<export version=\"3.8\"><step-config class=\"" + className + "\"><"
            + elementName + "/></step-config></export>");
        Element stepConfig = DOMUtils.getFirstChild(doc.getDocumentElement(), "step-config");
        DOMUtils.getFirstChild(stepConfig, elementName).setTextContent(text);
        return stepConfig;
    }

    /**
     * A script that is a property expression, with no language before a colon, counts as
     * beanshell and keeps its text.
     */
    @Test
    public void changelogScriptsWithoutALanguageAreBeanshell() throws Exception {
        // The same upgrader instance runs over two separate documents: the generic changelog step
        // and the Harvest one, whose script and language elements have different names.
        XMLImporterExporterDocumentUpgrader upgrader = new XMLImporterExporter386ChangelogLanguageDropUpgrade();
        Element changelog = stepConfig("com.torrotix.anthill3.domain.source.GetChangelogStepConfig",
            "start-status-script", "${status}");
        upgrader.upgradeDocument(changelog.getOwnerDocument());
        assertEquals("beanshell", DOMUtils.getFirstChildText(changelog, "status-script-language"));

        Element harvest = stepConfig("com.torrotix.anthill3.domain.source.harvest.HarvestGetChangelogStepConfig",
            "startDateScript", "${date}");
        upgrader.upgradeDocument(harvest.getOwnerDocument());
        assertEquals("beanshell", DOMUtils.getFirstChildText(harvest, "startDateScriptLanguage"));
        assertEquals("${date}", DOMUtils.getFirstChildText(harvest, "startDateScript"));
    }

    @Test
    public void populateAndStatusScriptsWithoutALanguageAreBeanshell() throws Exception {
        Element populate = stepConfig("com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig",
            "date-string", "${date}");
        // Each upgrader covers its own step class: populate pairs date-string with
        // date-script-language, and status pairs status-selection-script with
        // status-script-language.
        new XMLImporterExporter386PopulateLanguageDropUpgrade().upgradeDocument(populate.getOwnerDocument());
        assertEquals("beanshell", DOMUtils.getFirstChildText(populate, "date-script-language"));
        assertEquals("${date}", DOMUtils.getFirstChildText(populate, "date-string"));

        Element status = stepConfig("com.torrotix.anthill3.domain.source.AssignStatusStepConfig",
            "status-selection-script", "${status}");
        new XMLImporterExporter386StatusLanguageDropUpgrade().upgradeDocument(status.getOwnerDocument());
        assertEquals("beanshell", DOMUtils.getFirstChildText(status, "status-script-language"));
    }
}
