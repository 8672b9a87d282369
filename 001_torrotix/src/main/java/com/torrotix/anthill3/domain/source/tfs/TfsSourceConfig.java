/*
 * Holds the settings for a TFS source: workspace name, workspace template, whether the template is
 * used, an ordered list of TfsModule entries and a reference to a work-directory script. Each
 * setter compares the old and new value and calls setDirty only on a real change, so writing an
 * unchanged value leaves the object clean. The work-dir script is kept as a persisted Handle and
 * resolved lazily into a transient cache on first read. duplicate builds an unsaved copy: it
 * copies the scalar fields and the script reference, duplicates each module, then copies the base
 * class's common attributes.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.repository.tfs.TfsRepository;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.workdir.WithWorkDirScript;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.ArrayList;
import java.util.List;

@XMLSerializableElement(name="source-config")
public class TfsSourceConfig extends SourceConfig<TfsRepository>
    implements WithWorkDirScript
{
    private static final long serialVersionUID = 1L;
    
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    /**
     * WORKSPACE_NAME, WORKSPACE_TEMPLATE and WORKSPACE_TEMPLATE_USED serve both as the names in
     * the field annotations below and as the child element names written and read by
     * TfsSourceConfigXMLImporterExporter, so renaming one changes both formats.
     */
    public static final String WORKSPACE_NAME = "workspaceName";
    public static final String WORKSPACE_TEMPLATE = "workspaceTemplate";
    public static final String WORKSPACE_TEMPLATE_USED = "workspaceTemplateUsed";
    public static final String MODULE_ARRAY = "moduleArray";
    public static final String MODULE_LIST = "moduleList";

    /**
     * Serialized as a collection element named moduleArray with one tfsModule child per entry; the
     * list starts empty, and insertion order is the order getModuleArray reports.
     */
    @XMLNestedCollectionElement(collectionType = ArrayList.class, itemType = TfsModule.class,
                                      name = MODULE_ARRAY, nestedName = "tfsModule")
    private List<TfsModule> moduleList = new ArrayList<TfsModule>();
    @XMLBasicElement(name = WORKSPACE_NAME)
    private String workspaceName;
    @XMLBasicElement(name = WORKSPACE_TEMPLATE)
    private String workspaceTemplate;
    @XMLBasicElement(name = WORKSPACE_TEMPLATE_USED)
    private boolean workspaceTemplateUsed;
    
    protected Handle workDirConfigHandle;
    /**
     * Transient cache of the dereferenced script; workDirConfigHandle is the persisted reference
     * it is rebuilt from after deserialization.
     */
    private transient WorkDirScript workDirScript;

    
    public TfsSourceConfig() {
    }
    
    protected TfsSourceConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * @param project
     * @param name
     */
    public TfsSourceConfig(Project project, String name) {
        super(project, name);
    }


    /**
     * The copy is a new, unsaved object, and every setter call on it marks it dirty. Each module
     * is duplicated rather than shared, and addModule makes the copy its owner, so editing a
     * copied module never touches this config's modules.
     */
    @Override
    public TfsSourceConfig duplicate() {
        TfsSourceConfig dupe = new TfsSourceConfig();
        
        dupe.setWorkspaceName(getWorkspaceName());
        dupe.setWorkspaceTemplate(getWorkspaceTemplate());
        dupe.setWorkspaceTemplateUsed(isWorkspaceTemplateUsed());
        dupe.setWorkDirScript(getWorkDirScript());

        TfsModule[] modules = getModuleArray();
        for (int i = 0; i < modules.length; i++) {
            dupe.addModule(modules[i].duplicate());
        }
        copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    @Override
    protected Handle getProjectHandle() {
        return projectHandle;
    }


    /**
     * Returns the runtime class, so a subclass reports its own type rather than TfsSourceConfig;
     * the cast is unchecked.
     */
    @Override
    public Class<? extends TfsSourceConfig> getSourceConfigType() {
        return (Class<? extends TfsSourceConfig>) getClass();
    }

    @Override
    public void setRepository(TfsRepository repository) {
        super.setRepository(repository);
    }


    @Override
    public TfsRepository getRepository() {
        return super.getRepository();
    }


       /**
        * Dereferences the handle only while the cache is empty, so later calls reuse the same
        * object; with no handle the result is whatever the cache holds, null for a fresh config.
        */
       public WorkDirScript getWorkDirScript() {
           if (workDirScript == null && workDirConfigHandle != null) {
               workDirScript = (WorkDirScript) workDirConfigHandle.dereference();
            }
            
            return workDirScript;
       }

    /**
     * Change detection compares handles, not script objects: passing a script whose handle equals
     * the stored one neither marks the config dirty nor replaces the cached instance.
     */
    public void setWorkDirScript(WorkDirScript workDirScript) {
        Handle workDirConfigHandle = Handle.valueOf(workDirScript);
        
        if (!ObjectUtil.isEqual(this.workDirConfigHandle, workDirConfigHandle)) {
            setDirty();
            this.workDirScript = workDirScript;
            this.workDirConfigHandle = workDirConfigHandle;
        }
    }


    /**
     * @return the workspaceName
     */
    public String getWorkspaceName() {
        return workspaceName;
    }


    /**
     * @param workspaceName the workspaceName to set
     */
    public void setWorkspaceName(String workspaceName) {
        // Only a value that ObjectUtil.isEqual reports as different marks the config dirty; the
        // other setters follow the same rule.
        if (!ObjectUtil.isEqual(this.workspaceName, workspaceName)) {
            setDirty();
            this.workspaceName = workspaceName;
        }
    }


    /**
     * @return the workspaceTemplate
     */
    public String getWorkspaceTemplate() {
        return workspaceTemplate;
    }


    /**
     * @param workspaceTemplate the workspaceTemplate to set
     */
    public void setWorkspaceTemplate(String workspaceTemplate) {
        if (!ObjectUtil.isEqual(this.workspaceTemplate, workspaceTemplate)) {
            setDirty();
            this.workspaceTemplate = workspaceTemplate;
        }
    }


    /**
     * @return the workspaceTemplateUsed
     */
    public boolean isWorkspaceTemplateUsed() {
        return workspaceTemplateUsed;
    }


    /**
     * @param workspaceTemplateUsed the workspaceTemplateUsed to set
     */
    public void setWorkspaceTemplateUsed(boolean workspaceTemplateUsed) {
        if (this.workspaceTemplateUsed != workspaceTemplateUsed) {
            setDirty();
            this.workspaceTemplateUsed = workspaceTemplateUsed;
        }
    }


    /**
     * Skipped only when the module is already owned by this config and contained in the list, with
     * containment checked via equals; otherwise the module is re-owned to this config and
     * appended.
     */
    public void addModule(TfsModule module) {
        if (module.getOwner() != this || !moduleList.contains(module)) {
            setDirty();
            module.setOwner(this);
            moduleList.add(module);
        }
    }

    /**
     * Marks the config dirty only when something was actually removed; the module's owner is left
     * as it was.
     */
    public void removeModule(TfsModule module) {
        if (moduleList.remove(module)) {
            setDirty();
        }
    }

    /**
     * Returns a fresh array on every call, so changing the array does not alter the list, although
     * the module objects themselves are shared.
     */
    public TfsModule[] getModuleArray() {
        TfsModule[] result = new TfsModule[moduleList.size()];
        moduleList.toArray(result);

        return result;
    }
}
