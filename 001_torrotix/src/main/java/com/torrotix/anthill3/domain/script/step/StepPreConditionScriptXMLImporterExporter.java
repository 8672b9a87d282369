/*
 * Exports and imports StepPreConditionScript objects as XML elements. Export writes the name,
 * description, language and body as text children, plus a handle to the script group, and queues
 * the group for export too. Import reuses a stored script only when one with the same name also
 * has an identical body. Otherwise it builds a new script from the element and stores it, so a
 * matching name with a different body yields a second script with that name. Either way, the
 * exported id is mapped to the chosen script in the import context.
 */
package com.torrotix.anthill3.domain.script.step;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.script.ScriptGroupFactory;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StepPreConditionScriptXMLImporterExporter extends XMLImporterExporter {

    /** Version (custom for this importer) */
    private static int CURRENT_VERSION = 2;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StepPreConditionScript script = (StepPreConditionScript) obj;

        Element element = createPersistentElement(script, context, name, CURRENT_VERSION);

        context.markAsExported(script);

        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        element.appendChild(createTextElement(context, "language", script.getLanguage()));
        element.appendChild(createTextElement(context, "script", script.getBody()));

        context.addToExport(script.getScriptGroup(), "script-group");

        element.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));

        return element;
    }

    /**
     *  Imports a script from the specified Element, reusing an existing
     *  script only if both its name and body match.
     *
     *  @param  element  the Element
     *  @param  context  the import context
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        Handle oldHandle = new Handle(StepPreConditionScript.class, id);

        StepPreConditionScript script = null;
        String name = DOMUtils.getFirstChildText(element, "name");
        // The body is read up front because it decides reuse. For example, a stored script x with
        // body a is reused for an element with name x and body a, but not for one with body b.
        String content = DOMUtils.getFirstChildText(element, "script");
        try {
            script = StepPreConditionScriptFactory.getInstance().restoreForName(name);
            
            if (script != null) {
                // A body mismatch discards the match, and the code falls through to creating a new
                // script.
                if (!ObjectUtil.isEqual(content, script.getBody())) {
                    script = null;
                }
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        if (script != null) {
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
        }
        else {
            script = new StepPreConditionScript(true);
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);

            script.setName(name);
            String description = DOMUtils.getFirstChildText(element, "description");
            script.setDescription(description);

            String language = DOMUtils.getFirstChildText(element, "language");
            // A missing or blank language, such as an empty string or only spaces, falls back to
            // beanshell.
            if (language == null || language.trim().length() == 0) {
                language = "beanshell";
            }
            script.setLanguage(language);
            script.setBody(content);

            // Versions other than 1 and 2 leave the script group unset before storing.
            switch (version) {
                case 1:
                    try {
                        // Version 1 has no group in the XML, so the first group the user can write
                        // to is used. If there is none, the import stops with a RuntimeException.
                        ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                        if (sgs.length == 0) {
                            throw new RuntimeException(
                                "Could not import script, user lacks permissions to add to any script-groups");
                        }
    
                        script.setScriptGroup(sgs[0]);
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                    break;

                case 2:
                    try {
                        // A ClassNotFoundException from reading or resolving the handle is
                        // rethrown unchecked.
                        Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                        ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                        script.setScriptGroup(sg);
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    break;
            }

            // Only the new-script path stores anything; a reused script is returned unchanged.
            // There is no outer catch here, so exceptions from this branch reach the caller as
            // thrown.
            script.store();
        }

        return script;
    }
}
