/*
 * Writes a dynamic UCM source config to XML through the export and import contexts, and reads it
 * back. doExport creates a versioned persistent element and adds the base source-config data. It
 * then adds one text child for each scalar setting, a vobs list and one changelog-rules wrapper
 * for each rule. doImport lets the superclass build the object, then applies each child through
 * the public setters, so values are filtered and the object is marked dirty just as in normal
 * editing. The element names here differ from those of the marshaller in this package, so each
 * class reads only the XML it wrote.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Class CCUcmDynamicSourceConfigXMLImporterExporter.
 *
 */
public class CCUcmDynamicSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    /**
     * The version number that createPersistentElement writes into each exported element.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CCUcmDynamicSourceConfig sourceConfig = (CCUcmDynamicSourceConfig) obj;

        Document doc = context.getDocument();

        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);

        doBaseExport(element, sourceConfig, context);

        element.appendChild(createTextElement(context, "stream-name", sourceConfig.getStreamName()));
        // Booleans are written as "true" or "false" with String.valueOf and read back with
        // Boolean.valueOf.
        element.appendChild(createTextElement(context, "building-child-stream", String.valueOf(sourceConfig.getBuildingFromChildStream())));
        element.appendChild(createTextElement(context, "lock-stream", String.valueOf(sourceConfig.isLockStream())));
        element.appendChild(createTextElement(context, "project-vob-name", sourceConfig.getProjectVobName()));
        element.appendChild(createTextElement(context, "label-global", String.valueOf(sourceConfig.getIsLabelGlobal())));
        element.appendChild(createTextElement(context, "remove-private-files", String.valueOf(sourceConfig.getRemoveViewPrivateFiles())));
        element.appendChild(createTextElement(context, "view-dir", sourceConfig.getViewDirectory()));
        element.appendChild(createTextElement(context, "view-name", sourceConfig.getViewName()));

        element.appendChild(createTextArrayElement(sourceConfig.getVobNameArray(), context, "vobs", "vob"));

        String[] changelogrulesArray = sourceConfig.getChangeLogRuleArray();
        for (int i = 0; i < changelogrulesArray.length; i++) {
            // Each rule gets its own changelog-rules wrapper holding one vob-rule, so two rules
            // give two sibling wrappers, matching the loop in doImport; the CDATA section keeps
            // characters such as < inside a rule unchanged.
            Element rulesElement = doc.createElement("changelog-rules");

            Element vobElement = doc.createElement("vob-rule");
            vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i]));

            rulesElement.appendChild(vobElement);

            element.appendChild(rulesElement);
        }

        return element;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The superclass import creates the object and fills its common attributes; the cast
        // assumes it built this class.
        CCUcmDynamicSourceConfig sourceConfig = (CCUcmDynamicSourceConfig) super.doImport(element, context);

        sourceConfig.setProjectVobName(DOMUtils.getFirstChildText(element, "project-vob-name"));
        sourceConfig.setStreamName(DOMUtils.getFirstChildText(element, "stream-name"));
        // Boolean.valueOf gives false for a missing element or for any text other than a
        // case-insensitive "true", so a document without lock-stream turns locking off even though
        // the field defaults to true.
        sourceConfig.setBuildingFromChildStream(Boolean.valueOf(DOMUtils.getFirstChildText(element, "building-child-stream")));
        sourceConfig.setLockStream(Boolean.valueOf(DOMUtils.getFirstChildText(element, "lock-stream")));
        sourceConfig.setLabelGlobal(Boolean.valueOf(DOMUtils.getFirstChildText(element, "label-global")));
        sourceConfig.setRemoveViewPrivateFiles(Boolean.valueOf(DOMUtils.getFirstChildText(element, "remove-private-files")));
        sourceConfig.setViewDirectory(DOMUtils.getFirstChildText(element, "view-dir"));
        sourceConfig.setViewName(DOMUtils.getFirstChildText(element, "view-name"));

        Element vobsElement = DOMUtils.getFirstChild(element, "vobs");
        Element[] vobElements = DOMUtils.getChildElementArray(vobsElement, "vob");
        for (int i = 0; i < vobElements.length; i++) {
            // Each name is appended after any names the object already holds, and addVobName keeps
            // duplicates.
            sourceConfig.addVobName(DOMUtils.getChildText(vobElements[i]));
        }

        Element[] changelogRuleElements = DOMUtils.getChildElementArray(element, "changelog-rules");
        for (int i = 0; i < changelogRuleElements.length; i++) {
            Element grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "vob-rule");
            if (grandChild != null) {
                // addChangeLogRule drops blank text, so an empty vob-rule adds no rule.
                sourceConfig.addChangeLogRule(DOMUtils.getChildText(grandChild));
            }
        }

        return sourceConfig;
    }
}
