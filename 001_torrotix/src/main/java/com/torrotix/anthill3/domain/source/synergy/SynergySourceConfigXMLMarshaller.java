/*
 * Persists SynergySourceConfig objects as a source-config XML element. marshal writes the common
 * source-config elements, then one text child per Synergy field and, when a strategy is set, a
 * strategy child holding its name in a CDATA section. unmarshal builds a new, not-new config and
 * writes each child back through FieldMetaData looked up by field name, rather than through the
 * setters. The element names and field-name strings must match the importer/exporter and the
 * fields of SynergySourceConfig.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extended persistence marshaller/un-marshaller for SynergySourceConfig objects.
 */
public class SynergySourceConfigXMLMarshaller
	extends SourceConfigXMLMarshaller {
    /**
     * The root element name and the attribute that records the concrete class name.
     */
    private static final String SYNERGY_SOURCE_CONFIG = "source-config";
    private static final String CLASS = "class";

    private static final String PROJECT_SPEC = "project-spec";
    private static final String RELEASE = "release";
    private static final String PURPOSE = "purpose";
    private static final String WORK_AREA = "work-area";
    private static final String RECONF = "reconf";
    private static final String TAG = "tag";
    private static final String VERSIONS = "versions";
    private static final String CHECKOUT_PURPOSE = "checkout-purpose";
    private static final String STRATEGY_ELEMENT = "strategy";

    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        SynergySourceConfig source = null;

        // A null object yields a null element rather than an exception.
        if (o != null) {
            source = (SynergySourceConfig) o;
            result = doc.createElement(SYNERGY_SOURCE_CONFIG);
            // The runtime class name is recorded, but unmarshal below always builds a
            // SynergySourceConfig without reading this attribute.
            result.setAttribute(CLASS, source.getClass().getName());
            appendCommonElements(result, source);

            appendChildTextElement(result, PROJECT_SPEC, source.getProjectSpec());
            appendChildTextElement(result, RELEASE, source.getRelease());
            appendChildTextElement(result, PURPOSE, source.getPurpose());
            appendChildTextElement(result, WORK_AREA, source.getWorkArea());
            appendChildTextElement(result, RECONF, source.getReconf());
            appendChildTextElement(result, TAG, source.getTag());
            appendChildTextElement(result, VERSIONS, source.getVersions());
            appendChildTextElement(result, CHECKOUT_PURPOSE, source.getCheckoutPurpose());

            Element strategyElement = null;
            
            // A missing strategy produces no strategy element at all, whereas the exporter always
            // writes one; unmarshal treats the absent element as no strategy.
            if (source.getStrategyEnum() != null) {
	            strategyElement = doc.createElement(STRATEGY_ELEMENT);
	            strategyElement.appendChild(doc.createCDATASection(source.getStrategyEnum().getName()));
	            result.appendChild(strategyElement);
            }

        }

        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
        SynergySourceConfig result = null;
        // Metadata is taken from the SynergySourceConfig class, matching the object that is always
        // created below.
        ClassMetaData md = ClassMetaData.get(SynergySourceConfig.class);
        FieldMetaData fmd = null;
        Element strategyElement = null;

        try {
            if (element != null) {

                // The false flag marks the config as loaded rather than new.
                result = new SynergySourceConfig(false);
                injectCommonElements(element, result, md);

                // Each string is the exact private field name in SynergySourceConfig; a renamed
                // field must be renamed here too or loading breaks.
                injectChildElementText(element, PROJECT_SPEC,
                        result, md.getFieldMetaData("projectSpec"));

                injectChildElementText(element, RELEASE,
                        result, md.getFieldMetaData("release"));

                injectChildElementText(element, PURPOSE,
                        result, md.getFieldMetaData("purpose"));

                injectChildElementText(element, WORK_AREA,
                        result, md.getFieldMetaData("workArea"));

                injectChildElementText(element, RECONF,
                        result, md.getFieldMetaData("reconf"));

                injectChildElementText(element, TAG,
                        result, md.getFieldMetaData("tag"));

                injectChildElementText(element, VERSIONS,
                        result, md.getFieldMetaData("versions"));

                injectChildElementText(element, CHECKOUT_PURPOSE,
                        result, md.getFieldMetaData("checkoutPurpose"));

                // Without a strategy child, strategyEnum keeps its initial null.
                strategyElement = DOMUtils.getFirstChild(element, STRATEGY_ELEMENT);
                if (strategyElement != null) {
                	fmd = md.getFieldMetaData("strategyEnum");
                	fmd.injectValue(result, SynergyStrategyEnum.getEnum(DOMUtils.getChildText(strategyElement)));
                }
            }
        } catch (Exception e) {
            // Any failure during injection, including a missing field name, is wrapped in a
            // MarshallingException.
            throw new MarshallingException(e);
        }

        return result;
    }
}
