/*
 * Exports a step type as a reference rather than its contents: only the owning plugin's id and the
 * step type's name are written. Import resolves those two values against plugins already loaded on
 * this server. An unknown plugin id fails with a RuntimeException naming the id; checked
 * exceptions from the lookup are wrapped, while runtime ones pass through unchanged.
 */
package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StepTypeXMLImporterExporter extends XMLImporterExporter {

    /**
     * Format version stamped on every exported step-type element.
     */
    protected static final int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StepType stepType = (StepType) obj;

        Element element = createPersistentElement(stepType, context, name, CURRENT_VERSION);

        // <plugin-id>
        element.appendChild(
                createTextElement(context, "plugin-id", stepType.getPlugin().getPluginId()));

        // <step-type-name>
        element.appendChild(
                createTextElement(context, "step-type-name", stepType.getName()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        try {
            String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
            String stepTypeName = DOMUtils.getFirstChildText(element, "step-type-name");

            Plugin plugin = PluginFactory.getInstance().restoreForPluginId(pluginId);
            if (plugin == null) {
                throw new RuntimeException("Unable to import step because plugin with id "
                        + pluginId + " is not loaded in this server.");
            }
            StepType stepType = plugin.getStepType(stepTypeName);
            return stepType;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
