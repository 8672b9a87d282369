/*
 * Writes a BuildLifeLinkStepConfig to XML and reads it back. It extends the generic step-config
 * element with optional link-name, link-desc and link-url-script children. Each value is written
 * as a CDATA section, so markup characters in names, descriptions or scripts need no escaping. A
 * child is written only when its value is non-null. On reading, the base class builds the config,
 * and each child that is present is injected into its field, so an absent child leaves that field
 * as the base unmarshal produced it.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Marshaller for BuildLifeLinkStepConfig
 */
public class BuildLifeLinkStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<BuildLifeLinkStepConfig> {

    /**
     * The serialization version.
     */
    private static final long serialVersionUID = 1L;

    protected static final String LINK_NAME = "link-name";
    protected static final String LINK_DESC = "link-desc";
    protected static final String LINK_URL_SCRIPT = "link-url-script";

    /**
     * @return a marshalled build life link stepconfig
     * @param o the build life link stepconfig to marshall
     * @param doc the xml document to marshall into
     */
    public Element marshal(BuildLifeLinkStepConfig o, Document doc) throws MarshallingException {
        Element result = null;

        // The parameter is already typed as BuildLifeLinkStepConfig, so this test only rejects
        // null, and a null input returns null.
        if (o instanceof BuildLifeLinkStepConfig) {
            BuildLifeLinkStepConfig stepConfig = o;

            result = super.marshal(stepConfig, doc);

            // The element is created up front but attached only when the value is non-null, so a
            // null name leaves no link-name child at all.
            Element nameElement = doc.createElement(LINK_NAME);
            if (stepConfig.getLinkName() != null) {
                nameElement.appendChild(
                        doc.createCDATASection(stepConfig.getLinkName()));
                result.appendChild(nameElement);
            }
            Element descElement = doc.createElement(LINK_DESC);
            if (stepConfig.getLinkDescription() != null) {
                descElement.appendChild(
                        doc.createCDATASection(stepConfig.getLinkDescription()));
                result.appendChild(descElement);
            }
            Element urlScriptElement = doc.createElement(LINK_URL_SCRIPT);
            if (stepConfig.getLinkUrlScript() != null) {
                urlScriptElement.appendChild(
                        doc.createCDATASection(stepConfig.getLinkUrlScript()));
                result.appendChild(urlScriptElement);
            }
        }

        return result;
    }

    /**
     * @return an unmarshalled build life link stepconfig
     * @param element the root node
     */
    public BuildLifeLinkStepConfig unmarshal(Element element) throws MarshallingException {
        BuildLifeLinkStepConfig result = null;
        Element childElement = null;

        ClassMetaData<BuildLifeLinkStepConfig> md =
            ClassMetaData.get(BuildLifeLinkStepConfig.class);
        FieldMetaData fmd = null;

        // A null element skips all reading and returns a null config.
        if (element != null) {
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, LINK_NAME);
            if (childElement != null) {
                // The text goes straight into the linkName field through metadata instead of
                // through setLinkName, so the setter's equality check and its setDirty call are
                // not run.
                fmd = md.getFieldMetaData("linkName");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, LINK_DESC);
            if (childElement != null) {
                fmd = md.getFieldMetaData("linkDesc");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, LINK_URL_SCRIPT);
            if (childElement != null) {
                fmd = md.getFieldMetaData("linkUrlScript");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }

        return result;
    }
}
