/*
 * Converts a WorkflowDefinition to and from XML, writing format version 4 and reading older
 * layouts by version number. Export writes either a library's life cycle model and source config
 * type, or a non-library definition's owner workflow handle. It then writes property names, each
 * job config entry nested inline, and each graph arc as a pair of handles. Import treats the
 * definition as a library when no workflow element exists, and reuses an existing library with the
 * same name instead of importing it again. Otherwise it stores the new definition and rebuilds its
 * job config graph. Versions below 4 build entries from job-configs elements and match arcs by
 * JobConfig. Version 4 imports each entry through importXML and resolves arcs by the handles
 * mapped there.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Workflow definition XML importer exporter
 */
public class WorkflowDefinitionXMLImporterExporter extends XMLImporterExporter {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    
    private static final int CURRENT_VERSION = 4;
    /**
     * Import compares against versions 1, 2 and 4 directly. Version 3 gets no handle mapping for
     * the definition and reads the below-4 job config layout.
     */
    private static final int VERSION_2 = 2;

    /**
     * Constructor
     */
    public WorkflowDefinitionXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Document doc = context.getDocument();
        WorkflowDefinition workflowDef = (WorkflowDefinition) obj;
        // The element carries the id and version 4. On import, getPersistentVersion chooses the
        // branch and getPersistentId supplies the old id.
        Element element = createPersistentElement(workflowDef, context, name, CURRENT_VERSION);
        
        context.markAsExported(workflowDef);
        
        // name
        element.appendChild(createTextElement(context, "name", workflowDef.getName()));
        
        // description
        element.appendChild(createTextElement(context, "description", 
                workflowDef.getDescription()));
        
        // life cycle model
        if (workflowDef.isLibrary()) {
            Persistent lcm = workflowDef.getLifeCycleModel();
            element.appendChild(createHandleElement(context, "life-cycle-model", lcm));
            context.addToExport(lcm, "life-cycle-model");
            
            // source configuration type
            if (workflowDef.getSourceConfigType() != null) {
                // The class name is written so that import can load it with Class.forName. A name
                // that fails to load makes import fail with a wrapped ClassNotFoundException.
                element.appendChild(createTextElement(context, "source-config-type", 
                                                      workflowDef.getSourceConfigType().getName()));
            }
        }
        else {
            // workflow
            element.appendChild(createHandleElement(context, "workflow", workflowDef.getOwnerWorkflow()));
            context.addToExport(workflowDef.getOwnerWorkflow(), "workflow");
        }
        
        String [] propertyNames = workflowDef.getPropertyNames();
        
        // The property-list element is left out when there are no names, and only the names are
        // exported.
        if (propertyNames.length > 0) {
            Element propertyListElement = doc.createElement("property-list");
            
            for (int i = 0; i < propertyNames.length; i++) {
                Element propertyElement = doc.createElement("property");
                
                // name
                propertyElement.appendChild(
                        createTextElement(context, "name", propertyNames[i]));
                propertyListElement.appendChild(propertyElement);
            }
            element.appendChild(propertyListElement);
        }
        
        // export workflow-definition-job-configs
        Element jobConfigsElement = doc.createElement("workflow-definition-job-configs");
        // Each job config entry is nested inline, so a version 4 import rebuilds it through
        // importXML along with its own handle mapping.
        for (WorkflowDefinitionJobConfig wfDefJobConfig : workflowDef.getWorkflowJobConfigArray()) {
            jobConfigsElement.appendChild(exportXML(wfDefJobConfig, "workflow-definition-job-config", context));
        }
        element.appendChild(jobConfigsElement);
        
        // export arcs
        Element arcsElement = doc.createElement("arcs");
        // Each arc becomes a to handle and a from handle naming the entries'
        // WorkflowDefinitionJobConfig handles. Import finds them by element name, so their order
        // inside the arc element does not matter.
        for (Graph.Arc<WorkflowDefinitionJobConfig> arc 
                     : workflowDef.getWorkflowJobConfigGraph().getArcSet()) {
            Vertex<WorkflowDefinitionJobConfig> fromVertex = arc.getFrom();
            WorkflowDefinitionJobConfig fromJob = fromVertex.getData();
            
            Vertex<WorkflowDefinitionJobConfig> toVertex = arc.getTo();
            WorkflowDefinitionJobConfig toJob = toVertex.getData();
            
            Element arcElement = doc.createElement("arc");
            
            // to
            arcElement.appendChild(createHandleElement(context, "to", toJob));
            
            // from
            arcElement.appendChild(createHandleElement(context, "from", fromJob));
            
            arcsElement.appendChild(arcElement);
        }
        element.appendChild(arcsElement);
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Used below to inject isLibrary, modelHandle and sourceConfigType by field name.
        ClassMetaData cmd = ClassMetaData.get(WorkflowDefinition.class);
        
        int version = getPersistentVersion(element);
        
        WorkflowDefinition workflowDef = null;
        try {
            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            Workflow ownerWorkflow = null;
            // An element with no workflow child is treated as a library definition.
            boolean isLibrary = workflowElement == null;
            
            // name
            String name = DOMUtils.getFirstChildText(element, "name");
            
            if (isLibrary) {
                // A library with the same name that is already present is reused instead of
                // importing this element.
                workflowDef = WorkflowDefinitionFactory.getInstance().restoreLibraryForName(name);
                
                Long id = getPersistentId(element);
                if (workflowDef != null) {
                    // Version 1 and versions above 2 return the existing library without recording
                    // a handle mapping. Only version 2 maps the exported handle to it, so later
                    // lookups of that handle resolve to the existing library.
                    if (version == 1) {
                        return workflowDef;
                    }
                    else if (version == VERSION_2) {
                        Handle newWorkflowDefHandle = new Handle(workflowDef);
                        Handle oldWorkflowDefHandle = new Handle(WorkflowDefinition.class, id);
                        context.mapHandle(oldWorkflowDefHandle, newWorkflowDefHandle);
                        context.mapPersistent(oldWorkflowDefHandle, workflowDef);
                    }
                    return workflowDef;
                }
                else {
                    workflowDef = new WorkflowDefinition(true);
                }
            }
            
            if (!isLibrary) {
                Handle oldWorkflowHandle = readHandle(workflowElement);
                ownerWorkflow = (Workflow) context.lookupPersistent(oldWorkflowHandle);
                workflowDef = new WorkflowDefinition(ownerWorkflow);
            }
            
            // Version 1 ignores the exported name and derives one from the owner workflow; for
            // example, owner Nightly gives Nightly Workflow Definition. Version 2 maps the
            // exported handle to the new definition. Other versions keep the exported name and
            // record no mapping here.
            switch (version) {
            case 1:
                name = ownerWorkflow.getName() + " " + "Workflow Definition";
                break;
            case VERSION_2:
                Long id = getPersistentId(element);
                Handle newWorkflowDefHandle = new Handle(workflowDef);
                Handle oldWorkflowDefHandle = new Handle(WorkflowDefinition.class, id);
                context.mapHandle(oldWorkflowDefHandle, newWorkflowDefHandle);
                context.mapPersistent(oldWorkflowDefHandle, workflowDef);
                break;
            }
            
            workflowDef.setName(name);

            // description
            workflowDef.setDescription(
                    DOMUtils.getFirstChildText(element, "description"));
            
            // is library
            cmd.injectFieldValue(workflowDef, "isLibrary", Boolean.valueOf(isLibrary));
            
            Element propertyListElement = 
                DOMUtils.getFirstChild(element, "property-list");
            if (propertyListElement != null) {
                Element [] propertyElementArray = 
                    DOMUtils.getChildElementArray(propertyListElement, "property");
                for (int i = 0; i < propertyElementArray.length; i++) {
                    Element propertyElement = propertyElementArray[i];
                    
                    // name
                    String propertyName = DOMUtils.getFirstChildText(propertyElement, "name");
                    
                    workflowDef.addPropertyName(propertyName);
                }
            }
            
            // life cycle model
            if (isLibrary) {
                Element lifeCycleModelElement = 
                    DOMUtils.getFirstChild(element, "life-cycle-model");
                if (lifeCycleModelElement != null) {
                    Handle oldHandle = readHandle(lifeCycleModelElement);
                    // lookupHandle translates the exported handle into the one the context
                    // recorded for the imported model. The definition keeps that handle rather
                    // than the model object.
                    Handle newHandle = context.lookupHandle(oldHandle);
                    cmd.injectFieldValue(workflowDef, "modelHandle", newHandle);
                }
                
                // source configuration type
                String sourceConfigType = StringUtil.trimToNull(DOMUtils.getFirstChildText(element, 
                                                                                           "source-config-type"));
                if (sourceConfigType != null) {
                    cmd.injectFieldValue(workflowDef, "sourceConfigType", Class.forName(sourceConfigType));
                }
            }
            
            // store before the job configs are attached
            workflowDef.store();
            
            
            // Versions below 4 kept job configs as job-config elements, each holding a JobConfig
            // handle plus the per-job settings. Each one becomes a new WorkflowDefinitionJobConfig
            // added to the graph as a vertex.
            if (version < 4) {
                // job configs
                Element jobConfigsElement = 
                    DOMUtils.getFirstChild(element, "job-configs");
                Element [] jobConfigElements = 
                    DOMUtils.getChildElementArray(jobConfigsElement, "job-config");
                for (Element jobConfigElement : jobConfigElements) {
                    Handle oldJobConfigHandle = super.readHandle(jobConfigElement);
                    JobConfig jobConfig = (JobConfig)
                            context.lookupPersistent(oldJobConfigHandle);
                    WorkflowDefinitionJobConfig newWfDefJobConfig = new WorkflowDefinitionJobConfig(true);
                    // Set explicitly, because this older layout is never read for an inactive
                    // setting.
                    newWfDefJobConfig.setInactive(false);
                    newWfDefJobConfig.setJobConfig(jobConfig);
                    newWfDefJobConfig.setWorkflowDefinition(workflowDef);
                    // The vertex is created before the remaining settings are read, so every later
                    // setter acts on the object already in the graph.
                    workflowDef.getWorkflowJobConfigGraph().createVertex(newWfDefJobConfig);
                    
                    // pre-condition script
                    Element preConditionElement = DOMUtils.getFirstChild(jobConfigElement, "pre-condition");
                    if (preConditionElement != null) {
                        Handle oldPreConditionHandle = super.readHandle(preConditionElement);
                        JobPreConditionScript preCondition = (JobPreConditionScript)
                                context.lookupPersistent(oldPreConditionHandle);
                        newWfDefJobConfig.setJobPreConditionScript(preCondition);
                    }
                    else {
                        // This is the same default used by
                        // WorkflowDefinitionJobConfigXMLImporterExporter when the pre-condition
                        // element is absent.
                        newWfDefJobConfig.setJobPreConditionScript(
                            JobPreConditionScriptFactory.getInstance().restoreDefault());
                    }
                    
                    Element agentFilterElement = DOMUtils.getFirstChild(jobConfigElement, "agent-filter");
                    if (agentFilterElement != null) {
                        AgentFilter filter = (AgentFilter) importXML(
                                agentFilterElement, context);
                        newWfDefJobConfig.setJobAgentFilter(filter);
                    }
                    
                    Element lockForWorkflowElement = DOMUtils.getFirstChild(jobConfigElement,
                            "lock-for-workflow");
                    if (lockForWorkflowElement != null) {
                        boolean lockForWorkflow = Boolean.valueOf(
                            DOMUtils.getChildText(lockForWorkflowElement));
                        newWfDefJobConfig.setJobLockForWorkflow(lockForWorkflow);
                    }
                    
                    Element useParentWorkDirElement = DOMUtils.getFirstChild(jobConfigElement,
                            "use-parent-work-dir");
                    if (useParentWorkDirElement != null) {
                        boolean useParentWorkDir = Boolean.valueOf(
                            DOMUtils.getChildText(useParentWorkDirElement));
                        newWfDefJobConfig.setJobUsingParentWorkDir(useParentWorkDir);
                    }
                    
                    Element useSourceWorkDirElement = DOMUtils.getFirstChild(jobConfigElement,
                            "use-source-work-dir");
                    if (useSourceWorkDirElement != null) {
                        boolean useSourceWorkDir = Boolean.valueOf(
                            DOMUtils.getChildText(useSourceWorkDirElement));
                        newWfDefJobConfig.setJobUsingSourceWorkDirScript(useSourceWorkDir);
                    }
                    
                    // work dir script
                    Element workDirScriptElement = 
                        DOMUtils.getFirstChild(jobConfigElement, "work-dir-script");
                    if (workDirScriptElement != null) {
                        Handle oldWorkDirScriptHandle = readHandle(workDirScriptElement);
                        WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(oldWorkDirScriptHandle);
                        newWfDefJobConfig.setJobWorkDirScript(workDirScript);
                    }
                    // older exports without a work dir script and no use-parent-work-dir
                    // setting default to the parent work dir
                    else if (version <= VERSION_2) {
                        if (useParentWorkDirElement == null) {
                            newWfDefJobConfig.setJobUsingParentWorkDir(true);
                        }
                    }
                    
                    // iteration plan
                    Element itrPlanElement = DOMUtils.getFirstChild(jobConfigElement, "iteration-plan");
                    if (itrPlanElement != null) {
                        JobIterationPlan itrPlan = (JobIterationPlan)
                            importXML(itrPlanElement, context);
                        newWfDefJobConfig.setJobIterationPlan(itrPlan);
                    }
                }
            }
            else {
                Element wfDefJobConfigsElement = 
                    DOMUtils.getFirstChild(element, "workflow-definition-job-configs");
                if (wfDefJobConfigsElement != null) {
                    Element[] wfDefJobConfigElements = 
                            DOMUtils.getChildElementArray(wfDefJobConfigsElement, "workflow-definition-job-config");
                    // importXML hands back the entry. The version 4 arc lookup below relies on the
                    // handle mapping recorded when that entry was imported. The definition is
                    // attached afterwards.
                    for (Element wfDefJobConfigElement : wfDefJobConfigElements) {
                        WorkflowDefinitionJobConfig wfDefJobConfig = (WorkflowDefinitionJobConfig)
                                importXML(wfDefJobConfigElement, context);
                        wfDefJobConfig.setWorkflowDefinition(workflowDef);
                        workflowDef.getWorkflowJobConfigGraph().createVertex(wfDefJobConfig);
                    }
                }
            }

            // arcs
            Element arcsElement = DOMUtils.getFirstChild(element, "arcs");
            // Arcs are read only after every vertex exists, because each endpoint is looked up
            // among the entries already in the graph.
            if (arcsElement != null) {
                Element [] arcElements = DOMUtils.getChildElementArray(arcsElement, "arc");
                for (int i = 0; i < arcElements.length; i++) {
                    // from
                    Element fromJobElement = DOMUtils.getFirstChild(arcElements[i], "from");
                    Handle oldFromJobHandle = readHandle(fromJobElement);
                    WorkflowDefinitionJobConfig fromWfDefJobConfig = null;
                    
                    // to
                    Element toJobElement = DOMUtils.getFirstChild(arcElements[i], "to");
                    Handle oldToJobHandle = readHandle(toJobElement);
                    WorkflowDefinitionJobConfig toWfDefJobConfig = null;
                    
                    // Older arcs name JobConfig handles, so each endpoint is found by identity
                    // among the graph's entries. If two entries share a JobConfig, the last one in
                    // the array wins, and an endpoint with no match stays null.
                    if (version < 4) {
                        JobConfig fromJobConfig = (JobConfig) context.lookupPersistent(oldFromJobHandle);
                        JobConfig toJobConfig = (JobConfig) context.lookupPersistent(oldToJobHandle);
                        for (WorkflowDefinitionJobConfig wdjc : workflowDef.getWorkflowJobConfigArray()) {
                            if (wdjc.getJobConfig() == fromJobConfig) {
                                fromWfDefJobConfig = wdjc;
                            }
                            if (wdjc.getJobConfig() == toJobConfig) {
                                toWfDefJobConfig = wdjc;
                            }
                        }
                    }
                    else {
                        // Version 4 arcs name entry handles directly, resolved through the mapping
                        // that each entry's import recorded.
                        fromWfDefJobConfig = (WorkflowDefinitionJobConfig) context.lookupPersistent(oldFromJobHandle);
                        toWfDefJobConfig = (WorkflowDefinitionJobConfig) context.lookupPersistent(oldToJobHandle);
                    }
                    
                    workflowDef.getWorkflowJobConfigGraph().addArc(fromWfDefJobConfig, toWfDefJobConfig);
                }
            }
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return workflowDef;
    }
}
