package com.torrotix.anthill3.domain.task.yesnotask;

import com.torrotix.anthill3.domain.task.WorkflowExecutionTask;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This task is a standard yes/no question that can be asked of a role.
 * A yes/no answer can be given in response to the question. If the answer is
 * yes, a default workflow pointer is followed and the workflow is executed
 * (with a possible set of parameters as defined by the user).
 */
public class YesNoTask
    extends WorkflowExecutionTask
    implements Serializable {

     private static final long serialVersionUID = 9152974200079818091L;

     
    /**
     * Logger for the file.
     */
    private static Logger log = 
        Logger.getLogger(YesNoTask.class.getName());

    //**********************************************************************************************
    // Fields
    //**********************************************************************************************

    /**
     * Answer to yes/no question (initially false)
     */
    private boolean questionAnswer = false;

    //**********************************************************************************************
    // Code
    //**********************************************************************************************

    /**
     * Basic constructor.
     */
    protected YesNoTask() {
        // Protected, so outside this package and its subclasses a task comes from
        // YesNoTaskFactory.create, which fills in the required fields.
        super();
    }

    //**********************************************************************************************
    // Methods
    //**********************************************************************************************

    /**
     * Get the answer to the yes/no question.
     * @return True if answered yes, false if answered no.
     */
    public boolean getQuestionAnswer() {
        return questionAnswer;
    }

    /**
     * Set the answer to the yes/no question.
     * @param answer The answer to set.
     */
    public void setQuestionAnswer(boolean answer) {
        // Marks the task as changed before the value is stored, so the new answer is persisted.
        this.setDirty();
        this.questionAnswer = answer;
    }

    /**
     * A task answered yes must have a workflow to execute.
     */
    @Override
    protected void verify() 
    throws RuntimeException {
        // Only a yes answer needs a workflow. A task answered no, including a new one, passes
        // verification without one.
        if (this.questionAnswer) {
            if (this.getWorkflowToExecute() == null) {
                throw new IllegalStateException(
                    "No workflow set to execute for YesNoTask " + this.getId() + " !");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.task.WorkflowExecutionTask#shouldExecuteWorflow()
     */
    @Override
    protected boolean shouldExecuteWorflow() {
        // The stored answer alone decides whether the inherited workflow runs. The default false
        // means nothing is executed.
        return this.questionAnswer;
    }
}
