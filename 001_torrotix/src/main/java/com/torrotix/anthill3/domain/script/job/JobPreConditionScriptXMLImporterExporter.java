/*
 * Converts job pre-condition scripts to and from XML elements. Export writes the name,
 * description, language, body and a handle to the script group, and queues the group for export as
 * well. Import first looks up an existing script with the same name and reuses it only when its
 * body is identical; otherwise it builds a new one, fills it from the element and stores it.
 * Either way the old handle from the XML is mapped to the resulting object in the import context,
 * so later references resolve to it.
 */
package com.torrotix.anthill3.domain.script.job;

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

public class JobPreConditionScriptXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version written on export; import branches on the version read from the element, 1 or 2.
     */
    private static int CURRENT_VERSION = 2;
    
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        JobPreConditionScript script = (JobPreConditionScript) obj;

        Element element = createPersistentElement(script, context, name, CURRENT_VERSION);
        context.markAsExported(script);

        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        element.appendChild(createTextElement(context, "language", script.getLanguage()));
        element.appendChild(createTextElement(context, "script", script.getBody()));

        // The group is queued for its own export so that the handle element written below can be
        // resolved on import.
        context.addToExport(script.getScriptGroup(), "script-group");
        element.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);
        
        Handle oldHandle = new Handle(JobPreConditionScript.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "script");
        
        // see if the specified script already exists
        JobPreConditionScript script = null;
        try {
            script = JobPreConditionScriptFactory.getInstance().restoreForName(name);
            if (script != null)
            {
                // verify that the script matches what we're about to import
                if (!ObjectUtil.isEqual(content, script.getBody()))
                {
                    script = null;
                }
            }
        }
        catch (PersistenceException e) {
            // Checked persistence failures are rethrown unchecked, since doImport declares no
            // exceptions.
            throw new PersistenceRuntimeException(e);
        }
        
        if (script != null)
        {
            // the preconditionscript already exists, reuse it instead of creating a duplicate
            Handle newHandle = new Handle(script);
            // Both mappings let later elements that refer to the old id resolve to the reused
            // script.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
        }
        else
        {
            script = new JobPreConditionScript(true);
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
            
            script.setName(name);
            
            script.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            String language = DOMUtils.getFirstChildText(element, "language");
            // A missing or blank language falls back to "beanshell", e.g. "  " becomes
            // "beanshell".
            if ((language == null) ||
                (language.trim().length() == 0))
            {
                language = "beanshell";
            }
            script.setLanguage(language);
            
            script.setBody(content);
            
            // Any other version leaves the script group unset.
            switch(version) {
                // Version 1 elements carry no group, so the script goes into the first group the
                // user may write to, and the import fails when there is none.
                case 1:
                    try {
                        ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                        if (sgs.length == 0) {
                            throw new RuntimeException("Could not import script, user lacks permissions to add to any script-groups");
                        }
                        script.setScriptGroup(sgs[0]);
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e);
                    }
                    break;
                    
                // Version 2 reads the group handle from the element and resolves it through the
                // context's persistent mappings.
                case 2:
                    try {
                        Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                        ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                        script.setScriptGroup(sg);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                    break;
            }
            
            // Only newly built scripts are stored; a reused script is returned unchanged.
            script.store();
        }
        return script;
    }
}
