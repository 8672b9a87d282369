package com.torrotix.anthill3.domain.task.choice;

import com.torrotix.anthill3.domain.task.TaskFactory;

import java.util.Date;

/**
 * Factory for creating workflow choice tasks.
 */
public class WorkflowChoiceTaskFactory
    extends TaskFactory {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static WorkflowChoiceTaskFactory instance = new WorkflowChoiceTaskFactory();

    public static WorkflowChoiceTaskFactory getInstance() {
        return instance;
    }

    /**
     * Call this factory method to create a WorkflowChoiceTask with required fields. The workflow
     * choices are added to the returned task afterwards.
     * 
     * @param roleId The ID of the role whose members choose the workflow.
     * @param questionText The text of the question to ask.
     * @return A newly formed WorkflowChoiceTask without choices.
     */
    public WorkflowChoiceTask create(Long roleId, String questionText) {
        WorkflowChoiceTask result = new WorkflowChoiceTask();

        // set the mandatory fields
        result.setCreationDate(new Date());
        result.setExpirationDate(null);
        result.setQuestionText(questionText);
        result.setRoleId(roleId);
        result.setNew(true);
        result.setUserWhoCompletedId(null);

        return result;
    }
}
