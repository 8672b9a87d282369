/*
 * Writes a StampContextScript to an XML element and reads one back during import. Export writes
 * the name, description, language and body as text children, plus a handle to the script group,
 * and queues the group itself for export. Import looks up an existing script by name only. If one
 * is found, it is reused as it stands; otherwise a new script is created, filled from the element
 * and stored. In both branches, the handle for the exported id is mapped to the local script in
 * the import context, so other imported objects that refer to it resolve here.
 */
package com.torrotix.anthill3.domain.script.stampcontext;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.script.ScriptGroupFactory;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StampContextScriptXMLImporterExporter extends XMLImporterExporter {

    /** Version (custom for this importer) */
    private static int CURRENT_VERSION = 2;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StampContextScript script = (StampContextScript) obj;

        Element element = createPersistentElement(script, context, name, CURRENT_VERSION);

        context.markAsExported(script);

        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        element.appendChild(createTextElement(context, "language", script.getLanguage()));
        element.appendChild(createTextElement(context, "script", script.getBody()));

        // Queues the group under the script-group name, so the handle written next can be resolved
        // through the context when importing.
        context.addToExport(script.getScriptGroup(), "script-group");

        element.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));

        return element;
    }

    /**
     *  Imports a script from the specified Element, reusing an existing
     *  script with the same name if there is one.
     *
     *  @param  element  the Element
     *  @param  context  the import context
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        Handle oldHandle = new Handle(StampContextScript.class, id);

        StampContextScript script = null;
        String name = DOMUtils.getFirstChildText(element, "name");
        try {
            // Matching is by name only. An existing script with the same name is reused even if
            // its body, language or group differ, and none of the element's values are copied onto
            // it.
            script = StampContextScriptFactory.getInstance().restoreForName(name);
        }
        catch (PersistenceException e) {
            // a failed lookup aborts the import
            throw new PersistenceRuntimeException(e);
        }

        if (script != null) {
            Handle newHandle = new Handle(script);
            // Both mappings point the exported id at the local script, so later handle lookups in
            // the same import find it.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
        }
        else {
            script = new StampContextScript(true);
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);

            try {
                script.setName(name);
                String description = DOMUtils.getFirstChildText(element, "description");
                script.setDescription(description);

                script.setLanguage(DOMUtils.getFirstChildText(element, "language"));
                script.setBody(DOMUtils.getFirstChildText(element, "script"));

                // Any version other than 1 or 2 matches no case, so the new script is stored with
                // no script group.
                switch (version) {
                    case 1:
                        try {
                            // Version 1 carries no group, so the script goes into the first group
                            // the user may write to. For example, with writable groups [A, B] it
                            // lands in A, and with none the import stops.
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
                            Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                            // The handle holds the exported id of the group, and lookupPersistent
                            // resolves it through the mappings the context has built so far.
                            ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                            script.setScriptGroup(sg);
                        }
                        catch (ClassNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                }

                script.store();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return script;
    }
}
