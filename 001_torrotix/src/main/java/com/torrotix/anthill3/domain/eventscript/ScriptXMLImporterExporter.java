/*
 * Converts event scripts to and from XML elements. Export writes the name, description, language
 * and body as text children, plus a handle element pointing at the script group, which is also
 * queued for export. Import reuses a stored script with the same name only when its body matches.
 * Otherwise it builds a new script, resolves its group by the element's format version, and stores
 * it. In both cases the exported handle is mapped to the resulting script in the import context.
 */
package com.torrotix.anthill3.domain.eventscript;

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

public class ScriptXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element and read back as the version on import: version 1
     * elements carry no group reference, while version 2 elements carry a script-group handle.
     */
    private static int CURRENT_VERSION = 2;

    /**
     * Constructor.
     */
    public ScriptXMLImporterExporter() {
    }

    @Override
    public Element doExport(Object obj, String elemName, XMLExportContext context) {
        Script script = (Script) obj;

        Element elem = createPersistentElement(script, context, elemName, CURRENT_VERSION);

        context.markAsExported(script);

        elem.appendChild(createTextElement(context, "name", script.getName()));
        elem.appendChild(createTextElement(context, "description", script.getDescription()));
        elem.appendChild(createTextElement(context, "language", script.getLanguage()));
        elem.appendChild(createTextElement(context, "script", script.getBody()));

        // The group is exported as its own element; the handle element written next is only a
        // reference to it.
        context.addToExport(script.getScriptGroup(), "script-group");
        elem.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));

        return elem;
    }

    @Override
    public Object doImport(Element elem, XMLImportContext context) {
        Long oldId = getPersistentId(elem);
        int version = getPersistentVersion(elem);

        Handle oldHandle = new Handle(Script.class, oldId);

        String name = DOMUtils.getFirstChildText(elem, "name");
        String content = DOMUtils.getFirstChildText(elem, "script");

        // reuse an existing script only if it has the same name and body
        Script script = null;
        try {
            script = ScriptFactory.getInstance().restoreForName(name);
            // The comparison goes through ObjectUtil.isEqual, so a missing body on both sides
            // counts as a match; a same-named script with a different body is dropped and a new
            // one is built.
            if (script != null && !ObjectUtil.isEqual(content, script.getBody())) {
                script = null;
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        if (script != null) {
            Handle newHandle = Handle.valueOf(script);
            // Later elements that reference the old exported handle resolve to this reused script,
            // which is neither changed nor stored again.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
        }
        else {
            script = new Script(true);

            Handle newHandle = Handle.valueOf(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);

            script.setName(name);
            script.setDescription(DOMUtils.getFirstChildText(elem, "description"));
            script.setLanguage(DOMUtils.getFirstChildText(elem, "language"));
            script.setBody(content);

            // For a version other than 1 or 2 the group stays unset. For version 1 the first
            // script group returned by restoreAllWrite is used, and the import fails if that array
            // is empty.
            switch (version) {
                case 1 : {
                    try {
                        ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                        if (sgs.length == 0) {
                            throw new RuntimeException(
                                    "Could not import script, user lacks permissions "
                                            + "to add to any script-groups");
                        }
                        script.setScriptGroup(sgs[0]);
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                    break;
                }
                case 2 : {
                    try {
                        Handle sgHandle = readHandle(DOMUtils.getFirstChild(elem, "script-group"));
                        // The exported group handle is resolved through the context's old-to-new
                        // mappings, the same kind this method records for scripts.
                        ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                        script.setScriptGroup(sg);
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                }
            }

            // Only newly built scripts reach this call; Script.postStore then sends a distributed
            // stored event carrying the script id.
            script.store();
        }

        return script;
    }

}
