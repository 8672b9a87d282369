/*
 * Adds the end-date script, its language and the date-script language to the XML written and read
 * by the parent changelog importer/exporter. Each value is written only when non-empty and applied
 * on import only when non-empty. So null and empty values never reach the XML, and absent elements
 * leave whatever the parent import set.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class HarvestGetChangelogStepConfigXMLImporterExporter extends GetChangelogStepConfigXMLImporterExporter {

	@Override
	public Element doExport(Object obj, String name, XMLExportContext context) {
		Element result = super.doExport(obj, name, context);

		HarvestGetChangelogStepConfig stepConfig = (HarvestGetChangelogStepConfig) obj;
		if (StringUtils.isNotEmpty(stepConfig.getEndDateScript())) {
			result.appendChild(createTextElement(context, "end-date-script", stepConfig.getEndDateScript()));
		}
		if (StringUtils.isNotEmpty(stepConfig.getEndDateScriptLanguage())) {
			result.appendChild(createTextElement(context, "end-date-script-language", stepConfig.getEndDateScriptLanguage()));
		}
		// The date-script language is inherited by the config, not declared in it, yet it is
		// exported here under date-script-language.
		if (StringUtils.isNotEmpty(stepConfig.getDateScriptLanguage())) {
			result.appendChild(createTextElement(context, "date-script-language", stepConfig.getDateScriptLanguage()));
		}
		
		return result;
	}

	@Override
	public Object doImport(Element element, XMLImportContext context) {
		// The cast requires the parent import to have created a HarvestGetChangelogStepConfig.
		HarvestGetChangelogStepConfig result = (HarvestGetChangelogStepConfig) super.doImport(element, context);

		String endDateScript = DOMUtils.getFirstChildText(element, "end-date-script");
		String endDateScriptLanguage = DOMUtils.getFirstChildText(element, "end-date-script-language");
		String startDateScriptLanguage = DOMUtils.getFirstChildText(element, "date-script-language");
		// Because the setter also skips equal values, importing a script equal to the one already
		// present does not mark the config dirty.
		if (StringUtils.isNotEmpty(endDateScript)) {
			result.setEndDateScript(endDateScript);
		}
		if (StringUtils.isNotEmpty(endDateScriptLanguage)) {
			result.setEndDateScriptLanguage(endDateScriptLanguage);
		}
		if (StringUtils.isNotEmpty(startDateScriptLanguage)) {
			result.setDateScriptLanguage(startDateScriptLanguage);
		}
		
		return result;
	}
}
