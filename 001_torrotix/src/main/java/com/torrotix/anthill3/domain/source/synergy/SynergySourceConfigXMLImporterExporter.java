/*
 * Exports a Synergy source config to an XML element and imports it back. doExport writes the base
 * source-config data, then one text child per Synergy field, with the strategy stored by name.
 * doImport lets the parent rebuild the base object and then restores each field through its
 * setter, so every imported value passes through setDirty. The child element names here must stay
 * the same in both directions.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Class used to import/export a synergy source config.
 */
public class SynergySourceConfigXMLImporterExporter
    extends SourceConfigXMLImporterExporter {

    /**
     * The format version passed to createPersistentElement when the element is created.
     */
    private static int CURRENT_VERSION = 1;

    private static final String PROJECT_SPEC = "project-spec";
    private static final String RELEASE = "release";
    private static final String PURPOSE = "purpose";
    private static final String WORK_AREA = "work-area";
    private static final String RECONF = "reconf";
    private static final String TAG = "tag";
    private static final String VERSIONS = "versions";
    private static final String CHECKOUT_PURPOSE = "checkout-purpose";
    private static final String STRATEGY = "strategy";

    public Element doExport(Object obj, String name, XMLExportContext context) {
        SynergySourceConfig sourceConfig = (SynergySourceConfig) obj;
        // The name argument and CURRENT_VERSION go into the persistent element created here,
        // before any child is added.
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);

        // Base attributes are written before the Synergy-specific children.
        doBaseExport(element, sourceConfig, context);

        element.appendChild(
            createTextElement(context, PROJECT_SPEC, sourceConfig.getProjectSpec()));

        element.appendChild(
            createTextElement(context, RELEASE, sourceConfig.getRelease()));

        element.appendChild(
            createTextElement(context, PURPOSE, sourceConfig.getPurpose()));

        // The work area and the checkout-only fields are all exported whatever the strategy,
        // unlike duplicate, which copies only one set.
        element.appendChild(
            createTextElement(context, WORK_AREA, sourceConfig.getWorkArea()));

        element.appendChild(
            createTextElement(context, RECONF, sourceConfig.getReconf()));
        
        element.appendChild(
            createTextElement(context, TAG, sourceConfig.getTag()));
        
        element.appendChild(
            createTextElement(context, VERSIONS, sourceConfig.getVersions()));
        
        element.appendChild(
            createTextElement(context, CHECKOUT_PURPOSE, sourceConfig.getCheckoutPurpose()));
        
        // A strategy that has not been set is exported without a name.
        // That name is what getEnum reads back on import.
        element.appendChild(
            createTextElement(context, STRATEGY, sourceConfig.getStrategyEnum() == null ? null
                : String.valueOf(sourceConfig.getStrategyEnum().getName())));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        // The parent builds the object from the element; this cast requires that object to be a
        // SynergySourceConfig.
        SynergySourceConfig sourceConfig = (SynergySourceConfig) super.doImport(element, context);

        // Each field takes the text of the first child with its name; when a file holds repeated
        // children, only the first counts.
        sourceConfig.setProjectSpec(
            DOMUtils.getFirstChildText(element, PROJECT_SPEC));

        sourceConfig.setRelease(
            DOMUtils.getFirstChildText(element, RELEASE));

        sourceConfig.setPurpose(
            DOMUtils.getFirstChildText(element, PURPOSE));

        sourceConfig.setWorkArea(
            DOMUtils.getFirstChildText(element, WORK_AREA));

        sourceConfig.setReconf(
            DOMUtils.getFirstChildText(element, RECONF));

        sourceConfig.setTag(
            DOMUtils.getFirstChildText(element, TAG));
        
        sourceConfig.setVersions(
            DOMUtils.getFirstChildText(element, VERSIONS));
        
        sourceConfig.setCheckoutPurpose(
            DOMUtils.getFirstChildText(element, CHECKOUT_PURPOSE));
        
        // The strategy is restored from the name written on export; each value is set through a
        // setter, so the config ends up marked dirty.
        sourceConfig.setStrategyEnum(
            SynergyStrategyEnum.getEnum(DOMUtils.getFirstChildText(element, STRATEGY)));
        
        return sourceConfig;
    }
}
