/*
 * Converts a TeamTrack transition integration to and from an XML element. The resolve-issue
 * superclass handles the shared fields, and this class adds the transition name and options.
 * Export writes a "transition-name" text child and an "options" element holding one "option" child
 * per entry. Import reads those same element names back, so the names used in the two methods must
 * stay in step.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class TeamTrackTransitionIssueIntegrationXMLImporterExporter
        extends ResolveIssueIntegrationXMLImporterExporter {

    /**
     * Exports an object to a DOM.
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TeamTrackTransitionIssueIntegration integration = (TeamTrackTransitionIssueIntegration) obj;
        Element elem = super.doExport(obj, name, context);

        elem.appendChild(
            createTextElement(context, "transition-name", integration.getTransitionName()));

        List options = integration.getOptions();
        // The list is copied into a String array of exactly its size because
        // createTextArrayElement takes an array; an empty list yields an empty array.
        String[] optionArray = new String[options.size()];
        options.toArray(optionArray);
        elem.appendChild(createTextArrayElement(optionArray, context, "options", "option"));

        return elem;
    }

    /**
     * Imports the data to the object the importer is handling.
     */
    @SuppressWarnings("unchecked")
    public Object doImport(Element elem, XMLImportContext context) {

        getPersistentVersion(elem);

        // The cast assumes the superclass importer built a TeamTrackTransitionIssueIntegration for
        // this element.
        TeamTrackTransitionIssueIntegration integration = (TeamTrackTransitionIssueIntegration) super.doImport(elem, context);

        integration.setTransitionName(
            DOMUtils.getFirstChildText(elem, "transition-name"));

        // Options are read from the "option" children of "options", and setOptions drops any entry
        // without an "=" after its first character.
        String[]optionArray = readTextArray(DOMUtils.getFirstChild(elem, "options"), "option");
        integration.setOptions(Arrays.asList(optionArray));

        return integration;
    }
}
