/*
 * Converts a GetChangelogStepConfig to and from an XML element for import and export, extending
 * the generic step config importer/exporter. On export it writes at most one start criterion,
 * taking the first one set in this order: fixed start date, start date script, start status
 * handle, then status script with its language. The stamp pattern is written on its own, outside
 * that choice. On import it reads every candidate child and applies the first one present, in the
 * same order, remapping a status handle through the import context. The date format object is held
 * per instance and shared by both directions.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import java.text.SimpleDateFormat;

import org.w3c.dom.Element;

public class GetChangelogStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    
/**
 * Export and import use the same pattern, so a date written as "03/15/2010 14:05:00" parses back
 * to the same second. Milliseconds are dropped, and SimpleDateFormat formats and parses in the
 * default time zone.
 */
private SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        GetChangelogStepConfig stepConfig = (GetChangelogStepConfig) obj;
        // The base class builds the element with the common step fields, and the
        // changelog-specific children are appended to it.
        Element element = super.doExport(stepConfig, name, context);
        // This is an else-if chain, so only the first criterion that is set is exported. For
        // example, a config with both a start date and a start status produces only start-date.
        if (stepConfig.getStartDate() != null) {
            element.appendChild(createTextElement(context, "start-date", df.format(stepConfig.getStartDate())));
        } else if (!StringUtil.isEmpty(stepConfig.getStartDateScript())) {
            element.appendChild(createTextElement(context, "start-date-script", stepConfig.getStartDateScript()));
        } else if (stepConfig.getStartStatus() != null){
            element.appendChild(createHandleElement(context, "start-status", stepConfig.getStartStatus()));
        } else if (!StringUtil.isEmpty(stepConfig.getStartStatusScript()) && !StringUtil.isEmpty(stepConfig.getStatusScriptLanguage())) {
            element.appendChild(createTextElement(context, "status-script-language", stepConfig.getStatusScriptLanguage()));
            element.appendChild(createTextElement(context, "start-status-script", stepConfig.getStartStatusScript()));
        }
        // Written whether or not any start criterion was exported.
        if (stepConfig.getStartStampPattern() != null) {
            element.appendChild(createTextElement(context, "start-stamp-pattern", stepConfig.getStartStampPattern()));
        }
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        GetChangelogStepConfig stepConfig = (GetChangelogStepConfig) super.doImport(element, context);
        try {
            // All candidates are read before the chain so that the precedence below can be decided
            // on the values alone.
            String startDate = DOMUtils.getFirstChildText(element, "start-date");
            String startDateScript = DOMUtils.getFirstChildText(element, "start-date-script");
            Element startStatusElement = DOMUtils.getFirstChild(element, "start-status");
            String statusScriptLanguage =  DOMUtils.getFirstChildText(element, "status-script-language");
            String startStatusScript = DOMUtils.getFirstChildText(element, "start-status-script");
            String startStampPattern = DOMUtils.getFirstChildText(element, "start-stamp-pattern");
            if (!StringUtil.isEmpty(startDate)) {
                // Text that does not match MM/dd/yyyy HH:mm:ss throws ParseException, which the
                // catch below rethrows unchecked.
                stepConfig.setStartDate(df.parse(startDate));
            }
            else if (!StringUtil.isEmpty(startDateScript)) {
                stepConfig.setStartDateScript(startDateScript);
            }
            else if (startStatusElement != null) {
                Handle oldStartStatusHandle = readHandle(startStatusElement);
                // The handle read from the file is replaced by whatever handle the import context
                // maps it to, and that mapped handle is stored.
                Handle newStartStatusHandle = context.lookupHandle(oldStartStatusHandle);
                stepConfig.setStartStatus(newStartStatusHandle);
            }
            else if (!StringUtil.isEmpty(startStatusScript) && !StringUtil.isEmpty(statusScriptLanguage)){
                stepConfig.setStatusScriptLanguage(statusScriptLanguage);
                stepConfig.setStartStatusScript(startStatusScript);
            }
            // StampPattern
            // Start date input takes precedent over the other inputs
            stepConfig.setStartStampPattern(startStampPattern);

        }
        catch (Exception e) {
            // Any failure in the block, including a date parse error, surfaces as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }
        return stepConfig;
    }
}
