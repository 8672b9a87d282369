/*
 * Converts PostProcessScript records to and from XML elements. Export writes the name,
 * description, language, body and a handle to the owning group, and adds that group to the export
 * as well. Import first looks for an existing script with the same name and an identical body and
 * reuses it. Otherwise it builds and stores a new script, choosing its group by the format version
 * recorded on the element. In both cases the exported id is mapped to the resulting script in the
 * import context, so later references resolve to it.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PostProcessScriptXMLImporterExporter
extends XMLImporterExporter {
    /**
     * Version written on export; doImport handles 1 and 2, and only version 2 carries a
     * script-group handle.
     */
    private static int CURRENT_VERSION = 2;


    public Element doExport(Object obj, String name, XMLExportContext context) {
        PostProcessScript script = (PostProcessScript) obj;

        Element element = createPersistentElement(script, context, name, CURRENT_VERSION);
        // Recorded in the context before the child elements and the group are added.
        context.markAsExported(script);

        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        element.appendChild(createTextElement(context, "language", script.getLanguage()));
        element.appendChild(createTextElement(context, "script", script.getBody()));

        // The group is added to the export and referenced by handle, so an import can resolve the
        // handle through context.lookupPersistent.
        context.addToExport(script.getScriptGroup(), "script-group");
        element.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));

        return element;
    }


    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        // Handle under the id from the exporting side; it is the key for both mappings below.
        Handle oldHandle = new Handle(PostProcessScript.class, id);

        String name = DOMUtils.getFirstChildText(element, "name");
        String script = DOMUtils.getFirstChildText(element, "script");

        // now search to see if we got something we already have...
        PostProcessScript result = null;
        try {
            // A name match alone is not enough; the body check that follows decides whether the
            // stored script is reused.
            result = PostProcessScriptFactory.getInstance().restoreForName(name);
            /*
            even if the names are the same, we need to compare scripts to make sure they are the
            same. without this comparison, we lose customized PostProcess scripts.
            */
            if (result != null && !ObjectUtil.isEqual(script, result.getBody())) {
                result = null;
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        // if we got something, save it as our mapped object
        if (result != null) {
            // A reused script is mapped as it is. Nothing from the element is copied onto it, and
            // it is not stored again.
            Handle newHandle = new Handle(result);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, result);
        }
        // if we didn't get something, create a new one
        else {
            // A new record is created and mapped before its fields are filled in.
            result = new PostProcessScript(true);
            Handle newHandle = new Handle(result);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, result);

            result.setName(name);

            String description = DOMUtils.getFirstChildText(element, "description");
            result.setDescription(description);

            String language = DOMUtils.getFirstChildText(element, "language");
            // A missing or blank language falls back to "beanshell".
            if (language == null || language.trim().length() == 0) {
                language = "beanshell";
            }
            result.setLanguage(language);
            
            result.setBody(script);

            // Additional importing for script group
            switch (version) {
                // Any version other than 1 or 2 leaves the new script without a group. Version 1
                // exports carry no group, so the script goes into the first group the user may
                // write to; restoreAllWrite sorts by name, so with groups "Alpha" and "Beta" it
                // lands in "Alpha". With no writable group the import fails.
                case 1:
                    try {
                        ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                        if (sgs.length == 0) {
                            throw new RuntimeException("Could not import script, user lacks" +
                                    " permissions to add to any script-groups");
                        }
                        result.setScriptGroup(sgs[0]);
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                    break;
                    
                case 2:
                    try {
                        // lookupPersistent translates the exported group handle into the group
                        // known to this import.
                        Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                        ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                        result.setScriptGroup(sg);
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
            }

            // Only newly created scripts are stored here.
            result.store();
        }

        return result;
    }
}
