/*
 * Exports and imports a QuietPeriodConfigChangeLog by extending the base quiet-period config
 * importer/exporter. doExport lets the superclass build the element, then appends should-cleanup,
 * agent-filter, stamp-values, label-values and timeout. doImport gets the instance from the
 * superclass and fills it in from the same children. It writes the arrays and the timeout straight
 * into fields, and it replaces an unparsable or negative timeout with zero.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * XML Importer/exporter for the QuietPeriodConfigChangeLog class
 *
 */
public class QuietPeriodConfigChangeLogXMLImporterExporter extends QuietPeriodConfigXMLImporterExporter {
    private static final Logger log = Logger.getLogger(QuietPeriodConfigChangeLogXMLImporterExporter.class);
    
    /** The current version of QuietPeriodConfigChangeLog */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object o, String tagName, XMLExportContext context) {
        QuietPeriodConfigChangeLog config = (QuietPeriodConfigChangeLog) o;

        // The superclass builds the element and its common content first, and the fields of this
        // class are appended after them.
        Element element = super.doExport(config, tagName, context);
        element.appendChild(createTextElement(context, "should-cleanup",
                Boolean.toString(config.getShouldCleanup())));
        element.appendChild(exportXML(config.getAgentFilter(), "agent-filter", context));
        
        // getStampValues may return null, while getLabelValues always returns an array.
        element.appendChild(createTextArrayElement(config.getStampValues(), context,
                "stamp-values", "stamp-value"));
        
        element.appendChild(createTextArrayElement(config.getLabelValues(), context,
                "label-values", "label-value"));
        
        element.appendChild(createTextElement(context, "timeout",
                config.getTimeout()));
        
        return element;

    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The superclass creates the instance, so the cast succeeds only when it produced a
        // QuietPeriodConfigChangeLog.
        QuietPeriodConfigChangeLog config =
                (QuietPeriodConfigChangeLog) super.doImport(element, context);

        try {
            // Boolean.valueOf is true only for "true" in any case, so missing text imports as
            // false.
            config.setShouldCleanup(Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, "should-cleanup")));

            Element agentFilterElement = DOMUtils.getFirstChild(element,"agent-filter");
            // The agent filter is set only when the element is present; otherwise the config keeps
            // what it was created with.
            if (agentFilterElement != null) {
                AgentFilter af = (AgentFilter) importXML(agentFilterElement, context);
                config.setAgentFilter(af);
            }
            
            Element stampValuesElement = DOMUtils.getFirstChild(element, "stamp-values");
            if (stampValuesElement != null) {
                // Assigned to the field directly, so the import does not mark the config dirty or
                // clone the array.
                config.stampValues = readTextArray(element, "stamp-value");
            }
            
            Element labelValuesElement = DOMUtils.getFirstChild(element, "label-values");
            if (labelValuesElement != null) {
                config.labelValues = readTextArray(element, "label-value");
            }
            
            Element timeoutEl = DOMUtils.getFirstChild(element, "timeout");
            if (timeoutEl != null) {
                String timeoutStr = DOMUtils.getChildText(timeoutEl);
                // Presetting zero keeps the timeout at zero when parsing fails. "120" gives 120,
                // "abc" or missing text gives 0 with an error logged, and "-5" parses to -5 and is
                // then clamped to 0.
                config.timeout = 0;
                try {
                    config.timeout = Long.parseLong(timeoutStr);
                } catch (NullPointerException e) {
                    log.error("Invalid QP timeout, using zero.");
                } catch (NumberFormatException e) {
                    log.error("Invalid QP timeout, using zero.");
                }
                if (config.timeout < 0) {
                    config.timeout = 0;
                    log.error("Invalid QP timeout, using zero.");
                }
            }
            
            return config;
        }
        catch (Exception e) {
            // Any failure after the superclass import is rethrown unchecked with its cause.
            throw new RuntimeException(e);
        }
    }
}
