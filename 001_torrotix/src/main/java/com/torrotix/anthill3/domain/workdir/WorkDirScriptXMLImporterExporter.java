/*
 * Exports a WorkDirScript as a versioned element holding its name, description, path and a handle
 * to its script group, and imports it back without creating duplicates. On import it looks for an
 * existing script with the same name and reuses it only if the path is also the same; otherwise it
 * creates and stores a new script. In both cases the exported handle is mapped to the resulting
 * script in the import context, so references imported later resolve to it.
 */
package com.torrotix.anthill3.domain.workdir;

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

public class WorkDirScriptXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into every exported element. On import, version 1 means no group was exported, and
     * version 2 means a script-group handle follows.
     */
    private static int CURRENT_VERSION = 2;
    
    public Element doExport(Object obj, String exportElementName, XMLExportContext exportContext) {
        WorkDirScript script = (WorkDirScript) obj;
        
        Element ret = createPersistentElement(script, 
                                                     exportContext, 
                                                     exportElementName,
                                                     CURRENT_VERSION);
        exportContext.markAsExported(script);
        
        ret.appendChild(createTextElement(exportContext, "name", script.getName()));
        ret.appendChild(createTextElement(exportContext, "description", script.getDescription()));
        ret.appendChild(createTextElement(exportContext, "script", script.getPathScript()));
        // The group is queued for export together with the handle, so the group itself is in the
        // file when the handle is resolved on import.
        exportContext.addToExport(script.getScriptGroup(), "script-group");
        ret.appendChild(createHandleElement(exportContext, "script-group", script.getScriptGroup()));
        
        return ret;
    }

    public Object doImport(Element element, XMLImportContext importContext) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);
        // The handle the script had in the exporting system; later references are remapped from
        // this key.
        Handle oldHandle = new Handle(WorkDirScript.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "script");
        WorkDirScript script = null;
        
        try {
            // A failed lookup stops the import rather than creating a second script.
            script = WorkDirScriptFactory.getInstance().restoreForName(name);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
            
        // Example: the file has name "build" and path "/w/a". An existing "build" with path "/w/a"
        // is reused. An existing "build" with path "/w/b", or no "build" at all, leads to a new
        // script, which in the first case shares its name with the existing one.
        if (script == null || !ObjectUtil.isEqual(content, script.getPathScript())) {
            script = new WorkDirScript(content);
            Handle newHandle = new Handle(script);
            // Mapped before any further setup, so the context resolves the old handle to this new
            // object.
            importContext.mapHandle(oldHandle, newHandle);
            importContext.mapPersistent(oldHandle, script);

            // Name and description are set before the group, so setDirty finds no group handle yet
            // and checks no permission.
            script.setName(name);
            script.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // Any version other than 1 or 2 leaves the new script without a script group.
            switch (version) {
                case 1:
                    // old script-export-import, apply to first available script-group.
                    try {
                        ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                        // Version 1 carries no group, so the first group the user can write to is
                        // used; if there is none, the import fails.
                        if (sgs.length == 0) {
                            throw new RuntimeException("Could not import script, "
                                + "user lacks permissions to add to any script-groups");
                        }
                        script.setScriptGroup(sgs[0]);
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                    break;
                case 2:
                    // new script-export-import, apply to specified script-group.
                    try {
                        Element scriptGroupElement;
                        scriptGroupElement = DOMUtils.getFirstChild(element, "script-group");
                        Handle scriptGroupHandle = readHandle(scriptGroupElement);
                        // The handle is translated through the import context into the group that
                        // was imported or mapped for it.
                        ScriptGroup scriptGroup = (ScriptGroup) importContext.lookupPersistent(scriptGroupHandle);
                        script.setScriptGroup(scriptGroup);
                    }
                    catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    break;
            }
            // Only newly created scripts are stored; a reused script is left unchanged.
            script.store();
        }
        else {
            // an identical script already exists, reuse it
            Handle newHandle = new Handle(script);
            // The old handle now resolves to the existing script, so later references point at it
            // instead of at a new copy.
            importContext.mapHandle(oldHandle, newHandle);
            importContext.mapPersistent(oldHandle, script);
        }
        return script;
    }
    
}
