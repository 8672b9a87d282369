/*
 * Holds a named, persistent priority script (name, description, language, body, script group) and
 * runs its body to choose a workflow priority for a build request. Each setter marks the object
 * dirty only when the value actually changes. The script group is kept as a Handle and loaded only
 * when first read. evaluatePriority(BuildRequest) binds a LookupContext if none is bound, builds a
 * variable map from the request and hands it to evaluatePriority(Map), which runs the body through
 * ScriptEvaluator and accepts only a WorkflowPriorityEnum result. delete refuses when the script
 * is marked non-deletable or any active workflow still uses it.
 */
package com.torrotix.anthill3.domain.script.priority;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.UnableToDeleteException;
import com.torrotix.anthill3.domain.script.Script;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.anthill3.runtime.scripting.LookupContext;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowPriorityScript 
    extends AbstractPersistent
    implements Script, Serializable { 

    private static final long serialVersionUID = 1L;
    
    private String name = null;
    
    private String description = null;
    
    private String language = null;
    
    private String script = null;
    
    /**
     * delete checks this first; when it is false, deletion fails before any workflow lookup is
     * done.
     */
    private boolean canDelete = true;
    
    /**
     * The handle is the reference that identifies the group; scriptGroup caches the resolved
     * object and is filled by setScriptGroup or by the first getScriptGroup call.
     */
    protected Handle scriptGroupHandle = null;
    private ScriptGroup scriptGroup = null;


    public WorkflowPriorityScript() {
        super();
    }
    
    
    /**
     * @param isNew 
     */
    WorkflowPriorityScript(boolean isNew) {
        super(isNew);
    }


    public void setName(String name) {
        // ObjectUtil.isEqual treats null and null as equal, so assigning the current value, even
        // null, leaves the object clean.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }


    /**
     * @see com.torrotix.anthill3.domain.script.Script#getName()
     */
    @Override
    public String getName() {
        return name;
    }


    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }


    public String getDescription() {
        return description;
    }

    
    public String getBody() {
        return script;
    }

    
    public void setBody(String script) {
        if (!ObjectUtil.isEqual(this.script, script)) {
            setDirty();
            this.script = script;
        }
    }
    
    
    public void setLanguage(String language) {
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }
    
    
    public String getLanguage() {
        return language;
    }
    
    
    public void setScriptGroup(ScriptGroup scriptGroup) {
        // Changes are detected by comparing handles, so a different instance of the same persisted
        // group counts as no change and the old cached object is kept.
        Handle scriptGroupHandle = Handle.valueOf(scriptGroup);
        
        if (!ObjectUtil.isEqual(this.scriptGroupHandle, scriptGroupHandle)) {
            setDirty();
            this.scriptGroupHandle = scriptGroupHandle;
            this.scriptGroup = scriptGroup;
        }
    }
    
    
    public ScriptGroup getScriptGroup() {
        // Dereferences at most once per cache fill and returns null when no handle is set.
        if (scriptGroup == null && scriptGroupHandle != null) {
            scriptGroup = (ScriptGroup) scriptGroupHandle.dereference();
        }
        return scriptGroup;
    }


    public boolean isDeletable() {
        return canDelete;
    }
    

    /**
     * Deletes this script unless it is not deletable or still used by active workflows.
     */
    @Override
    public void delete() throws UnableToDeleteException {
        StringBuilder message = new StringBuilder(
            "The script (" + getName() + ") can not be deleted");
        
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        
        try {
            // Any active workflow using this script blocks deletion; for workflows A and B the
            // message reads "The script (X) can not be deleted, it is in use by workflow(s): A,
            // B".
            String[] projectNames = 
                WorkflowPriorityScriptFactory.getInstance()
                    .getActiveWorkflowNamesForWorkflowPriorityScript(this);
            if (projectNames.length > 0) {
                message.append(", it is in use by workflow(s): ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // A lookup failure is reported as a failed delete, with the persistence error as its
            // cause.
            throw new UnableToDeleteException(
                "An Error was encountered while trying to delete this script", e);
        }
        
        // Reached only when the script is deletable and no active workflow refers to it.
        super.delete();
    }

    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String scriptTyper = "Name: " + name;
        scriptTyper += " Description: " + description;
        scriptTyper += " Script: " + script;
        
        return scriptTyper;
    }


    /**
     * Evaluate the script using the default context.
     * @param request 
     * @return 
     */
    public WorkflowPriorityEnum evaluatePriority(BuildRequest request) {
        // Records whether this call did the binding, so it unbinds only its own context and leaves
        // a caller's existing context in place.
        boolean removeContext = false;
        if (LookupContext.getCurrent() == null) {
            removeContext = true;
            
            // first, set up the lookup context
            LookupContext context = new LookupContext(request.getProject(),
                    request.getWorkflow(), request);

            LookupContext.bind(context);
        }

        // These keys are the variable names the script body can use.
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("request", request);
        context.put("project", request.getProject());
        context.put("workflow", request.getWorkflow());
        context.put("environment", request.getServerGroup());
        context.put("user", request.getUser());
        // buildLife is added only when the request has one, so a script cannot assume the variable
        // exists.
        if (request.getBuildLife() != null) {
            context.put("buildLife", request.getBuildLife());
        }

        try {
            return evaluatePriority(context);
        }
        finally {
            // Runs in finally, so the context this call bound is removed even if the script
            // throws.
            if (removeContext) {
                LookupContext.unbind();
            }
        }
    }


    /**
     * @param context to use during evaluation
     * @return 
     */
    public WorkflowPriorityEnum evaluatePriority(
    		Map<String, Object> context) {
        // Stays null when the body is null or empty, so such a script yields no priority instead
        // of an error.
        WorkflowPriorityEnum priority = null;
        
        String scriptLang = getLanguage();
        String scriptBody = getBody();
        if (!StringUtil.isEmpty(scriptBody)) {
        
            // The workflow domain package, which contains WorkflowPriorityEnum, is passed to the
            // evaluator along with the variables.
            String[] packages = new String[] {
                    "com.torrotix.anthill3.domain.workflow",
            };

           
            Object scriptResult = ScriptEvaluator.evaluate(
                    scriptBody, scriptLang, context, packages, null);
            // A result of any other type, or a null result, raises a RuntimeException that names
            // the type it got.
            if (WorkflowPriorityEnum.class.isInstance(scriptResult)) {
                priority = (WorkflowPriorityEnum) scriptResult;
            }
            else {
                if (scriptResult == null) {
                    throw new RuntimeException(
                            "WorkflowPriorityScript Returned Unexpected response " +
                            "of type: null");
                }
                else {
                    throw new RuntimeException(
                            "WorkflowPriorityScript Returned Unexpected response " +
                            "of type: " + scriptResult.getClass().getName());
                }
            }
        }
        

        return priority;
    }
}
