/*
 * Converts agent filter scripts to and from XML. Export writes version 2 elements with name,
 * description, language, body and a handle to the script group, and also asks the context to
 * export that group. Import reuses a stored script only when both its name and its body match.
 * Otherwise it builds a new script, maps the exported id to it in the import context, fills its
 * fields, resolves its group by the element's version and stores it.
 */
package com.torrotix.anthill3.domain.script.agentfilter;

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

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class AgentFilterScriptXMLImporterExporter extends XMLImporterExporter {

    private static final Logger log
        = Logger.getLogger(AgentFilterScriptXMLImporterExporter.class);

    
    /**
     * Version written on export; import also accepts version 1 elements, which carry no
     * script-group child.
     */
    private static int CURRENT_VERSION = 2;

    
    @Override
    public Element doExport(Object obj, String tagName, XMLExportContext context) {
        AgentFilterScript script = (AgentFilterScript) obj;
        
        Element element = createPersistentElement(script, context, tagName, CURRENT_VERSION);
        context.markAsExported(script);
        
        // Values
        element.appendChild(createTextElement(context, "name", script.getName()));
        element.appendChild(createTextElement(context, "description", script.getDescription()));
        element.appendChild(createTextElement(context, "language", script.getLanguage()));
        element.appendChild(createTextElement(context, "script", script.getBody()));

        // The group is exported under the same tag as the handle written next, so that on import
        // the handle can be resolved to the imported group.
        context.addToExport(script.getScriptGroup(), "script-group");
        element.appendChild(createHandleElement(context, "script-group", script.getScriptGroup()));        
        
        return element;        
    }
    
    
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);
        Handle oldHandle = new Handle(AgentFilterScript.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "script");

        AgentFilterScript script = null;
        try {
            script = AgentFilterScriptFactory.getInstance().restoreForName(name);
            // A name match alone is not enough: a stored script named X with a different body is
            // dropped here, and a second script named X is created below.
            if (script != null
                    && !ObjectUtil.isEqual(content, script.getBody())) {
                log.debug("Existing Script with name " + name + " did not match content ");
                script = null;
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        

        // An existing match is kept unchanged, so the description, language and group in the XML
        // are not applied to it.
        if (script != null)  {
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
        }
        else {
            script = new AgentFilterScript(true);
            
            Handle newHandle = new Handle(script);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, script);
            
            script.setName(name);
            script.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            String language = DOMUtils.getFirstChildText(element, "language");
            // A language made only of spaces counts as missing, so "  " also becomes "beanshell".
            if (language == null || language.trim().length() == 0) {
                // Default to BeanShell when no language is given.
                language = "beanshell";
            }
            script.setLanguage(language);
            
            
            script.setBody(content);

            // Any version other than 1 or 2 matches neither case, so the script is stored without
            // a group.
            switch (version) {
            case 1:
                // add to the first writable script-group
                try {
                    // The script goes into whichever writable group comes first in the array
                    // restoreAllWrite returns.
                    ScriptGroup[] sgs = ScriptGroupFactory.getInstance().restoreAllWrite();
                    if (sgs.length == 0) {
                        throw new RuntimeException("Could not import script, user lacks permissions"
                                + " to add to any script-groups");
                    }
                    script.setScriptGroup(sgs[0]);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
                break;
            case 2:
                try {
                    // Looks up the group that the import context has mapped to the exported group
                    // handle, as ScriptGroupXMLImporterExporter.doImport does when it imports a
                    // group.
                    Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                    ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                    script.setScriptGroup(sg);
                }
                catch (ClassNotFoundException e) {
                    // readHandle may throw ClassNotFoundException while reading the handle; it is
                    // rethrown unchecked, which ends the import of this script.
                    throw new RuntimeException(e);
                }
                break;
            }
            
            // Only newly created scripts are stored here; a reused script is returned without
            // being stored again.
            script.store(); 
        }
        
        return script;

    }
}
