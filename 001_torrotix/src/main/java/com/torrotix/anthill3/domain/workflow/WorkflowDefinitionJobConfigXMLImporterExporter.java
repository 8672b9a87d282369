/*
 * Converts one WorkflowDefinitionJobConfig to and from an XML element at format version 1. Export
 * writes handles for the job config, the pre-condition script and an optional work dir script, and
 * queues those objects for export through the context. It nests the agent filter and iteration
 * plan inline and writes the boolean flags as text. Import reverses this by resolving handles
 * through the import context. It then maps the exported handle to the new object, so later lookups
 * such as workflow definition arcs reach it, and finally stores the object.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.agentfilter.AgentFilter;
import com.torrotix.anthill3.domain.jobconfig.JobConfig;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScript;
import com.torrotix.anthill3.domain.script.job.JobPreConditionScriptFactory;
import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class WorkflowDefinitionJobConfigXMLImporterExporter extends XMLImporterExporter {
    
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    
    private static final int CURRENT_VERSION = 1;

    /**
     * Constructor
     */
    public WorkflowDefinitionJobConfigXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        WorkflowDefinitionJobConfig wfDefJobConfig = (WorkflowDefinitionJobConfig) obj;
        // The persistent element carries the object's id along with version 1. doImport reads that
        // id back with getPersistentId to rebuild the old handle.
        Element element = createPersistentElement(wfDefJobConfig, context, name, CURRENT_VERSION);
        
        context.markAsExported(wfDefJobConfig);
        
        // job config
        element.appendChild(createHandleElement(context, "job-config", 
                wfDefJobConfig.getJobConfig()));
        // The handle element only references the job config. addToExport queues the object itself
        // under the given name.
        context.addToExport(wfDefJobConfig.getJobConfig(), "job-config");
        
        // pre-condition script
        JobPreConditionScript preCondition = wfDefJobConfig.getJobPreConditionScript();
        context.addToExport(preCondition, "pre-condition");
        // On import, the default pre-condition script is used only when this element is absent.
        element.appendChild(createHandleElement(context, "pre-condition", preCondition));
        
        // Written only when true. On import, a missing no-agent element leaves the value the new
        // object was constructed with.
        if (wfDefJobConfig.isAgentless()) {
            element.appendChild(createTextElement(context, "no-agent",
                                                  "true"));
        }
        
        AgentFilter filter = wfDefJobConfig.getJobAgentFilter();
        if (filter != null) {
            // Nested inline through exportXML rather than written as a handle, so importXML
            // rebuilds the filter on the way back.
            element.appendChild(exportXML(filter, "agent-filter", context));
        }
        
        // String.valueOf gives the text true or false, which Boolean.valueOf reads back on import.
        element.appendChild(createTextElement(context, "lock-for-workflow", 
                String.valueOf(wfDefJobConfig.isJobLockForWorkflow())));
        element.appendChild(createTextElement(context, "use-parent-work-dir", 
                String.valueOf(wfDefJobConfig.isJobUsingParentWorkDir())));
        element.appendChild(createTextElement(context, "use-source-work-dir", 
                String.valueOf(wfDefJobConfig.isJobUsingSourceWorkDirScript())));
        
        // work dir script
        WorkDirScript workDirScript = wfDefJobConfig.getJobWorkDirScript();
        // Without a script, both the handle and the queued export are skipped, and import then
        // leaves the work dir script unset.
        if (workDirScript != null) {
            context.addToExport(workDirScript, "work-dir-script");
            element.appendChild(createHandleElement(
                    context, "work-dir-script", workDirScript));
        }
        
        // iteration plan
        JobIterationPlan itrPlan = wfDefJobConfig.getJobIterationPlan();
        if (itrPlan != null) {
            element.appendChild(exportXML(itrPlan, "iteration-plan", context));
        }
        
        // inactive setting
        element.appendChild(createTextElement(context, "inactive", 
                String.valueOf(wfDefJobConfig.isInactive())));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        WorkflowDefinitionJobConfig wfDefJobConfig = new WorkflowDefinitionJobConfig(true);
        try {
            // job config
            Element jobConfigElement = DOMUtils.getFirstChild(element, "job-config");
            Handle jobConfigHandle = readHandle(jobConfigElement);
            // lookupPersistent translates the exported handle into the object the import context
            // has recorded for it.
            JobConfig ownerJobConfig = (JobConfig) context.lookupPersistent(jobConfigHandle);
            wfDefJobConfig.setJobConfig(ownerJobConfig);
            
            // pre-condition script
            Element preConditionElement = DOMUtils.getFirstChild(element, "pre-condition");
            if (preConditionElement != null) {
                Handle oldPreConditionHandle = super.readHandle(preConditionElement);
                JobPreConditionScript preCondition = (JobPreConditionScript)
                        context.lookupPersistent(oldPreConditionHandle);
                wfDefJobConfig.setJobPreConditionScript(preCondition);
            }
            else {
                // An absent pre-condition element selects the default script from
                // JobPreConditionScriptFactory.
                wfDefJobConfig.setJobPreConditionScript(
                    JobPreConditionScriptFactory.getInstance().restoreDefault());
            }
            
            Element agentFilterElement = DOMUtils.getFirstChild(element, "agent-filter");
            if (agentFilterElement != null) {
                AgentFilter filter = (AgentFilter) importXML(
                        agentFilterElement, context);
                wfDefJobConfig.setJobAgentFilter(filter);
            }
            
            Element lockForWorkflowElement = DOMUtils.getFirstChild(element,
                    "lock-for-workflow");
            if (lockForWorkflowElement != null) {
                // Boolean.valueOf yields true only for the text true in any letter case; any other
                // text, including null, gives false. Each flag whose element is missing keeps the
                // value the new object was constructed with.
                boolean lockForWorkflow = Boolean.valueOf(
                    DOMUtils.getChildText(lockForWorkflowElement));
                wfDefJobConfig.setJobLockForWorkflow(lockForWorkflow);
            }
            
            Element useParentWorkDirElement = DOMUtils.getFirstChild(element,
                    "use-parent-work-dir");
            if (useParentWorkDirElement != null) {
                boolean useParentWorkDir = Boolean.valueOf(
                    DOMUtils.getChildText(useParentWorkDirElement));
                wfDefJobConfig.setJobUsingParentWorkDir(useParentWorkDir);
            }
            
            Element useSourceWorkDirElement = DOMUtils.getFirstChild(element,
                    "use-source-work-dir");
            if (useSourceWorkDirElement != null) {
                boolean useSourceWorkDir = Boolean.valueOf(
                    DOMUtils.getChildText(useSourceWorkDirElement));
                wfDefJobConfig.setJobUsingSourceWorkDirScript(useSourceWorkDir);
            }
            
            // work dir script
            Element workDirScriptElement = 
                DOMUtils.getFirstChild(element, "work-dir-script");
            if (workDirScriptElement != null) {
                Handle oldWorkDirScriptHandle = readHandle(workDirScriptElement);
                WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(oldWorkDirScriptHandle);
                wfDefJobConfig.setJobWorkDirScript(workDirScript);
            }
            
            // iteration plan
            Element itrPlanElement = DOMUtils.getFirstChild(element, "iteration-plan");
            if (itrPlanElement != null) {
                JobIterationPlan itrPlan = (JobIterationPlan)
                    importXML(itrPlanElement, context);
                wfDefJobConfig.setJobIterationPlan(itrPlan);
            }
            
            // agent-less setting
            Element noAgentElement = DOMUtils.getFirstChild(element,
                "no-agent");
            if (noAgentElement != null) {
                boolean noAgent = Boolean.valueOf(
                    DOMUtils.getChildText(noAgentElement));
                wfDefJobConfig.setAgentless(noAgent);
            }
            
            // inactive setting
            Element inactiveElement = DOMUtils.getFirstChild(element, "inactive");
            if (inactiveElement != null) {
                boolean inactive = Boolean.valueOf(
                        DOMUtils.getChildText(inactiveElement));
                wfDefJobConfig.setInactive(inactive);
            }
            
            // The old handle pairs this class with the id from the exported element. Mapping it to
            // both the new handle and the new object lets other imports that carry the exported
            // handle, such as workflow definition arcs, resolve to this instance.
            Long id = getPersistentId(element);
            Handle newWfDefJobConfigHandle = new Handle(wfDefJobConfig);
            Handle oldWfDefJobConfigHandle = new Handle(WorkflowDefinitionJobConfig.class, id);
            context.mapHandle(oldWfDefJobConfigHandle, newWfDefJobConfigHandle);
            context.mapPersistent(oldWfDefJobConfigHandle, wfDefJobConfig);
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped, because
            // doImport declares none.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Reached only if every step above succeeded, so an exception skips the store. The
        // mappings are already recorded when the store happens.
        wfDefJobConfig.store();
        
        return wfDefJobConfig;
    }
}
