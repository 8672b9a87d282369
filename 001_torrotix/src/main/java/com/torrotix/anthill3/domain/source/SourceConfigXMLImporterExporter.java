/*
 * Base for XML import and export of source configs. Subclass exporters call doBaseExport to write
 * the shared fields (name, description, exclude lists and handles to the project, repository and
 * optional work-dir script), and the context is asked to export the repository and script too.
 * doImport reverses this for any subclass: it instantiates the class named in the element by
 * reflection, maps the exported id to the new object in the import context, reads the shared
 * fields, translates the project, repository and script references through the context, and stores
 * the result.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML import/export for the SourceConfig class.
 */
public abstract class SourceConfigXMLImporterExporter extends XMLImporterExporter {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final Logger log
                                = Logger.getLogger(SourceConfigXMLImporterExporter.class);

    //**********************************************************************************************
    // EXPORT
    //**********************************************************************************************

    /**
     * Write the fields common to all source configs into the specified element.
     * @param element
     * @param sourceConfig
     * @param context
     */
    protected void doBaseExport(
            Element          element,
            SourceConfig     sourceConfig,
            XMLExportContext context) {

        // The document is needed to create the two container elements; the text children go
        // through createTextElement.
        Document doc = context.getDocument();

        // name
        element.appendChild(createTextElement(context, "name",
                sourceConfig.getName()));

        // description
        element.appendChild(createTextElement(context, "description",
                sourceConfig.getDescription()));

        // user-excludes
        Element userExcludesElement = doc.createElement("user-excludes");
        // The getter returns a copy of the array, and the null check in the loop condition means a
        // null list still writes an empty user-excludes container.
        String[] userExcludes = sourceConfig.getUserExcludeArray();
        for (int i = 0; (userExcludes != null) && (i < userExcludes.length); ++i) {
            userExcludesElement.appendChild(createTextElement(context, "user-exclude",
                    userExcludes[i]));
        }
        // The container is always appended, so import always finds a user-excludes element in
        // exports written here.
        element.appendChild(userExcludesElement);

        // file-excludes
        Element fileExcludesElement = doc.createElement("file-excludes");
        // Same as the user excludes: a copy is read, and null gives an empty file-excludes
        // container.
        String[] fileExcludes = sourceConfig.getFilepathExcludeArray();
        for (int i = 0; (fileExcludes != null) && (i < fileExcludes.length); ++i) {
            fileExcludesElement.appendChild(createTextElement(context, "file-exclude",
                    fileExcludes[i]));
        }
        element.appendChild(fileExcludesElement);

        // project
        element.appendChild(createHandleElement(
                context, "project", sourceConfig.getProject()));
        
        // repository
        element.appendChild(createHandleElement(
                context, "repository", sourceConfig.getRepository()));
        // Besides writing the handle, the context is asked to export the referenced repository
        // too, under the "repository" label.
        context.addToExport(sourceConfig.getRepository(), "repository");

        // work-dir-script (if necessary)
        if (sourceConfig instanceof WithWorkDirScript) {
            WithWorkDirScript withWorkDirScript = (WithWorkDirScript) sourceConfig;
            
            WorkDirScript workDirScript = withWorkDirScript.getWorkDirScript();
            // A script with no id is not written, so no work-dir-script element exists and import
            // leaves the script unset.
            if (workDirScript != null && workDirScript.getId() != null) {
                element.appendChild(createHandleElement(
                        context, "work-dir-script", workDirScript));
                
                context.addToExport(withWorkDirScript.getWorkDirScript(), "work-dir-script");
            }
        }
    }
    
    
    //**********************************************************************************************
    // IMPORT
    //**********************************************************************************************

    /**
     * Import objects from the specified element.
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(
            Element          element,
            XMLImportContext context) {
        // The stored class name picks the concrete subclass; newInstance needs its public
        // no-argument constructor.
        String className  = getPersistentClass(element);
        Long   id         = getPersistentId(element);
        getPersistentVersion(element);

        SourceConfig sourceConfig = null;
        try {
            Class sourceConfigClass = Class.forName(className);
            sourceConfig = (SourceConfig) sourceConfigClass.newInstance();
            
            // setup ID maps
            Handle oldHandle = new Handle(sourceConfigClass, id);
            Handle newHandle = new Handle(sourceConfig);

            // Both maps are filled before the fields are read, so the new object is registered
            // even before it is stored.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, sourceConfig);

            // name
            sourceConfig.setName(DOMUtils.getFirstChildText(element, "name"));
            
            // description
            sourceConfig.setDescription(DOMUtils.getFirstChildText(element, "description"));
           
            // repository
            Element repositoryElement = DOMUtils.getFirstChild(element, "repository");
            // The exported repository id is translated into the handle of the imported repository,
            // and only the handle is set, without loading the repository.
            Handle oldRepositoryHandle = readHandle(repositoryElement);
            Handle newRepositoryHandle = context.lookupHandle(oldRepositoryHandle);
            sourceConfig.setRepositoryHandle(newRepositoryHandle);
            
            // project
            Element projectElement = DOMUtils.getFirstChild(element, "project");
            Handle oldProjectHandle = readHandle(projectElement);
            // The handle is set on the field directly, skipping setProject, which would need the
            // loaded Project and would call setSourceConfigType on it.
            sourceConfig.projectHandle = context.lookupHandle(oldProjectHandle);
            
            // user exclude list
            List userExcludeList = new ArrayList();
            Element userExcludesElement = DOMUtils.getFirstChild(element, "user-excludes");
            Element[] userExcludeElements =
                    DOMUtils.getChildElementArray(userExcludesElement, "user-exclude");
            // An empty container gives an empty list, so the setter receives an empty array, not
            // null.
            for (int i = 0; i < userExcludeElements.length; ++i) {
                userExcludeList.add(DOMUtils.getChildText(userExcludeElements[i]));
            }
            // The setter clones the array and marks the config dirty only when the contents
            // differ.
            sourceConfig.setUserExcludeArray((String[]) userExcludeList.toArray(
                    new String[userExcludeList.size()]));
            
            // filepath exclude list
            List fileExcludeList = new ArrayList();
            Element fileExcludesElement = DOMUtils.getFirstChild(element, "file-excludes");
            Element[] fileExcludeElements = DOMUtils.getChildElementArray(
                    fileExcludesElement, "file-exclude");
            for (int i = 0; i < fileExcludeElements.length; ++i) {
                fileExcludeList.add(DOMUtils.getChildText(fileExcludeElements[i]));
            }
            sourceConfig.setFilepathExcludeArray(
                    (String[]) fileExcludeList.toArray(
                        new String[fileExcludeList.size()]));
            
            // work-dir-script (if necessary)
            if (sourceConfig instanceof WithWorkDirScript) {
                WithWorkDirScript withWorkDirScript = (WithWorkDirScript) sourceConfig;
                
                Element workDirElement = DOMUtils.getFirstChild(element, "work-dir-script");
                // The element is optional, and when it is missing the script stays unset.
                if (workDirElement != null) {
                    Handle workDirScriptHandle = readHandle(workDirElement);
                    // Unlike the repository, the script is resolved to the mapped object itself
                    // through lookupPersistent, not to a handle.
                    WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(workDirScriptHandle);
                    
                    withWorkDirScript.setWorkDirScript(workDirScript);
                }
            }

            // The config is stored only after every field and reference has been set.
            sourceConfig.store();
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, without being logged here.
            throw e;
        }
        catch (Exception e) {
            // Checked exceptions from the reflection calls, such as ClassNotFoundException or
            // InstantiationException, are wrapped in a RuntimeException and logged before being
            // thrown.
            RuntimeException ex = new RuntimeException(e);
            log.error(e.getMessage(), e);
            throw ex;
        }
        
        return sourceConfig;
    }
}
