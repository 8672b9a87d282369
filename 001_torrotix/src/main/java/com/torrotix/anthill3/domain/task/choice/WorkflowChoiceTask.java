/*
 * Keeps a set of candidate workflows, an optional environment for each workflow, and a yes/no
 * answer for a task that decides whether a workflow runs. Every mutator calls setDirty before it
 * changes state, and workflows that are added must belong to the task's project. The answer drives
 * shouldExecuteWorflow, and verify checks the selected workflow against the choice set only once
 * the answer is true. getPreCommitPersistentArray gathers the referenced workflows and
 * environments into one array.
 */
package com.torrotix.anthill3.domain.task.choice;

import com.torrotix.anthill3.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.task.WorkflowExecutionTask;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A task that lets a user choose a workflow to execute.
 */
public class WorkflowChoiceTask extends WorkflowExecutionTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger(WorkflowChoiceTask.class);
    
    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////
    private Set<Workflow> workflowSet = new HashSet<Workflow>();
    /**
     * Keyed by workflow; removing a choice or clearing the choices also drops the matching entries
     * here.
     */
    private Map<Workflow, ServerGroup> workflow2environmentMap = new HashMap<Workflow, ServerGroup>();
    /**
     * Starts false, so the getter cannot tell an unanswered task from one answered "no".
     */
    private boolean questionAnswer = false;

    
    // constructor ////////////////////////////////////////////////////////////
    public WorkflowChoiceTask() {
    }
    
    
    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        helper.addIfNotNull(workflowSet);
        // Both keys and values are added, so the mapped workflows and their environments end up in
        // the returned array along with the chosen workflows.
        if (workflow2environmentMap != null) {
            helper.addIfNotNull(workflow2environmentMap.keySet());
            helper.addIfNotNull(workflow2environmentMap.values());
        }
        return helper.getArray();
    }
    
    /**
     * Sets/Adds a possible workflow option for user choice.
     */
    public void setWorkflowChoice(Workflow workflow) {
        // A null workflow fails here with a NullPointerException before the task is marked dirty.
        if (!getProject().equals(workflow.getProject())) {
            throw new IllegalArgumentException("The workflow to set must be on this project.");
        }
        
        // Marks the task dirty even when the workflow is already in the set.
        setDirty();
        workflowSet.add(workflow);
    }

    /**
     * Remove a possible workflow option for user choice.
     */
    public void removeWorkflowChoice(Workflow workflow) {
        setDirty();
        workflowSet.remove(workflow);
        // Removing the environment entry as well means a dropped choice leaves no mapping behind.
        workflow2environmentMap.remove(workflow);
    }
    
    /**
     * Clears the workflow choice set.
     */
    public void clearWorkflowChoices() {
        setDirty();
        workflowSet.clear();
        workflow2environmentMap.clear();
    }
    
    /**
     * Gets an array containing all the possible workflow options for the user to choose.
     */
    public Workflow[] getWorkflowChoices() {
        // Builds a fresh array sorted by name, so reordering or changing it does not affect
        // workflowSet.
        Workflow[] workflows = workflowSet.toArray(new Workflow[workflowSet.size()]);
        Arrays.sort(workflows, new Persistent.NameComparator());
        return workflows;
    }
    
    public void setEnvironmentForWorkflowChoice(Workflow workflow, ServerGroup environment) {
        // A null workflow or environment is ignored without marking dirty, so this method can add
        // or replace an entry but never clear one.
        if (workflow != null && environment != null) {
            if (!getProject().equals(workflow.getProject())) {
                throw new IllegalArgumentException("The workflow to set must be on this project.");
            }
            
            setDirty();
            workflow2environmentMap.put(workflow, environment);
        }
    }
    
    public ServerGroup getEnvironmentForWorkflow(Workflow workflow) {
        if (workflow == null) {
            return null;
        }
        
        return workflow2environmentMap.get(workflow);
    }
    
    
    /**
     * Sets the boolean response to the question (the true/false decision to run the workflow). 
     */
    public void setQuestionAnswer(boolean answer) {
        setDirty();
        questionAnswer = answer;
    }

    /**
     * Return the boolean response (true/false) to the question, 
     * returns false for not answered yet. 
     */
    public boolean getQuestionAnswer() {
        return questionAnswer;
    }
    
    @Override
    protected void verify() throws RuntimeException {
        // For example, if the answer is true and the selected workflow W is not in workflowSet,
        // this throws an IllegalArgumentException naming W. If the answer is false or no workflow
        // is selected, nothing is checked.
        if (questionAnswer 
                && (getWorkflowToExecute() != null) 
                && !workflowSet.contains(getWorkflowToExecute())) {
            
            throw new IllegalArgumentException("The selected workflow was not an option: " 
                    + getWorkflowToExecute().getName());
        }
    }

    @Override
    protected boolean shouldExecuteWorflow() {
        // A false answer, including the unanswered default, stops the workflow from executing.
        return questionAnswer;
    }
    
    protected Workflow restoreWorkflowForId(Long workflowId) 
            throws PersistenceException {
        return WorkflowFactory.getInstance().restore(workflowId);
    }
}
