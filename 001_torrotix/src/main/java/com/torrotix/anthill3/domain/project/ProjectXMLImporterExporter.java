/*
 * Converts a Project to and from a DOM element for XML export and import. doExport writes the
 * name, description and quiet period, then an optional quiet-period config and handle elements for
 * the environment group and life cycle model. It also writes environment properties, job configs,
 * workflows, project properties and, through exportPropertyValueGroups, the property value groups.
 * doImport reads the same layout back into a new Project. It first maps the exported id's handle
 * to the new object, so that later lookups and nested imports through the shared XMLImportContext
 * find the new project. It stores the project once its scalar fields are set and before references
 * and children are attached, and it finishes with importPropertyValueGroups.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.PluginFactory;
import com.torrotix.anthill3.domain.plugin.PropertyPlugin;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML marshaller/unmarshaller for Projects
 */
public class ProjectXMLImporterExporter extends XMLImporterExporter {
    /** The current version of this class */
    private static final int CURRENT_VERSION = 2;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object o, String tagName, XMLExportContext context) {
        // The caller must pass a Project; any other object fails this cast with a
        // ClassCastException.
        Project project = (Project)o;
        // CURRENT_VERSION is 2, and 2 is the case in doImport's version switch that reads the life
        // cycle model from its own handle element.
        Element element = createPersistentElement(project, context, tagName, CURRENT_VERSION);
        context.markAsExported(project);
        element.appendChild(createTextElement(context, "name", project.getName()));
        element.appendChild(createTextElement(context, "description", project.getDescription()));
        // doImport trims this text and parses it with Long.parseLong without a fallback, so the
        // element has to be present and hold a plain long.
        element.appendChild(createTextElement(context, "quiet-period",
                String.valueOf(project.getQuietPeriod())));
        
        // Written only when a config exists, and doImport reads it back only for projects that
        // also carry a life-cycle-model element.
        if (project.getQuietPeriodConfig() != null) {
            element.appendChild(exportXML(project.getQuietPeriodConfig(), "quiet-period-config", context));
        }

        if (project.getEnvironmentGroup() != null) {
            // The group itself is passed to the context, and only a handle element is nested in
            // the project; doImport turns that handle back into the imported group through
            // context.lookupPersistent.
            context.addToExport(project.getEnvironmentGroup(), "environment-group");
            element.appendChild(createHandleElement(context, "environment-group", project.getEnvironmentGroup()));
            
            try {
                // Writes one environment-properties element for each server group in the
                // environment group, each holding only the properties that server group has for
                // this project; doImport reads every such element in turn.
                ServerGroup[] serverGroupArray = project.getEnvironmentGroup().getServerGroupArray();
                for (ServerGroup serverGroup : serverGroupArray) {
                    ProjectEnvironmentProperty[] environmentPropertyArray = serverGroup.getEnvironmentPropertiesForProject(
                            project);
                    element.appendChild(createArrayElement(environmentPropertyArray, context, "environment-properties",
                        "environment-property"));

                }
            }
            catch (PersistenceException e) {
                // doExport declares no checked exceptions, so the persistence failure is rethrown
                // unchecked with its cause.
                throw new PersistenceRuntimeException("Could not restore Project Environment Properties!", e);
            }
        }


        // The presence of this handle element is also what doImport uses to mark the imported
        // project as life-cycle based.
        if (project.getLifeCycleModel() != null) {
            context.addToExport(project.getLifeCycleModel(), "life-cycle-model");
            element.appendChild(createHandleElement(context, "life-cycle-model", project.getLifeCycleModel()));
        }

        if (project.getSourceConfigType() != null) {
            // Only the class name is written; doImport loads it with Class.forName, so an
            // importing server that lacks the class aborts the whole import.
            element.appendChild(createTextElement(context, "source-config-type", project.getSourceConfigType().getName()));
        }

        JobConfig[] jobConfigs = project.getJobConfigArray();
        List<JobConfig> regularJobConfigs = new ArrayList<JobConfig>();
        for (JobConfig jobConfig : jobConfigs) {
            regularJobConfigs.add(jobConfig);
        }
        // Job configs are written before workflows, and doImport reads them back in that same
        // order.
        element.appendChild(createArrayElement(regularJobConfigs.toArray(), context, "job-configs", "job-config"));

        Workflow[] workflows = project.getWorkflowArray();
        List<Workflow> regularWorkflows = new ArrayList<Workflow>();
        for (Workflow workflow : workflows) {
            regularWorkflows.add(workflow);
        }
        element.appendChild(createArrayElement(regularWorkflows.toArray(), context, "workflows", "workflow"));

        element.appendChild(createArrayElement(project.getPropertyArray(), context, "project-properties", "project-property"));
        // Property value groups are appended last, and no element at all is written when the
        // project has none.
        exportPropertyValueGroups(project, element, context);
        
        return element;
    }


    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id from the exporting system is used only as the key of the old handle that is
        // mapped to the new project.
        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        Project project = new Project(true);

        // Whether the project is life-cycle based depends only on this element being present,
        // whatever the version; a version 1 export without it yields a project that is not
        // life-cycle based, although the version 1 branch still looks up a life cycle model.
        Element lifecycleElem = DOMUtils.getFirstChild(element, "life-cycle-model");
        boolean isLifecycleBased = (lifecycleElem != null);
        project.setLifeCycleBased(isLifecycleBased);

        Handle newProjectHandle = new Handle(project);
        Handle oldProjectHandle = new Handle(Project.class, id);
        // Both mappings are registered before any child is imported, so nested imports and later
        // handle lookups that use the old project id resolve to this new instance.
        context.mapHandle(oldProjectHandle, newProjectHandle);
        context.mapPersistent(oldProjectHandle, project);

        project.setName(DOMUtils.getFirstChildText(element, "name"));
        project.setDescription(DOMUtils.getFirstChildText(element, "description"));
        // There is no null check here, so a missing quiet-period element fails the import.
        project.setQuietPeriod(Long.parseLong(
                DOMUtils.getFirstChildText(element, "quiet-period").trim()));

        Element quietPeriodElement = DOMUtils.getFirstChild(element, "quiet-period-config");
        // A quiet-period config in the XML is ignored unless the project is life-cycle based; any
        // failure while importing it is rethrown unchecked.
        if (isLifecycleBased && (quietPeriodElement != null)) {
            try {
                QuietPeriodConfig qpc = 
                    (QuietPeriodConfig) importXML(quietPeriodElement, context);
                project.setQuietPeriodConfig(qpc);
            }
            catch (Exception e) {
                throw new RuntimeException (e);
            }
        }
        // The project is stored after its scalar fields and optional quiet-period config are set,
        // and before the environment group, life cycle model and child objects are attached.
        project.store();

        try {
            Element envGroupElement = DOMUtils.getFirstChild(element, "environment-group");
            Handle oldEnvGroupHandle = readHandle(envGroupElement);
            // The lookup resolves against objects already registered with this import context, so
            // the environment group must have been imported earlier in the same import.
            EnvironmentGroup envGroup = (EnvironmentGroup)context.lookupPersistent(oldEnvGroupHandle);
            project.setEnvironmentGroup(envGroup);

            Handle oldLcmHandle = null;

            // The version chooses how the life cycle model handle is found. Version 1 uses a fixed
            // handle, and version 2 reads the handle element only if it is present. Any other
            // value throws; a version 3 element, for example, fails with "Encountered unknown
            // Project XML version 3".
            switch (version) {
                case 1: {
                    // version 1 exports always map to the life cycle model with this fixed id
                    oldLcmHandle = new Handle(LifeCycleModel.class, Long.valueOf(Integer.MIN_VALUE));
                    break;
                }
                case 2: {
                    Element lcmElement = DOMUtils.getFirstChild(element, "life-cycle-model");
                    if (lcmElement != null) {
                        oldLcmHandle = readHandle(lcmElement);
                    }
                    break;
                }
                default: {
                    throw new RuntimeException("Encountered unknown Project XML version " + version);
                }
            }

            // With version 2 and no life-cycle-model element the handle stays null, and no life
            // cycle model is set.
            if (oldLcmHandle != null) {
                LifeCycleModel newLcm = (LifeCycleModel) context.lookupPersistent(oldLcmHandle);
                project.setLifeCycleModel(newLcm);
            }

            String sourceConfigClassName = DOMUtils.getFirstChildText(element, "source-config-type");
            // A missing or all-whitespace type leaves the source config type unset; any other text
            // must name a loadable class, otherwise a ClassNotFoundException ends the import.
            if (sourceConfigClassName != null && sourceConfigClassName.trim().length() > 0) {
                project.setSourceConfigType((Class) Class.forName(sourceConfigClassName));
            }

            Element jobConfigsElement = DOMUtils.getFirstChild(element, "job-configs");
            Element[] jobConfigElements = DOMUtils.getChildElementArray(jobConfigsElement, "job-config");
            // Each job-config child is imported through importXML in document order.
            for (Element jobConfigElement : jobConfigElements) {
                JobConfig jobConfig = (JobConfig) importXML(jobConfigElement, context);
            }

            Element workflowsElement = DOMUtils.getFirstChild(element, "workflows");
            Element[] workflowElements = DOMUtils.getChildElementArray(workflowsElement, "workflow");
            for (Element workflowElement : workflowElements) {
                Workflow workflow = (Workflow) importXML(workflowElement, context);
                // Each imported workflow is linked back to the new project.
                workflow.setProject(project);
            }

            // Reads every environment-properties child of the project element, one per server
            // group in the export, and links and stores each property on its own.
            Element[] envPropertiesElements = DOMUtils.getChildElementArray(element, "environment-properties");
            for (Element envPropsElement : envPropertiesElements) {
                Element[] envPropElements = DOMUtils.getChildElementArray(envPropsElement, "environment-property");
                for (Element envPropElement : envPropElements) {
                    ProjectEnvironmentProperty envProp = (ProjectEnvironmentProperty) importXML(envPropElement, context);
                    envProp.setProject(project);
                    envProp.store();
                }
            }

            Element projectPropsElement = DOMUtils.getFirstChild(element, "project-properties");
            Element[] projectPropertyElements = DOMUtils.getChildElementArray(projectPropsElement, "project-property");
            for (Element projectPropertyElement : projectPropertyElements) {
                ProjectProperty property = (ProjectProperty) importXML(projectPropertyElement, context);
                // Each imported property is added to the project in document order.
                project.addProperty(property);
            }
            // Property value groups are imported last, after the project and its properties exist.
            importPropertyValueGroups(project, element, context);
        }
        catch (ClassNotFoundException e) {
            // A class named in the XML that is not present on this server aborts the import.
            throw new RuntimeException("Could not load class while importing project", e);
        }

        return project;
    }


    /**
     * Writes a property-value-groups element holding one property-value-group per group, with
     * name, seq, type and plugin-id attributes. Each property of a group becomes a property
     * element with name and value children. The method returns early when there are no groups, so
     * no element is written, and importPropertyValueGroups then finds nothing and returns.
     */
    public void exportPropertyValueGroups(Project project, Element projectElement, XMLExportContext context) {
        if (project.getPropertyValueGroups().length == 0) {
            return;
        }

        Document doc = context.getDocument();
        Element pvgsElement = doc.createElement("property-value-groups");

        for (PropertyValueGroup pvg : project.getPropertyValueGroups()) {
            Element pvgElement = doc.createElement("property-value-group");
            pvgElement.setAttribute("name", pvg.getName());
            // seq is written as a decimal string, which importPropertyValueGroups parses back with
            // Integer.parseInt.
            pvgElement.setAttribute("seq", String.valueOf(pvg.getSeq()));
            pvgElement.setAttribute("type", pvg.getType());
            // On import, this id is used to restore the plugin, and the import fails when no
            // plugin with this id is loaded.
            pvgElement.setAttribute("plugin-id", pvg.getPlugin().getPluginId());

            for (String propName : pvg.getPropertyNames()) {
                PropertyValue propValue = pvg.getPropertyValue(propName);
                Element propElement = doc.createElement("property");
                propElement.appendChild(createTextElement(context, "name", propName));

                // A secure value is written from its stored form through createSecureTextElement
                // and flagged with secure="true". On import every value is read through
                // readSecureText, and the flag decides whether it is stored as secure.
                if (propValue.isSecure()) {
                    propElement.setAttribute("secure", "true");
                    try {
                        propElement.appendChild(createSecureTextElement(context, "value", propValue.getStoredValue()));
                    }
                    catch (Exception e) {
                        // Any failure while writing the secure value is rethrown unchecked, and
                        // the export stops.
                        throw new RuntimeException("Error encrypted secure property value for export", e);
                    }
                }
                else {
                    propElement.appendChild(createTextElement(context, "value", propValue.getValue()));
                }

                pvgElement.appendChild(propElement);
            }
            
            pvgsElement.appendChild(pvgElement);
        }
        
        projectElement.appendChild(pvgsElement);
    }


    /**
     * Rebuilds each property-value-group element as a new PropertyValueGroup owned by the project.
     * The group's definition comes from the plugin restored by its plugin-id, and the group is
     * stored before its values are set. A property with a reference child gets a PropertyValue
     * built from the handle that the context maps the old handle to; any other property gets its
     * text value and secure flag.
     */
    public void importPropertyValueGroups(Project project, Element projectElement, XMLImportContext context) {
        Element pvgsElement = DOMUtils.getFirstChild(projectElement, "property-value-groups");
        if (pvgsElement == null) {
            return;
        }
        
        for (Element pvgElement : DOMUtils.getChildElementArray(pvgsElement, "property-value-group")) {
            String pvgName = pvgElement.getAttribute("name");
            // seq must hold a decimal int: seq="3" gives 3, and any other text makes
            // Integer.parseInt throw a NumberFormatException, which is not caught here.
            String pvgSeq = pvgElement.getAttribute("seq");
            String pvgPluginId = pvgElement.getAttribute("plugin-id");

            try {
                PropertyPlugin plugin = (PropertyPlugin) PluginFactory.getInstance().restoreForPluginId(pvgPluginId);
                if (plugin == null) {
                    // The import stops at the first group whose plugin is not loaded.
                    throw new RuntimeException(
                            "Unable to import project property plugins because plugin" +
                            " with id " + pvgPluginId + " is not loaded in this server.");
                }
                PropertyValueGroup pvg = new PropertyValueGroup(project);
                pvg.setName(pvgName);
                pvg.setSeq(Integer.parseInt(pvgSeq));
                pvg.setPropertyDefinitionGroup(plugin.getProjectPropertyDefinition());
                // The group is stored before any property value is set on it.
                pvg.store();

                for (Element propElement : DOMUtils.getChildElementArray(pvgElement, "property")) {
                    String propName = DOMUtils.getFirstChildText(propElement, "name");
                    Element refElement = DOMUtils.getFirstChild(propElement, "reference");

                    if (refElement != null) {
                        try {
                            Handle oldPvgHandle = readHandle(refElement);
                            // lookupHandle translates the exported handle into the handle that was
                            // mapped for the imported object, in the same way doImport maps the
                            // project's own handle.
                            Handle newPvgHandle = context.lookupHandle(oldPvgHandle);
                            pvg.setPropertyValue(propName, new PropertyValue(newPvgHandle));
                        }
                        catch (ClassNotFoundException e) {
                            throw new RuntimeException("Error loading plugin reference", e);
                        }
                    }
                    else {
                        try {
                            String propValue = readSecureText(DOMUtils.getFirstChild(propElement, "value"));
                            // Boolean.valueOf gives true only for the text "true" in any case, so
                            // an absent attribute yields a value that is not secure.
                            boolean secure = Boolean.valueOf(propElement.getAttribute("secure"));
                            pvg.setPropertyValue(propName, propValue, secure);
                        }
                        catch (Exception e) {
                            // Any failure while reading the value, whether it is secure or not, is
                            // rethrown unchecked and stops the import.
                            throw new RuntimeException("Error decrypted secure property value for import", e);
                        }
                    }
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
    }
}
