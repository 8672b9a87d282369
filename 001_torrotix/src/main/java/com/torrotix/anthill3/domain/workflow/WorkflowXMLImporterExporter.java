/*
 * Converts a workflow to and from an XML element for the import/export framework. doExport writes
 * the name and description inline and embeds the profile, properties, triggers and any non-library
 * definition as nested elements. References to the project, notification scheme, server groups,
 * priority script and library definitions are written as handles or ids, and the referenced
 * objects are queued with the export context. doImport reverses this: it first registers the new
 * workflow under its old handle, then resolves references through the import context and stores
 * the workflow, and only after that imports triggers and properties. The persistent version on the
 * element decides how the definition is read.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.lock.LockableResource;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.collections.PersistentHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkflowXMLImporterExporter
extends XMLImporterExporter {

    /**
     * Version stamped on exported elements; doImport accepts 1 and 2 and throws for any other
     * value.
     */
    private static final int CURRENT_VERSION = 2;


    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        Workflow workflow = (Workflow) obj;
        Document doc = context.getDocument();

        // The element carries the workflow's persistent id and version 2, which doImport reads
        // back to rebuild the old handle and choose its definition branch. The workflow is marked
        // as exported right after its element is created, before any of its children are written.
        Element element = createPersistentElement(workflow, context, elementName, CURRENT_VERSION);
        context.markAsExported(workflow);

        element.appendChild(createTextElement(context, "name", workflow.getName()));

        element.appendChild(createTextElement(context, "description", workflow.getDescription()));

        // The quiet-period flag is written only alongside a build profile, and doImport likewise
        // reads it only when a profile element is present.
        if (workflow.getBuildProfile() != null) {
            element.appendChild(createTextElement(context, "skip-quiet-period", 
                    String.valueOf(workflow.isSkippingQuietPeriod())));
            element.appendChild(exportXML(workflow.getBuildProfile(), "profile", context));
        }

        element.appendChild(createArrayElement(workflow.getPropertyArray(), context, "properties", "property"));

        element.appendChild(createHandleElement(context, "project", workflow.getProjectHandle()));

        Element lockResRefsElement = doc.createElement("lock-res-refs");
        for (LockableResourceRef lockResRef : workflow.getLockableResourceRefs()) {
            Element lockResRefElement = doc.createElement("lock-res-ref");
            lockResRefElement.setAttribute("exclusive", String.valueOf(lockResRef.isExclusive()));

            // A scripted ref stores only its script text. Otherwise the lockable resource itself
            // is queued for export under "lock" and only its numeric id is written: a resource
            // with id 42 yields <lock-res-id>42</lock-res-id>, which doImport maps back through
            // the context.
            if (lockResRef.isScripted()) {
                lockResRefElement.appendChild(createTextElement(context, "script", lockResRef.getScript()));
            } else {
                context.addToExport(lockResRef.getLockableResource(), "lock");
                lockResRefElement.appendChild(
                        createTextElement(context, "lock-res-id", 
                                String.valueOf(lockResRef.getLockableResource().getId())));
            }
            lockResRefsElement.appendChild(lockResRefElement);
        }
        element.appendChild(lockResRefsElement);

        if (workflow.getNotificationSchemeHandle() != null) {
            element.appendChild(createHandleElement(context, "notification-scheme", workflow.getNotificationSchemeHandle()));
        }

        // Server groups are written as handles only, and the groups themselves are queued for
        // separate export so those handles can be resolved on import.
        element.appendChild(createHandleArrayElement(workflow.getServerGroupHandleArray(),context,"server-groups", "server-group"));
        context.addToExport(workflow.getServerGroupArray(), "server-group");

        element.appendChild(createArrayElement(workflow.getTriggerArray(), context, "triggers", "trigger"));

        // The handle is read straight from the field, and the script object is queued for separate
        // export.
        element.appendChild(createHandleElement(context, "priority-script", workflow.priorityScriptHandle));
        context.addToExport(workflow.getWorkflowPriorityScript(), "priority-script");

        WorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
        if (workflow.getWorkflowDefinition() != null) {
            // For a library definition only a handle is written, and the definition is queued for
            // separate export. A non-library definition is embedded inline as "workflow-def".
            // doImport checks which of the two elements is present to decide how to rebuild it.
            if (workflowDef.isLibrary()) {
                element.appendChild(createHandleElement(context, "workflow-def-lib", workflow.getWorkflowDefinitionHandle()));
                context.addToExport(workflow.getWorkflowDefinition(), "workflow-def");
            }
            else {
                element.appendChild(exportXML(workflowDef, "workflow-def", context));
            }
        }

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Document doc = element.getOwnerDocument();

        Long id = getPersistentId(element);
        int version = getPersistentVersion(element);

        Workflow workflow = new Workflow();
        
        // The class metadata is used further down to inject fields by name
        // (notificationSchemeHandle, workflowDef, workflowDefHandle), so those strings must match
        // the Workflow field names.
        ClassMetaData cmd = ClassMetaData.getFor(workflow);
        Handle newHandle = new Handle(workflow);
        Handle oldHandle = new Handle(Workflow.class, id);
        // Mapping the exported id to the new instance before any child is imported lets nested
        // elements that refer back to the old workflow, such as the handle appended to a version 1
        // definition, resolve to this object.
        context.mapHandle(oldHandle, newHandle);
        context.mapPersistent(oldHandle, workflow);

        try {
            workflow.setName(DOMUtils.getFirstChildText(element, "name"));

            workflow.setDescription(DOMUtils.getFirstChildText(element, "description"));

            Element profileElement = DOMUtils.getFirstChild(element, "profile");
            if (profileElement != null) {
                // Boolean.valueOf yields false when the text is null or anything other than "true"
                // in any letter case.
                workflow.setSkippingQuietPeriod(Boolean.valueOf(DOMUtils.getFirstChildText(element, "skip-quiet-period")));
                BuildProfile profile = (BuildProfile) importXML(profileElement, context);
                workflow.setBuildProfile(profile);
            }


            Element projectElement = DOMUtils.getFirstChild(element, "project");
            Handle oldProjectHandle = readHandle(projectElement);
            // The project is resolved by its old handle to the object already imported into the
            // context.
            Project project = (Project) context.lookupPersistent(oldProjectHandle);
            workflow.setProject(project);

            // A single "lock" child, which doExport does not write, becomes one lock ref resolved
            // from its handle. The refs list is initialised before anything is added.
            Element lockElement = DOMUtils.getFirstChild(element, "lock");
            if (lockElement != null) {
                workflow.initLockableResourceRefs();
                Handle oldLockHandle = readHandle(lockElement);
                Handle newLockHandle = context.lookupHandle(oldLockHandle);
                LockableResourceRef lockResRef = new LockableResourceRef(newLockHandle);
                workflow.lockResRefList.add(lockResRef);
            }

            Element lockResRefsElement = DOMUtils.getFirstChild(element, "lock-res-refs");
            if (lockResRefsElement != null) {
                workflow.initLockableResourceRefs();
                Element[] lockResRefElements = DOMUtils.getChildElementArray(lockResRefsElement, "lock-res-ref");
                for (Element lockResRefElement : lockResRefElements) {
                    Element scriptElement = DOMUtils.getFirstChild(lockResRefElement, "script");
                    Element lockResIdElement = DOMUtils.getFirstChild(lockResRefElement, "lock-res-id");

                    // Entries with neither a script nor an id are skipped, and when both are
                    // present the script wins. A missing "exclusive" attribute reads as an empty
                    // string and so gives false.
                    if (scriptElement != null || lockResIdElement != null) {
                        LockableResourceRef lockResRef = null;
                        if (scriptElement != null) {
                            lockResRef = new LockableResourceRef(DOMUtils.getChildText(scriptElement));
                        } else {
                            // Long.valueOf throws on non-numeric text, and the outer catch wraps
                            // that exception.
                            Long lockResId = Long.valueOf(DOMUtils.getChildText(lockResIdElement));
                            Handle oldLockHandle = new Handle(LockableResource.class, lockResId);
                            Handle newLockHandle = context.lookupHandle(oldLockHandle);
                            lockResRef = new LockableResourceRef(newLockHandle);
                        }
                        lockResRef.setExclusive(Boolean.valueOf(lockResRefElement.getAttribute("exclusive")));
                        workflow.lockResRefList.add(lockResRef);
                    }
                }
            }

            Element notificationElement = DOMUtils.getFirstChild(element, "notification-scheme");
            if (notificationElement != null) {
                Handle oldNotificationHandle = readHandle(notificationElement);
                Handle newNotificationHandle = context.lookupHandle(oldNotificationHandle);
                cmd.injectFieldValue(workflow, "notificationSchemeHandle", newNotificationHandle);
            }

            Element serverGroupsElement = DOMUtils.getFirstChild(element, "server-groups");
            if (serverGroupsElement != null) {
                Handle[] oldServerGroupHandles = readHandleArray(serverGroupsElement, "server-group");
                PersistentHashSet<ServerGroup> newServerGroupSet = new PersistentHashSet<ServerGroup>();
                for (Handle oldServerGroupHandle : oldServerGroupHandles) {
                    Handle newServerGroupHandle = context.lookupHandle(oldServerGroupHandle);
                    // Groups whose old handle has no mapping in the context are left out, and the
                    // new set replaces the workflow's environment set as a whole.
                    if (newServerGroupHandle != null) {
                        newServerGroupSet.add((ServerGroup) newServerGroupHandle.dereference());
                    }
                }
                workflow.environmentSet = newServerGroupSet;
            }

            Element priorityElement = DOMUtils.getFirstChild(element, "priority-script");
            if (priorityElement != null) {
                Handle oldScriptHandle = readHandle(priorityElement); 
                Handle newScriptHandle = context.lookupHandle(oldScriptHandle);
                workflow.priorityScriptHandle = newScriptHandle;
            }

            Element workflowDefElement = DOMUtils.getFirstChild(element, "workflow-def");
            WorkflowDefinition workflowDef = null;
            // In version 1 the definition is always inline. Before it is imported, a handle
            // element pointing at the old workflow id is appended to it, so the definition's own
            // import can resolve its workflow through the mapping registered above.
            switch (version) {
                case 1:
                    Element workflowHandleElement = doc.createElement("workflow");
                    workflowHandleElement.setAttribute("class", Workflow.class.getName());
                    workflowHandleElement.setAttribute("id", id.toString());
                    workflowDefElement.appendChild(workflowHandleElement);
                    workflowDef = (WorkflowDefinition) importXML(workflowDefElement, context);
                    workflow.setWorkflowDefinition(workflowDef);
                    break;

                case 2:
                    Element workflowDefLibElement = DOMUtils.getFirstChild(element, "workflow-def-lib");
                    Handle newWorkflowDefHandle = null;
                    // An inline definition takes precedence over a library reference; if neither
                    // element is present, both injected fields are set to null.
                    if (workflowDefElement != null) {
                        workflowDef = (WorkflowDefinition) importXML(workflowDefElement, context);
                        newWorkflowDefHandle = new Handle(workflowDef);
                    } else if (workflowDefLibElement != null) {
                        Handle oldWorkflowDefHandle = readHandle(workflowDefLibElement);
                        newWorkflowDefHandle = context.lookupHandle(oldWorkflowDefHandle);
                        workflowDef = (WorkflowDefinition) context.lookupPersistent(oldWorkflowDefHandle);
                    }
                    cmd.injectFieldValue(workflow, "workflowDef", workflowDef);
                    cmd.injectFieldValue(workflow, "workflowDefHandle", newWorkflowDefHandle);
                    break;

                default:
                    throw new PersistenceRuntimeException("Import failed - Unrecognized persistent version.");
            }// switch

            // The workflow is stored before its triggers are imported and stored, and before its
            // properties are added.
            workflow.store();

            Element triggersElement = DOMUtils.getFirstChild(element, "triggers");
            Element[] triggerElements = DOMUtils.getChildElementArray(triggersElement, "trigger");
            for (Element triggerElement : triggerElements) {
                Trigger trigger = (Trigger) importXML(triggerElement, context);
                trigger.store();
            }
            element.appendChild(triggersElement);

            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            Element[] propertyElements = DOMUtils.getChildElementArray(propertiesElement, "property");
            for (Element propertyElement : propertyElements) {
                WorkflowProperty property = (WorkflowProperty) importXML(propertyElement, context);
                workflow.addProperty(property);
            }
        }
        catch (Exception e) {
            // Any failure, including the unrecognised-version exception, surfaces as an unchecked
            // RuntimeException that wraps the cause.
            throw new RuntimeException(e);
        }

        return workflow;
    }
}
